/*
 * Tails a log file and keeps counts and first and last timestamps of lines marked "<channel> QUE:"
 * and "<channel> SEND:". It then prints count, elapsed-time and per-minute tables whenever the
 * console user asks. The Tailer calls handle on its own executor thread while main reads commands,
 * so every counter accessor is synchronized on the listener. A reset command from main puts the
 * counters and flags back so that the next matching lines start a new measurement.
 */
package ib.ita.ztest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;
import org.apache.commons.io.input.TailerListenerAdapter;
import org.apache.commons.lang.StringUtils;

/**
 * 로그 파일을 Tail하면서 로그의 상태를 통계 낸다.
 *
 */
public class LogTailerListener extends TailerListenerAdapter {

	/**
	 * Used by main to print times; getDate only borrows its pattern.
	 */
	private static final SimpleDateFormat format 		= new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");
	private static final SimpleDateFormat formatDate 	= new SimpleDateFormat( "yyyy-MM-dd");
	private static final SimpleDateFormat formatTime 	= new SimpleDateFormat( "HH:mm:ss");
	
	/**
	 * Each counter set has a first flag: the first matching line sets the start time and only
	 * later matches set the last time, so after one match the last time is still null.
	 */
	private boolean isFirstLISTENER_QUE 			 	= true;
	private Date startTimeForLISTENER_QUE	 			;
	private Date lastTimeForLISTENER_QUE	 			;
	private int cntForLISTENER_QUE						= 0;
	
	private boolean isFirstSEND_OK	 			 		= true;
	private Date startTimeForSEND_OK						;
	private Date lastTimeForSEND_OK	 					;
	private int cntForSEND_OK							= 0;
	
	/**
	 * Matched case-insensitively against "<channelType> QUE:" and "<channelType> SEND:" in each
	 * tailed line.
	 */
	private String channelType							= "TALK";

	public LogTailerListener(String channelType) {
		this.channelType 	= channelType;
	}
	
	@Override
	public synchronized void handle(String line) {
		// A line can match both this and the SEND check, in which case both counters rise and the
		// line prints twice.
		if(StringUtils.containsIgnoreCase(line, channelType + " QUE:")) {
			cntForLISTENER_QUE++;
			System.out.println(line);
			// Takes the 19 characters after the first one, the length of the yyyy/MM/dd HH:mm:ss
			// pattern; a line shorter than 20 characters makes substring throw
			// StringIndexOutOfBoundsException.
			String time = line.substring(1,20);
			// A null date from a failed parse is stored as the start or last time and later makes
			// the report for that table fail.
			Date date	= getDate(time);
			
			if(isFirstLISTENER_QUE) {
				startTimeForLISTENER_QUE = date;
				isFirstLISTENER_QUE = false;
			} else {
				lastTimeForLISTENER_QUE = date;
			}
		}
		
		if(StringUtils.containsIgnoreCase(line, channelType + " SEND:")) {
			cntForSEND_OK++;
			System.out.println(line);
			String time = line.substring(1,20);
			Date date	= getDate(time);
			
			if(isFirstSEND_OK) {
				startTimeForSEND_OK = date;
				isFirstSEND_OK = false;
			} else {
				lastTimeForSEND_OK = date;
			}
		}
		
		// Lines containing "exception" in any case are only echoed, not counted.
		if(StringUtils.containsIgnoreCase(line, "exception")) {
			System.out.println(line);
		}
	}
	
	/**
	 * Returns null when the text does not parse. SimpleDateFormat is not thread-safe, so the
	 * tailer's thread parses with its own copy, not the one the main thread formats with.
	 */
	private static Date getDate(String time) {
		Date parse = null;
		
		try {
			parse = new SimpleDateFormat(format.toPattern()).parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return parse;
	}

	public synchronized boolean isFirstLISTENER_QUE() {
		return isFirstLISTENER_QUE;
	}

	public synchronized void setFirstLISTENER_QUE(boolean isFirstLISTENER_QUE) {
		this.isFirstLISTENER_QUE = isFirstLISTENER_QUE;
	}

	public synchronized Date getStartTimeForLISTENER_QUE() {
		return startTimeForLISTENER_QUE;
	}

	public synchronized void setStartTimeForLISTENER_QUE(Date startTimeForLISTENER_QUE) {
		this.startTimeForLISTENER_QUE = startTimeForLISTENER_QUE;
	}

	public synchronized Date getLastTimeForLISTENER_QUE() {
		return lastTimeForLISTENER_QUE;
	}

	public synchronized void setLastTimeForLISTENER_QUE(Date lastTimeForLISTENER_QUE) {
		this.lastTimeForLISTENER_QUE = lastTimeForLISTENER_QUE;
	}

	public synchronized int getCntForLISTENER_QUE() {
		return cntForLISTENER_QUE;
	}

	public synchronized void setCntForLISTENER_QUE(int cntForLISTENER_QUE) {
		this.cntForLISTENER_QUE = cntForLISTENER_QUE;
	}

	public synchronized boolean isFirstSEND_OK() {
		return isFirstSEND_OK;
	}

	public synchronized void setFirstSEND_OK(boolean isFirstSEND_OK) {
		this.isFirstSEND_OK = isFirstSEND_OK;
	}

	public synchronized Date getStartTimeForSEND_OK() {
		return startTimeForSEND_OK;
	}

	public synchronized void setStartTimeForSEND_OK(Date startTimeForSEND_OK) {
		this.startTimeForSEND_OK = startTimeForSEND_OK;
	}

	public synchronized Date getLastTimeForSEND_OK() {
		return lastTimeForSEND_OK;
	}

	public synchronized void setLastTimeForSEND_OK(Date lastTimeForSEND_OK) {
		this.lastTimeForSEND_OK = lastTimeForSEND_OK;
	}

	public synchronized int getCntForSEND_OK() {
		return cntForSEND_OK;
	}

	public synchronized void setCntForSEND_OK(int cntForSEND_OK) {
		this.cntForSEND_OK = cntForSEND_OK;
	}

	public static void main( String[] args ) {
		String logFile 	= "./logs/ita.info.log";
		String channelType 	= "TALK";
		// Both the channel type and the log path must be given, in that order; any other argument
		// count keeps the defaults.
		if(args.length == 2 ) {
			channelType 	= args[0];
			logFile 	= args[1];
		}
		
		File file = new File( logFile );
		TailerListener listener = new LogTailerListener(channelType);
		// Polls every 1000 ms and starts at the end of the file, so only lines appended after
		// start-up are counted.
		Tailer tailer = new Tailer(file, listener, 1000, true);
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(tailer);
		
		LogTailerListener myListener = (LogTailerListener)listener;
		
		while(true) {
			System.out.println("[menu]");
			System.out.println(" - exit : program exit.");
			System.out.println(" - reset : variable reset.");
			System.out.print("prompt> ");
			InputStreamReader isr = new InputStreamReader(System.in);
			BufferedReader br = new BufferedReader(isr);
			String readLine = null;
			try {
				readLine = br.readLine();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// End of standard input also exits.
			if(readLine == null || "exit".equals(readLine)) {
				System.exit(0);
			}
			// Reset clears the counts, first flags and last times, so the rates wait for new matches.
			if("reset".equals(readLine)) {
				myListener.setCntForLISTENER_QUE(0);
	    		myListener.setCntForSEND_OK(0);
	    		myListener.setFirstLISTENER_QUE(true);
	    		myListener.setFirstSEND_OK(true);
	    		myListener.setLastTimeForLISTENER_QUE(null);
	    		myListener.setLastTimeForSEND_OK(null);
			} else {
				try {
					String title 					= "[ TotalCnt              StartTime               LastTime    ElapsedTime(s)    Velocity(cnt/min) ]";
					String sFormat 					= "[ %8d    %19s    %19s    %14d    %17d ]";
					
					try {
						System.out.println("[ SEND_QUE ]");
						// The millisecond difference is cast to int before dividing; for example
						// 90,500 ms gives 90 s, and 45 matches in that time give 45 * 60 / 90 = 30
						// per minute.
						int elapsedTime_s	 		= (int)(myListener.getLastTimeForLISTENER_QUE().getTime() - myListener.getStartTimeForLISTENER_QUE().getTime()) / 1000;  
						System.out.println(title);
						System.out.println(String.format(sFormat, 
								myListener.getCntForLISTENER_QUE(),
								format.format(myListener.getStartTimeForLISTENER_QUE()),
								format.format(myListener.getLastTimeForLISTENER_QUE()),
								elapsedTime_s, 
								(myListener.getCntForLISTENER_QUE() * 60 ) / elapsedTime_s));
					} catch (Exception e) {
						// Reached when the elapsed time is 0 s, which divides by zero, or when a
						// start or last time is null.
						System.out.println("Start-EndTime is too short or no data, can't calculate.");
					}
		    		
		    		// Unlike the table above, a failure here or in the overview prints nothing.
		    		try {
		    			System.out.println("[ SEND_OK ]");
		    			int elapsedTime_s	 		= (int)(myListener.getLastTimeForSEND_OK().getTime() - myListener.getStartTimeForSEND_OK().getTime()) / 1000;  
		    			System.out.println(title);
		    			System.out.println(String.format(sFormat, 
		    					myListener.getCntForSEND_OK(),
		    					format.format(myListener.getStartTimeForSEND_OK()),
		    					format.format(myListener.getLastTimeForSEND_OK()),
		    					elapsedTime_s, 
		    					(myListener.getCntForSEND_OK() * 60 ) / elapsedTime_s));
					} catch (Exception e) {
					}
		    		
					try {
						System.out.println("[ OVERVIEW ]");
    					// Spans from the first QUE line to the last SEND line and rates the SEND
    					// count over that span.
    					int elapsedTime_s	 		= (int)(myListener.getLastTimeForSEND_OK().getTime() - myListener.getStartTimeForLISTENER_QUE().getTime()) / 1000;  
    					System.out.println(title);
    					System.out.println(String.format(sFormat, 
    							myListener.getCntForSEND_OK(),
    							format.format(myListener.getStartTimeForLISTENER_QUE()),
    							format.format(myListener.getLastTimeForSEND_OK()),
    							elapsedTime_s, 
    							(myListener.getCntForSEND_OK() * 60 ) / elapsedTime_s));
					} catch (Exception e) {
					}
					
					// Compares the totals since start or the last reset; the warning prints even
					// when a table above could not be computed.
					if(myListener.getCntForLISTENER_QUE() != myListener.getCntForSEND_OK()) {
			    		System.out.println("But, There is a difference between the counts of LISTENER_QUE and SEND_OK. You must check it.");
			    	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
    }
}
