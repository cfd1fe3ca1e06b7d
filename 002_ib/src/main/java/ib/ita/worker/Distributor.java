/*
 * Worker thread that drains report packets from a per-database report queue and writes their
 * results to the report database. run connects and, after the first successful connection, creates
 * the report table. It then loops on fromQueToDB; when that returns zero, it optionally runs a
 * timed validation query, closes the connection unless it is shared or kept alive, and sleeps for
 * the polling interval. Each dequeued buffer is decoded, may trigger a failback insert, and is
 * passed to updateResult. On database, system or framework errors the buffer is pushed back onto
 * the queue tail. readBuf holds the buffer in flight so that shutdown can put it back.
 */
package ib.ita.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.constant.ConfigConst;
import ib.frame.constant.IBConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.ita.db.RPTDBHandler;
import ib.ita.main.ITA;
import ib.pdu.ita.IBPduItaReportReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Distributor extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(Distributor.class);

	/**
	 * auUseIta and cfUseItaRpt must both be true for the queue to be obtained, the table to be
	 * created and any report to be read; otherwise fromQueToDB always returns 0.
	 */
	private boolean auUseIta;
	private boolean cfUseItaRpt;
	private boolean cfUseFailback = false;
	private IBFlexNIOQue m_queITARPT = null;
	private RPTDBHandler dbHandler = null;
	private IBPduItaReportReq pItaReportReq = null;
	private byte[] readBuf = null;
	/**
	 * Millisecond timestamp of the last successful validation query; it is set in init, so the
	 * first check waits a full interval.
	 */
	private long lastValidateQueryTime;
	
	protected String cfValidationQueryCheck = "N"; //Validation Query 수행 여부
	protected int cfValidationQueryInterval = 60; //Validation Query 수행 주기 (초)

	public Distributor() {}

	public Distributor(ThreadGroup tg, String name) {
		super(tg, name);
	}

	public void setAuUseIta(boolean auuseIta) {
		auUseIta = auuseIta;
	}

	public void init() throws IBException {
		super.init();

		readITACF();// read configuration
		readDBMSCF();
		pItaReportReq = new IBPduItaReportReq();

		if (auUseIta && cfUseItaRpt)
			m_queITARPT = ItaQueFactory.getItaRptQueInstance(cfDbIndex);
		
		lastValidateQueryTime = System.currentTimeMillis();
	}

	/**
	 * configuraton file(ita.cf)을 읽어들인다.
	 * 
	 * @throws IBException
	 */
	private void readITACF() throws IBException {
		try {
			String temp = StringUtil.nvl(itaConf.get("que.use.itarpt", "1"));
			cfUseItaRpt = ConvertUtil.toBoolean(temp);
			
			// Only the exact value "1" enables failback inserts for failed reports.
			cfUseFailback = itaConf.get("failback.sms_lms.use", "0").trim().equals("1");

		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	private void readDBMSCF() throws IBException {
		dbHandler = RPTDBHandler.getDBHandler(cfDbIndex);
		String temp = null;
		try{
			temp=StringUtil.nvl(dbConf.get("db.validationquerycheck", "0"));
			// Only "1" turns validation checks on; any other value leaves them off.
			cfValidationQueryCheck = temp.equals("1") ? "Y" : "N";

			temp=StringUtil.nvl(dbConf.get("db.validationqueryinterval", "60"));
			// A non-numeric interval fails here and is rethrown as SysException, which aborts
			// init.
			cfValidationQueryInterval = Integer.parseInt(temp);				
		}catch(Exception e){			
			throw new SysException(e.getMessage(), e);
		}
	}

	public void shutdown() {
		if (dbHandler != null) {
			dbHandler.close();
		}
		// A buffer still set here was dequeued, but its processing did not reach the finally block
		// in fromQueToDB; it goes back to the queue tail so the report is kept.
		if (readBuf != null) {
			logger.info("readBuf is left, enque to report queue.");
			int retry = 0;
			// Tries up to IBConst.MAX_RETRY times and sleeps IBConst.RETRY_SLEEP after each
			// SysException before the last; after the loop the buffer reference is dropped either
			// way.
			do {
				retry++;
				try {
					m_queITARPT.putToTail(readBuf, readBuf.length);
					break;
				} catch (SysException e1) {
					if (retry >= IBConst.MAX_RETRY) {
						logger.error("Can't enque message while m_queITARPT.");
					} else {
						logger.warn("message enque failed.");
						ThreadUtil.sleepWithInterrupt(IBConst.RETRY_SLEEP);
					}
				}catch (Exception e) {}
			} while (retry < IBConst.MAX_RETRY);
			readBuf = null;
		}
		logger.info("showdown is ok.");
	}

	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			// The boolean from connect is kept in isConnectedDB, which run checks to decide
			// whether to reconnect before reading the queue.
			isConnectedDB = dbHandler.connect();
			if (!isConnectedDB) return false;
			logger.debug("DB connection established.");
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			// The handler is closed on failure; run then sleeps cfRetryInterval and calls
			// connectDB again.
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} 
		return true;
	}

	public boolean initializeDB() {
		try {
			// The table is created only when reports are enabled; otherwise initialization
			// succeeds without touching the database.
			if (auUseIta && cfUseItaRpt){
				dbHandler.createItaTable();
			}

			logger.info("DB connection established successfully.");
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} catch (IBException e) {
			logger.error("IBException occurred when initializing database.", e.getRootCause());
			if (dbHandler != null) dbHandler.close();
			isConnectedDB = false;
			return false;
		} 
		return true;
	}

	public void run() {
		int iCnt = 0;
		// initializeDB runs until it first succeeds; later reconnects within the same run skip it.
		boolean isFirstRun = true;
		logger.debug("running normally...");
		while (!isInterrupted()) {
			refreshLastWorkTime();
			if (ITA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}

			if (!isConnectedDB && !connectDB()) {
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}

			if (isFirstRun) {
				if (!initializeDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
				isFirstRun = false;
			}

			// The inner loop runs while connected; leaving it because the connection was lost or
			// released sends control back to the reconnect check in the outer loop.
			while (isConnectedDB) {
				refreshLastWorkTime();
				if (ITA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}
				iCnt = fromQueToDB();
				if (iCnt <= 0) {
					logger.debug("no data, sleep during polling interval.");
					
					if (cfValidationQueryCheck.equals("Y")) {
						validationQuery();
					}

					// Connection Close 수행
					if (!dbHandler.getDbShareYn()&&(!dbHandler.getKeepAlive())) {
						// Without sharing or keep-alive, the idle connection is released on each
						// empty poll, and clearing isConnectedDB makes the outer loop reconnect
						// before the next read.
						dbHandler.close();
						isConnectedDB = false;
					}
					ThreadUtil.sleep(cfQuePollingInterval);
					// If ITA.doWork is false after the sleep, the inner loop ends and the outer
					// loop's shutdown and connection checks run again.
					if (!ITA.doWork) break;
				}
			}
		} // while

	}

	/**
	 * Handles at most one queued report per call. It returns 1 once updateResult completes without
	 * an exception, and 0 when reports are disabled, nothing was dequeued, or the update threw.
	 */
	private int fromQueToDB() {
		int rptCnt = 0;
		int reportType = 1001;
		String strClientMsgKey = ""; // 로그 기록 시 이곳 부분만 공백처리
		String logHead = null;

		if (auUseIta && cfUseItaRpt) {
			try {
				// A null result leaves readBuf null, and the method returns 0.
				readBuf = m_queITARPT.getFromHead(0);
			} catch (SysException e) {
				readBuf = null;
				logger.error("SysException occurred when deque from queue.", e.getRootCause());
				try {
					// A dequeue failure is reported to the fault queue as code 10002 with this
					// database index and the queue name, and then the thread sleeps
					// cfRetryInterval.
					FaultDelayed fd = new FaultDelayed(10002, cfDbIndex, m_queITARPT.getQueName());
					faultQue.add(fd);

					ThreadUtil.sleep(cfRetryInterval);
				} catch (Exception ee) {
					logger.error("Exception occurred.", ee);
				}
			}

			if (readBuf != null) {
				try {
					pItaReportReq.clear();
					// Buffer layout: two 4-byte ints at offsets 0 and 4 form the header, and the
					// body starts at offset 8; for example, a 20-byte buffer gives a 12-byte body.
					pItaReportReq.setHeader(ByteUtil.getInt(readBuf, 0), ByteUtil.getInt(readBuf, 4));
					pItaReportReq.setBodyBuf(readBuf, 8, readBuf.length - 8);
					
					try {
						// A decode failure is only logged; processing still goes on to the
						// failback check and updateResult with whatever the packet holds.
						pItaReportReq.decodePacket();
						
						strClientMsgKey = pItaReportReq.getClientMsgKey().getString(true);
						reportType = pItaReportReq.getReportType();
						
						// Report types 1003 and 1004 tag the log line with TALK; for other types
						// the log prefix stays null.
						if(reportType == 1003 || reportType == 1004){	// TALK
							logHead = "TALK";					
						}
					} catch (Exception e) {
						logger.error("Exception occurred when pItaReportReq decodePacket : {}/Key={}", e, strClientMsgKey);
					}
					
					try {
						// Failback applies only when it is enabled, the IB code is neither 1000
						// nor 1001, and the handler's stdBlockFailbackCode check returns false.
						if( cfUseFailback && !pItaReportReq.getItaReportCodeIB().equals("1000") 
								&& !pItaReportReq.getItaReportCodeIB().equals("1001") 
								&& !dbHandler.stdBlockFailbackCode(pItaReportReq.getItaReportCodeIB()) ){
							dbHandler.failbackInsert(pItaReportReq.getClientMsgKey().getString(true), pItaReportReq.getItaReportCodeIB().toString());
						}
					} catch (Exception e) {
						logger.error("Exception occurred when failbackInsert : {}/Key={}", e, strClientMsgKey);
					}
					
					logger.info("{} BEFORE RPT: clientKey={}, QS={}", new Object[]{logHead, strClientMsgKey, m_queITARPT.getSize()});
					rptCnt = dbHandler.updateResult(pItaReportReq);
					// The count is set to 1 whatever updateResult returned, so any call that
					// completes counts as one handled report.
					rptCnt = 1;				
				} catch (DBException e) {
					if (!ITA.isShutdown) {
						logger.error("DBException occurred when insert to database from queue."
								+ "{}/Key={}", e.getRootCause(), strClientMsgKey);
					}
					// On a database error the buffer is requeued with the same bounded retry as
					// shutdown, and then the connection is closed so run reconnects.
					int retry = 0;
					do {
						retry++;
						try {
							m_queITARPT.putToTail(readBuf, readBuf.length);
							break;
						} catch (SysException e1) {
							if (retry >= IBConst.MAX_RETRY) {
								logger.error("Can't enque message while m_queITARPT."
										+ "{}/Key={}", e1.getRootCause(), strClientMsgKey);
							} else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(IBConst.RETRY_SLEEP);
							}
						}catch (Exception e2) {
							logger.error("Exception occurred when insert to database from queue."			
									+ "{}/Key={}", e2, strClientMsgKey);
						}
					} while (retry < IBConst.MAX_RETRY);
					if (dbHandler != null)
						dbHandler.close();
					isConnectedDB = false;
				} catch (SysException e) {
					if (!ITA.isShutdown) {
						logger.error("SysException occurred when insert to database from queue."
								+ "{}/Key={}", e.getRootCause(), strClientMsgKey);
					}
					// System errors also requeue the buffer but leave the connection open; the
					// IBException branch below does the same.
					int retry = 0;
					do {
						retry++;
						try {
							m_queITARPT.putToTail(readBuf, readBuf.length);
							break;
						} catch (SysException e1) {
							if (retry >= IBConst.MAX_RETRY) {
								logger.error("Can't enque message while m_queITARPT."
										+ "{}/Key={}", e1.getRootCause(), strClientMsgKey);
							} else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(IBConst.RETRY_SLEEP);
							}
						}
					} while (retry < IBConst.MAX_RETRY);
				} catch (IBException e) {
					if (!ITA.isShutdown) {
						logger.error("IBException occurred when insert to database from queue."
								+ "{}/Key={}", e.getRootCause(), strClientMsgKey);
					}
					int retry = 0;
					do {
						retry++;
						try {
							m_queITARPT.putToTail(readBuf, readBuf.length);
							break;
						} catch (SysException e1) {
							if (retry >= IBConst.MAX_RETRY) {
								logger.error("Can't enque message while m_queITARPT."
										+ "{}/Key={}", e1.getRootCause(), strClientMsgKey);
							} else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(IBConst.RETRY_SLEEP);
							}
						}
					} while (retry < IBConst.MAX_RETRY);
				} finally {
					// Clearing readBuf in finally means shutdown only requeues a buffer whose
					// handling stopped before this point.
					readBuf = null;
				}
			} else {
				rptCnt = 0;
			}
		}
		return rptCnt;
	}

	/**
	 * 주기마다 DB Connection이 정상적인지 확인한다.
	 */
	private void validationQuery(){
		// Error가 팅기면 DB Connection Error 이다.
		try{
			// cfValidationQueryInterval is in seconds and is scaled by ConfigConst.SECONDS to
			// compare against the millisecond clock; the query runs at most once per interval and
			// only from the idle branch of run.
			if( (System.currentTimeMillis() - lastValidateQueryTime) > cfValidationQueryInterval * ConfigConst.SECONDS ){
				dbHandler.validationQuery();
				lastValidateQueryTime = System.currentTimeMillis();
			}
		}catch(SysException e){
			// A failed validation is only logged at debug level and lastValidateQueryTime is not
			// advanced, so the next idle poll tries again.
			logger.debug(e.getMessage());
		}
	}
}
