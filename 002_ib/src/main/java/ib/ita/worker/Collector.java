/*
 * Polls a database in a worker thread and moves rows into file-backed sender queues by priority.
 * init() reads the file path and builds the DB handler from it. It then gets the slow queue, and
 * gets the fast and real-time queues only when those priorities are enabled. run() waits for the
 * HA work flag, connects, runs table setup once, and then loops on enqueITA(). enqueITA() drains
 * each priority through processIta into its queue, refusing any queue whose file is over a byte
 * limit. When a pass moves nothing, the thread sleeps one polling interval. A lost connection or a
 * DB error drops back to the outer loop, which reconnects.
 */
package ib.ita.worker;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;
import ib.frame.util.StopWatch;
import ib.frame.util.ThreadUtil;
import ib.ita.block.DupMsgChecker;
import ib.ita.block.DupMsgCheckerFactory;
import ib.ita.constant.ItaConst;
import ib.ita.db.ITADBHandler;
import ib.ita.main.ITA;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Collector extends IBDBThread 
{
	static final Logger logger = LoggerFactory.getLogger(Collector.class);
	
	private boolean useIta;
	private String  cfItaFilePath;
	
	private ITADBHandler dbHandler;
	
	private IBFlexNIOQue itaSlowQue     = null;
	private IBFlexNIOQue itaFastQue     = null;
	private IBFlexNIOQue itaRealQue     = null;
	
	private long         lastTime = 0;
	private long         currTime = 0;
	
	DupMsgChecker dupChecker = null;
	
	/**
	 * Byte limit on a queue file; callStoredProcedure throws rather than add to a queue whose file
	 * is larger than this.
	 */
	private static final long LIMIT_QUE_SIZE = 1932735283L;
	
	public void setUseIta(boolean useIta) {
		this.useIta = useIta;
	}

	public boolean getUseIta() {
		return useIta;
	}
	
	public Collector() 
	{
		
	}

	public Collector(ThreadGroup tg, String name) 
	{
		super(tg, name);
	}
	
	@Override
	public void init() throws IBException 
	{
		super.init();
		
		readITACF();
		
		readDBMSCF();
		
		// get que instance
		itaSlowQue = ItaQueFactory.getItaSlowQueInstance(cfDbIndex);
		// These flags come from the parent class, and enqueITA only calls a priority when the same
		// flag is set, so a queue left null here is not reached from enqueITA.
		if(cfUseItaFast)
			itaFastQue = ItaQueFactory.getItaFastQueInstance(cfDbIndex);
		if(cfUseItaVeryFast)
			itaRealQue = ItaQueFactory.getItaRealQueInstance(cfDbIndex);
		
       	// duplicate message checker
		dupChecker = DupMsgCheckerFactory.getItaInstance();
	}
	
	private void readITACF()  throws IBException {
		try 
		{
			cfItaFilePath = itaConf.get("file.path.ita", "./attach_file/ita/").trim();
		}
		catch (Exception e) 
		{
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the handler from cfItaFilePath, so readITACF must run before this.
	 */
	private void readDBMSCF() throws IBException {
		// create db handler
		dbHandler = ITADBHandler.getDBHandler(cfDbIndex, cfItaFilePath);
	}

	public void shutdown() 
	{
		if (dbHandler != null)
			dbHandler.close();
		
		logger.info("showdown is ok.");
	}
	
	/**
	 * If connect() just reports failure, this returns false without closing the handler. On an
	 * exception it also closes the handler and clears isConnectedDB, and run() retries after
	 * cfRetryInterval.
	 */
	public boolean connectDB() {
		
		try 
		{
			logger.debug("Trying DB connection...");
			isConnectedDB = dbHandler.connect();
			
			if (!isConnectedDB)
				return false;
			
			logger.debug("DB connection established.");
			
			return true;
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e.getRootCause());
			
			if (dbHandler != null) dbHandler.close();
			
			isConnectedDB = false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			
			if (dbHandler != null) dbHandler.close();
			
			isConnectedDB = false;
			return false;
		}
	}
	
	/**
	 * Any failure closes the handler and clears isConnectedDB, so run() reconnects and repeats the
	 * whole setup, the optional privilege test included.
	 */
	public boolean initializeDB() {
		try 
		{
    		if(dbHandler.getCheckPrivilege()) {
    			dbHandler.testDBPrivileges();
    			logger.debug("DB privileges ok.");
    		}
    		else{
    			logger.info("Skip DB privileges.");
    		}
    		
    		dbHandler.createCommonTable();
    		logger.debug("common table creation ok.");
    		
    		if(useIta) {
    			dbHandler.createItaTable();
    			logger.debug("ita talk table check ok.");
    		}
    		
    		dbHandler.selectBanList();
    		
    		dbHandler.selectDbInfo();
    		
    		logger.info("DB connection established successfully.");
    		
    		return true;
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
	}
	
	@Override
    public void run() {
	    int iCnt = 0;
	    long term = 0;
	    // Setup runs once per thread; once it succeeds, later reconnects skip initializeDB().
	    boolean isFirstRun = true;
	    
	    logger.debug("running normally...");
	         	
        while(!this.isInterrupted()) {
        	
        	refreshLastWorkTime();
        	
        	if(ITA.isShutdown) {     
            	logger.info("shutdown now...");
            	break;
            }
        	
        	// While the HA flag says not to work, the thread idles in steps of cfRetryInterval
        	// without touching the database.
        	if (!ITA.doWork) {
        		logger.debug("HA not doWorking...");
        		ThreadUtil.sleep(cfRetryInterval);
        		continue;
        	}
    		
    		if (!isConnectedDB) {
    			if (!connectDB()) {
    				ThreadUtil.sleep(cfRetryInterval);
    				continue;
    			}
    		}
    		
    		if (isFirstRun) {
    			if(!initializeDB()){
    				ThreadUtil.sleep(cfRetryInterval);
    				continue;
    			}
    			isFirstRun = false;
    		}
        	
    		while(isConnectedDB && ITA.doWork){
    			refreshLastWorkTime();
    			
    			if (ITA.isShutdown) {     
    				logger.info("shutdown now...");
    				// This leaves only the inner loop; the outer loop then sees the same flag and
    				// ends the thread.
    				break;
    			}

    			if (!dbHandler.isConnected()) {
    				isConnectedDB = false;
    				logger.info("disconnected DB...");
    				break;
		        }
		        
		        // Reset on each pass so the finally block can tell whether this pass moved
		        // anything.
		        iCnt = 0;
		        try 
		        {	
		        	// remove recent cache msg
		        	if (dupChecker.checkDo()) {
		        		removeRecentCache();
		        	}
		        	
		        	// working
		        	StopWatch sw = new StopWatch();
			        	
		        	term = 0;
		        	// A polling interval of 0 skips collection, so iCnt stays 0 and the finally
		        	// block calls sleep with 0.
		        	if (dbHandler.getDbPollingInterval() != 0) {
		        		iCnt += enqueITA();
		        		term = sw.getElapsed();
		        	}
		        }
		        catch (MaxQueSizeExceededException e) {
		    		if (!ITA.isShutdown) {
		            	logger.error("sender que file is full. collector doesn't work until free up space on the queue.", e.getRootCause());
		            }
		        }
		        catch (DBException e) {
		    		if (!ITA.isShutdown) {
		            	logger.error("DBException occurred when running.", e.getRootCause());
		            }
		            
		        	// Closing the connection and clearing the flag ends the inner loop, and the
		        	// outer loop then reconnects and skips setup.
		        	if (dbHandler != null) dbHandler.close();
		        	
					isConnectedDB = false;
				} 
				catch (SysException e) {
					if (!ITA.isShutdown) {
						logger.error("SysException occurred when running.", e.getRootCause());
					}
					
					ThreadUtil.sleep(cfRetryInterval);
				}
				catch (IBException e) {
					if (!ITA.isShutdown) {
						logger.error("IBException occurred when running.", e.getRootCause());
					}
					
					ThreadUtil.sleep(cfRetryInterval);
				}
				catch (Exception e) {
		        	if (!ITA.isShutdown) {
		            	logger.error("Exception occurred when running.", e);
		            }
		        	
		        	ThreadUtil.sleep(cfRetryInterval);
		        }
				finally {					
					// Unless the connection is shared or kept alive, it is closed after every
					// pass, so each pass goes back through connectDB in the outer loop.
					if ( (!dbHandler.getDbShareYn()) && 
					  	 (!dbHandler.getKeepAlive()) ) {
						
						dbHandler.close();
			        	isConnectedDB = false;
			        }
					
					if(iCnt <= 0) {
						logger.debug("no data, sleep during polling interval.");
						ThreadUtil.sleep(dbHandler.getDbPollingInterval());
					}
					else {
			        	logger.debug("make record count: " + iCnt + ", working time: " + term);
					}
				}
		    }
        }// while(!this.isInterrupted())
    }
	
	/**
	 * Limits dupChecker.removeRecentMsg() to once per 10000 ms, and a call inside that window
	 * returns true without doing anything. lastTime starts at 0, so the first call always removes.
	 * Any exception gives false.
	 */
	private boolean removeRecentCache() {
		
		boolean ret = false;
		
		try {
			currTime = System.currentTimeMillis();
			if (currTime - lastTime >= 10000) {
				ret = dupChecker.removeRecentMsg();
				
				lastTime = System.currentTimeMillis();
			}
			else {
				ret = true;
			}
		}
		catch (Exception e) {
			ret = false;
			
			logger.error("Exception occurred when removing recent cache message", e);
		}

		return ret;
	}
	
	/**
	 * For very fast rows, when cfItaVeryFastCnt equals PRIORITY_CNT_REALTIME, calls repeat until
	 * one returns 0; otherwise at most cfItaVeryFastCnt calls are made. The fast and normal loops
	 * use <=, so cfItaFastCnt 2 allows up to 3 calls. Every loop stops at the first call that
	 * moves nothing, and the result is the sum over all calls.
	 */
	public int enqueITA() throws IBException, IOException {
		int prcVFCnt = 0;	// proccess count of very fast
		int prcFCnt = 0;	// proccess count of fast
		int prcNCnt = 0;	// proccess count of normal
		
		int totalPrcCnt = 0;
		
		int i=0;
		if(cfUseItaVeryFast) {
			if(cfItaVeryFastCnt == ConfigConst.PRIORITY_CNT_REALTIME) {
				while(true) {
					prcVFCnt = callStoredProcedure(ItaConst.PRIORITY_REAL);
					totalPrcCnt +=prcVFCnt;
					if(prcVFCnt==0) 
						break;
					i++;
				}
			}
			else {
				for(i=0; i<cfItaVeryFastCnt; i++) {
					prcVFCnt = callStoredProcedure(ItaConst.PRIORITY_REAL);
					totalPrcCnt +=prcVFCnt;
					if(prcVFCnt==0) 
						break;
				}
			}
		}
		if(cfUseItaFast) {
			for(i=0; i<=cfItaFastCnt; i++) {
				prcFCnt = callStoredProcedure(ItaConst.PRIORITY_FAST);
				totalPrcCnt +=prcFCnt;
				if(prcFCnt==0) 
					break;
			}
		}
		for(i=0; i<=cfItaNormalCnt; i++) {
			prcNCnt = callStoredProcedure(ItaConst.PRIORITY_SLOW);
			totalPrcCnt +=prcNCnt;
			if(prcNCnt==0) 
				break;
		}

		return totalPrcCnt;
	}
	
	/**
	 * Picks the queue and the type tag ("S", "F" or "VF") for the priority. It throws
	 * MaxQueSizeExceededException when that queue's file exceeds LIMIT_QUE_SIZE, and otherwise
	 * returns the count from processIta. A priority matching no case returns 0.
	 */
	private int callStoredProcedure(int priority) throws IBException, IOException {
		int ret = 0;
		
		IBFlexNIOQue itaQue = null;
		long queSize = 0;
		String queName = null;
		
		try {
			switch(priority) {
			case ItaConst.PRIORITY_SLOW:
				itaQue    = itaSlowQue;
				queSize   = itaQue.getFileLength();
				queName   = itaQue.getQueName();

				if (queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					throw new MaxQueSizeExceededException("an error occurred because normal sender queue limit size exceeded.");
				}

				ret = dbHandler.processIta(itaQue, "S", cfItaId);
				break;
				
			case ItaConst.PRIORITY_FAST:
				itaQue    = itaFastQue;
				queSize   = itaQue.getFileLength();
				queName   = itaQue.getQueName();

				if (queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					throw new MaxQueSizeExceededException("an error occurred because fast sender queue limit size exceeded.");
				}

				ret = dbHandler.processIta(itaQue, "F", cfItaId);
				break;
				
			case ItaConst.PRIORITY_REAL:
				itaQue    = itaRealQue;
				queSize   = itaQue.getFileLength();
				queName   = itaQue.getQueName();

				if (queSize > LIMIT_QUE_SIZE) {
					logger.error("QUE INFO: que_name={}.que/que_size={}bytes", queName, queSize);
					throw new MaxQueSizeExceededException("an error occurred because real sender queue limit size exceeded.");
				}

				ret = dbHandler.processIta(itaQue, "VF", cfItaId);
				break;
			}
		} catch (MaxQueSizeExceededException e) {
			throw e;
		} catch (IBException e) { /* rethrow */
			throw e;
		}
		
		return ret;
	}
	
	/**
	 * Returns whichever is more recent, this thread's own last work time or the DB handler's.
	 */
	@Override
	protected long getLastWorkTime() {
		
		return lastWorkTime > dbHandler.getLastWorkTime() ? 
				lastWorkTime : dbHandler.getLastWorkTime();
	}
}
