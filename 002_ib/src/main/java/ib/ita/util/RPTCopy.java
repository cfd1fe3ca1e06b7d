/*
 * A command-line tool that converts a binary queue of report-request packets into a pipe-delimited
 * text file and back. With -dec it copies que/<name>.que to util/<name>_copy.que and opens that
 * copy as a queue. It then drains records from the head, decodes each into the shared packet and
 * writes one text line per record to util/<name>_<yyyyMMdd>.txt. With -enc it reads such a text
 * file line by line and appends each line, encoded, to a fresh util/<name>_copy.que. After dating
 * a backup of the existing queue, it copies that result over que/<name>.que. The static packet and
 * queue are shared by both nested classes and printData, so init and the queue setup must run
 * before any record is decoded, encoded or printed.
 */
package ib.ita.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.common.io.Files;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.ita.IBField;
import ib.pdu.ita.IBPduItaReportReq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

import org.slf4j.LoggerFactory;

public class RPTCopy {
	/**
	 * Relative paths, resolved against the working directory; HOME_DIR holds the working queue
	 * copies and the text files.
	 */
	final static String HOME_DIR = "util/";
	final static String QUE_DIR = "que/";
	final static String QUE_BAK_DIR = "que/bak/";
	/**
	 * One reusable packet for every record; decode and encode clear it first, so it only ever
	 * holds the most recent record.
	 */
	private static IBPduItaReportReq pItaReportReq = null;
	/**
	 * Assigned by copyQue or TxtToQue.process before any record is read or written; printData
	 * reads its current size.
	 */
	private static IBFlexNIOQue que = null;

	/**
	 * Must run before either conversion, because it creates the shared packet and util/. It also
	 * resets logging and reloads it from conf/logback.xml. A JoranException only prints a stack
	 * trace, and the tool carries on.
	 */
	public void init() {
		pItaReportReq= new IBPduItaReportReq();
		FileUtil.makeDir(HOME_DIR);
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			context.reset();
			configurator.doConfigure("conf/logback.xml");
		} catch (JoranException je) {
			je.printStackTrace();
		}
	}

	public static void printOption() {
		System.out.println("You can choose option to use this utility.");
		System.out.println("");
		System.out.println("[Option]");
		System.out.println("1.Convert result queue to text file : -dec quename.que");
		System.out.println("Ex) ./rptcopy -dec recv_rslt0.que");
		System.out.println("2.Convert text file to result queue : -enc filename.txt");
		System.out.println("Ex) ./rptcopy -enc recv_rslt0_20210929.txt");
		System.out.println("\nPlease retry...");
	}
	
	/**
	 * cnt is zero-based, so the first record prints as [1/QS=n], where n is the queue size at the
	 * moment of printing.
	 */
	public static void printData(IBPduItaReportReq pdu, int cnt) {
		System.out.println("[" + (cnt + 1) + "/QS=" + que.getSize()+ "] " );
		System.out.println("clientMsgKey        : " + pdu.getClientMsgKey().getString(true));
		System.out.println("reportType          : " + pdu.getReportType());
		System.out.println("itaReportCodeIB     : " + pdu.getItaReportCodeIB());
		System.out.println("rsId                : " + pdu.getRsId());
		System.out.println("recipientOrder      : " + pdu.getRecipientOrder() );
		System.out.println("recipientNum        : " + (pdu.getRecipientNum() != null ? pdu.getRecipientNum().getString(false):null));
		// dateRslt is in milliseconds after both decode and encode.
		System.out.println("dateRslt            : " + new Timestamp(pdu.getDateRslt() ));
		
		System.out.println("itaResCnt           : " + pdu.getItaResCnt() );
		System.out.println("itaTag              : " + (pdu.getItaTag() != null ? pdu.getItaTag().getString(false):null));
		System.out.println("bridgeTag           : " + (pdu.getBridgeTag() != null ? pdu.getBridgeTag().getString(false):null));
		System.out.println();
	}

	/**
	 * Needs exactly a mode and a file name; any other argument count prints the usage and exits
	 * with status 1. Only the text after the first dot is checked, so "a.que.old" is accepted as
	 * queue "a". The boolean from process is not turned into an exit status.
	 */
	public static void main(String[] args) throws IBException {
		RPTCopy rptCopy = new RPTCopy();

		if (args.length == 2) {
			rptCopy.init();
			// Only the part before the first dot is kept as the name. A name with no dot gets the
			// usage.
			String[] sp = args[1].split("[.]");
			if (args[0].equals("-dec") && sp.length > 1 && sp[1].equals("que")) {
				QueToTxt qtt = new QueToTxt(sp[0]);
				qtt.process();
			}else if (args[0].equals("-enc") && sp.length > 1 && sp[1].equals("txt")) {
				TxtToQue ttq = new TxtToQue(sp[0]);
				ttq.process();
			} else {
				printOption();
				System.exit(1);
			}
		} else {
			printOption();
			System.exit(1);
		}
	}

	/**
	 * Reads records only from a copy of the queue, so the file under que/ is opened just once, as
	 * the source of the copy.
	 */
	static class QueToTxt {
		private String queName = "";
		private FileOutputStream output = null;
		private boolean isRsltQue =false;
		
		public QueToTxt(String queName) {
			this.queName = queName;
		}

		/**
		 * Succeeds only when copyQue found a non-empty queue. The output is named by today's date,
		 * e.g. queue recv_rslt0 on 2021-09-29 gives util/recv_rslt0_20210929.txt, which is the
		 * name -enc expects. A file of the same name is truncated and rewritten.
		 */
		public boolean process() {
			int cnt = 0;
			File file = null;

			if (!copyQue(queName)) {
				System.out.println("Failed to convert result queue to file.");
				return false;
			}
			
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String now = formatter.format(new Date());

				file = new File(HOME_DIR + queName + "_" + now + ".txt"); 
				output = new FileOutputStream(file); 
				//Assumed that all records in the queue have the same format.
				while (que.getSize() > 0) {
					if (decode(cnt)) {
						cnt++;
					}
				}
			}catch (Exception e) {
				System.out.println("Exception occurred when convert result queue to file.");
				return false;
			}finally {
				try {
					// output is null when the text file could not be created.
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("Convert result queue to file successfully.(SUCC_CNT=" + cnt + ")");
			System.out.println("Text file: " + file.getPath());
			return true;
		}

		public boolean copyQue(String queName) {
			try {
				File originQue = new File(QUE_DIR + queName + ".que");
				if (!originQue.exists()) {
					System.out.println("Result queue not found.");
					return false;
				}

				File copyQue = new File(HOME_DIR + queName + "_copy" + ".que");
				Files.copy(originQue, copyQue);
				que = new IBFlexNIOQue(copyQue.getPath());

				// An empty queue counts as failure, so process creates no text file for it.
				if (que.getSize() == 0) {
					System.out.println("Result queue is empty.");
					return false;
				}

				System.out.println("Copy result queue successfully.");
				System.out.println("Queue : " + copyQue.getPath());
				System.out.println();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Takes one record from the head of the queue. Its first two 4-byte ints become the packet
		 * header, and the remaining bytes become the body. A null read returns false and writes
		 * nothing.
		 */
		public boolean decode(int cnt) {
			boolean result = false;
			byte [] readBuf = null;
			try {
				readBuf = que.getFromHead(0);
			} catch (SysException e) {
				System.out.println("SysException occurred when dequeue from queue.");
				e.printStackTrace();
				return false;
			}
			
			if (readBuf != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				Formatter form = new Formatter();
				try {
					//Dose the queue look like a result queue? (command code of the report request)
					if(!isRsltQue) {
						// Only the first record is checked, since isRsltQue stays true afterwards.
						// A mismatch ends the whole program with status 1 before any line is
						// written.
						if(ByteUtil.getInt(readBuf,0) ==  16908297) {
							isRsltQue =true;
						}else {
							System.out.println("Please input result queue.\n");
							printOption();
							System.exit(1);
						}
					}
					
					pItaReportReq.clear();
					pItaReportReq.setHeader(ByteUtil.getInt(readBuf,0),ByteUtil.getInt(readBuf,4));
					pItaReportReq.setBodyBuf(readBuf,8, readBuf.length-8);
					
					try {
						pItaReportReq.decodePacket();
						
						int reportType= pItaReportReq.getReportType();
						String itaReportCodeIB = pItaReportReq.getItaReportCodeIB();
						String rsId = pItaReportReq.getRsId();
						IBField clientMsgKey = pItaReportReq.getClientMsgKey();
						int recipientOrder= pItaReportReq.getRecipientOrder();
						IBField recipientNum = pItaReportReq.getRecipientNum();
						int brtalkRsltType = pItaReportReq.getBrtalkRsltType();
						long dateRslt = pItaReportReq.getDateRslt();
						IBField itaTag = pItaReportReq.getItaTag();
						IBField bridgeTag = pItaReportReq.getBridgeTag();
						int itaResCnt = pItaReportReq.getItaResCnt();
						
						// Eleven columns joined by '|', each left-aligned to a fixed width; a -1
						// or null value is written as the literal "null". encode reads the columns
						// back in this same order, trimming the padding.
						form.format("%-20s|",clientMsgKey != null? clientMsgKey.getString(true):"null");
						form.format("%-5s|",reportType != -1? reportType:"null");
						form.format("%-10s|",itaReportCodeIB != null? itaReportCodeIB.trim():"null"); 
						form.format("%-20s|",rsId != null? rsId:"null");
						form.format("%-4s|",recipientOrder != -1? recipientOrder:"null");
						form.format("%-30s|",recipientNum != null ? recipientNum.getString(true):"null");
						form.format("%-11s|",brtalkRsltType != -1? brtalkRsltType:"null");
						// This pattern, e.g. "2021-09-29 13:05:07.250", is the form
						// Timestamp.valueOf parses in encode.
						form.format("%-30s|",dateRslt != -1? format.format(new Date(dateRslt)): "null");
						// A zero count is written as "0", never "null", which is the only form
						// encode's parse of this column accepts.
						form.format("%-4s|",itaResCnt != 0? itaResCnt : "0");
						form.format("%s|",itaTag != null ? itaTag.getString(false): "null");
						form.format("%s",bridgeTag != null? bridgeTag.getString(false): "null");
						form.format("\n");
						//write file
						output.write(form.toString().getBytes());
						
						printData(pItaReportReq, cnt);
						result = true;
					}catch(Exception e) {
						System.out.println("Exception occurred when pItaReportReq decodePacket.");
						e.printStackTrace();
						return false;
					}
				}catch(Exception e) {
					System.out.println("Exception occurred when dequeue and decode packet.");
					e.printStackTrace();
					return false;
				}finally {
					form.close();
					readBuf = null;
				}
			}
			return result;
		}
	}
	
	/**
	 * Rebuilds a queue from a text file that QueToTxt wrote, keeping a dated backup of the queue
	 * it replaces.
	 */
	static class TxtToQue {
		private String fileName = "";

		public TxtToQue(String fileName) {
			this.fileName = fileName;
		}

		public boolean process() {
			int cnt = 0;
			// Removes the last nine characters, which are "_" plus an 8-digit date. For example,
			// "recv_rslt0_20210929" becomes "recv_rslt0". A name shorter than 9 characters gets the
			// usage.
			if (fileName.length() < 9) {
				printOption();
				return false;
			}
			String queName = fileName.substring(0, fileName.length() - 9);
			BufferedReader input = null;

			File file = new File(HOME_DIR + fileName + ".txt");
			if (!file.exists()) {
				System.out.println("Text File is not exist.");
				return false;
			}

			File originQue = new File(QUE_DIR + queName + ".que");
			// When no queue exists yet, no backup is made, and the queue is created by the final
			// copy.
			if (originQue.exists()) {
				// The queue is not overwritten when its backup failed.
				if (!backupQue(originQue, queName)) {
					return false;
				}
			}

			try {
				// The new queue is built in a separate file first. The original is replaced only
				// after every line has been read without an exception escaping the loop.
				File copyQue = new File(HOME_DIR + queName + "_copy" + ".que");
				if (copyQue.exists()) {
					copyQue.delete();
				}

				// The working queue always starts from an empty file, so records from an earlier
				// run are not kept.
				copyQue.createNewFile();
				que = new IBFlexNIOQue(HOME_DIR + queName + "_copy" + ".que");
				input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String data = null;
				
				while ((data = input.readLine())!= null) {
					// cnt counts only the lines that encode queued.
					if (encode(data, cnt)) {
						cnt++;
					}
				}
				
				// Reached only after the whole file is read; a line that fails encode is skipped
				// but does not stop the copy.
				Files.copy(copyQue, originQue); // Copy to original queue
			} catch (Exception e) {
				System.out.println("Exception occurred when read file.");
				e.printStackTrace();
				return false;
			}finally {
				try {
					// input is null when the copy or the reader could not be opened.
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			System.out.println("Convert file to result queue successfully.(SUCC_CNT=" + cnt + ")");
			System.out.println("Queue: " + originQue.getPath());
			return true;
		}

		/**
		 * The backup is named by today's date, e.g. que/bak/recv_rslt0_20210929.que, so two runs
		 * on one day use the same backup name.
		 */
		public boolean backupQue(File originQue, String queName) {
			try {
				FileUtil.makeDir(QUE_BAK_DIR);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String now = formatter.format(new Date());
				
				File bakQue = new File(QUE_BAK_DIR + queName + "_" + now + ".que");
				Files.copy(originQue, bakQue);
				System.out.println("Backup result queue successfully.");
				System.out.println("Queue: " + bakQue.getPath());
				System.out.println();
				return true;
			} catch (Exception e) {
				System.out.println("Exception occurred when backup original queue.");
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Splits the line on '|', so a field containing '|' shifts the columns. A line with fewer
		 * than eleven fields, or a number that does not parse, is caught and returns false, and
		 * process goes on to the next line.
		 */
		public boolean encode(String data, int cnt) {
			boolean result = false;
			String [] datas = data.split("[|]");

			try {
				pItaReportReq.clear();
				
				String clientMsgKey= datas[0].trim().equals("null") ? null : StringUtil.addNull(datas[0].trim());
				int reportType = datas[1].trim().equals("null") ? -1 : Integer.parseInt(datas[1].trim());
				String itaReportCodeIB = datas[2].trim().equals("null") ? null : datas[2].trim(); 
				String rsId = datas[3].trim().equals("null") ? null : datas[3].trim();
				int recipientOrder = datas[4].trim().equals("null") ? -1: Integer.parseInt(datas[4].trim());
				String recipientNum =  datas[5].trim().equals("null") ? null : StringUtil.addNull(datas[5].trim());
				int brtalkRsltType = datas[6].trim().equals("null") ? -1: Integer.parseInt(datas[6].trim());
				// The timestamp is kept in milliseconds; encodePacket sends whole seconds, so any
				// milliseconds are lost.
				long dateRslt = datas[7].trim().equals("null") ? -1 :  Timestamp.valueOf(datas[7].trim()).getTime();
				// Any value other than "0" must parse as an int; a "null" here makes the whole
				// line fail.
				int itaResCnt = datas[8].trim().equals("0") ? 0 : Integer.parseInt(datas[8].trim());
				
				String itaTag = null;
				// A "null" tag is set as the string "0" rather than null, so this field does not
				// round-trip to null the way the others do.
				if (datas[9].trim().equals("null")) {
					itaTag = String.valueOf(0);
				} else {
					itaTag = datas[9].trim();
				}
				String bridgeTag = datas[10].trim().equals("null") ? null: datas[10].trim();
				
				try {
			       pItaReportReq.setClientMsgKey(clientMsgKey);
			       pItaReportReq.setReportType(reportType);
			       pItaReportReq.setItaReportCodeIB(itaReportCodeIB);
			       pItaReportReq.setRsId(rsId);
			       pItaReportReq.setRecipientOrder(recipientOrder);
			       pItaReportReq.setRecipientNum(recipientNum);
			       pItaReportReq.setBrtalkRsltType(brtalkRsltType);
			       pItaReportReq.setDateRslt(dateRslt);
			       pItaReportReq.setItaResCnt(itaResCnt);
			       pItaReportReq.setItaTag(itaTag);
			       pItaReportReq.setBridgeTag(bridgeTag);
			       
			       byte recvBuf [] = pItaReportReq.encodePacket();
			       // Appending to the tail keeps the queue in the same order as the text lines.
			       que.putToTail(recvBuf,recvBuf.length);
			       
			       printData(pItaReportReq, cnt);
				   result = true;
			       
				}catch(Exception e) {
					System.out.println("Exception occurred when pItaReportReq encodePacket.");
					e.printStackTrace();
					return false;
				}
			}catch(Exception e) {
				System.out.println("Exception occurred when enqueue and encode packet.");
				e.printStackTrace();
				return false;
			}
			return result;
		} 

	}
}
