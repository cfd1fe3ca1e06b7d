/*
 * Holds the authentication-server settings and a network handler, plus a retrying request routine.
 * init() must run first: it reads ita.cf, optionally decrypting the auth id, and then builds the
 * handler from the host and port it just read. requestBlock() connects, turns the response code
 * into success or an exception, and closes the connection after each attempt. Its retry counter is
 * a field, so it carries over between calls. The timer-driven run() only closes the handler once
 * the process is shutting down.
 */
package ib.ita.worker;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.ita.main.ITA;
import ib.ita.net.IBNetAuthHandler;
import ib.pdu.ita.IBPduBlockInfoRes;

import java.util.TimerTask;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BlockFileTimerTask extends TimerTask 
{
	static final Logger logger = LoggerFactory.getLogger(BlockFileTimerTask.class);
	
	protected IBConfiguration itaConf = null;
	
	protected int 	cfRetryInterval = 0;

	private String  	cfAuthHost 	= null;
	private int 		cfAuthPort 		= 0;
	private String  	cfAuthId 	= null;
	private int 		cfRetryAuthMaxCnt 	= 0;
	
	private boolean isConnectedAS 		= false;
	private IBNetAuthHandler	netHandler 		= null;
	private int 		curRetryCount 	= 0;
	
	private IBPduBlockInfoRes pBlockInfoRes = null;
	
	private boolean authCipher 			= false;
	
	public BlockFileTimerTask()
	{
	}
	
	public void init() throws IBException 
	{
		itaConf = IBConfiguration.getInstance("ita.cf");
		
		// read ita.cf
		readITACF();
		
		// network init
		netHandler = new IBNetAuthHandler(
				cfAuthHost, 
				cfAuthPort 
		);
		
		logger.info("blockfile timertask is initiated.");
	}
	
	
	/**
	 * Any failure here is rethrown as a SysException wrapping the cause, including a missing
	 * auth.host or auth.id whose trim() then throws.
	 */
	private void readITACF()  throws IBException {
		try 
		{
	        // The interval is scaled by ConfigConst.SECONDS once here, so later ThreadUtil.sleep
	        // calls use the value as it is.
	        cfRetryInterval = itaConf.getInt("retry.interval", ConfigConst.DEFAULT_RETRY_INTERVAL) * ConfigConst.SECONDS; 
			cfRetryAuthMaxCnt = itaConf.getInt("retry.auth.maxcount", ConfigConst.DEFAULT_RETRY_AUTH_MAXCOUNT);
			
	        cfAuthHost 	= itaConf.get("auth.host").trim();
	        cfAuthPort 	= itaConf.getInt("auth.port");
	        cfAuthId 	= itaConf.get("auth.id").trim();
			
	        String encrypt = itaConf.get("auth.encrypted", "0");
	        authCipher = encrypt.equals("1");
	        
			// When auth.encrypted is "1", auth.id holds Base64 text of encrypted bytes. It is
			// decoded, decrypted with a key filled out to 32 characters, and trimmed before use.
			if(authCipher){
				String sk = "CHANGEME";
				sk = StringUtil.fillChar(sk, 32, 0, '0');
				// aes init
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());

	        	byte[] unbase64AuthId = Base64.decode(cfAuthId);
	        	byte[] byteAuthId = null;
	        	try {
	        		byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
		        	cfAuthId = new String(byteAuthId).trim();
	        		
				} catch (SysException e) {
					// A failed decrypt is printed and fails init.
					System.out.println("Exception occurred when encryping ita.cf, " + e.getMessage());
					// The outer catch wraps this again, so the caller receives a SysException
					// wrapped around a SysException.
					throw e;
				}
			}
		}
		catch (Exception e) 
		{
			throw new SysException(e.getMessage(), e);
		}
	}
	
	public void shutdown() {
		if (netHandler != null) {
			netHandler.close();
		}
	}
	

	/**
	 * Returns true only for response code 1000. Codes 1001 to 1003 and any other code become a
	 * SysException, and every failed attempt raises curRetryCount and then sleeps cfRetryInterval.
	 * With retry.auth.maxcount 3 and every attempt failing, three tries are made and false is
	 * returned. The counter is reset only on success, so later calls return false at once without
	 * trying.
	 */
	public boolean requestBlock() {
		
		boolean ret = false;
		for(;curRetryCount < cfRetryAuthMaxCnt;) {
			
			logger.info("authentication server connect try count current[{}], max[{}]", (curRetryCount+1), cfRetryAuthMaxCnt);
			
			if(ITA.isShutdown)
				return false;
			
			try {
				
				if(!isConnectedAS){
					isConnectedAS = netHandler.connect();
				}
				logger.debug("authentication server connect success.");
				int authResCode = pBlockInfoRes.getAuthResCode();
				switch(authResCode) {
				case 1000:
					logger.info("authentication success. code: {}", authResCode);
					curRetryCount = 0;
					ret = true;
					break;
				case 1001:
					throw new SysException("immg server["+cfAuthHost+"]["+cfAuthPort+"] connection is fail[no id], code: "+ authResCode);
				case 1002:
					throw new SysException("immg server["+cfAuthHost+"]["+cfAuthPort+"] connection is fail[auth fail], code: "+ authResCode);
				case 1003:
					throw new SysException("immg server["+cfAuthHost+"]["+cfAuthPort+"] connection is fail[server fail], code: "+ authResCode);
				default:
					throw new SysException("immg server["+cfAuthHost+"]["+cfAuthPort+"] connection is fail[etc fail], code: "+ authResCode);
				}
				
				// Leaves the retry loop after success; the break inside the switch only ends the
				// switch.
				break;
			} catch (NetException e) {
				curRetryCount++;
				logger.error("NetException ", e);
				
				ThreadUtil.sleep(cfRetryInterval);
				
				continue;
			} catch (PduException e) {
				curRetryCount++;
				logger.error("PduException ", e);
				
				ThreadUtil.sleep(cfRetryInterval);
				
				continue;
			} catch (SysException e) {
				curRetryCount++;
				logger.error("SysException ", e);
				
				ThreadUtil.sleep(cfRetryInterval);
				
				continue;
			} catch (IBException e) {
				curRetryCount++;
				logger.error("IBException ", e);
				
				ThreadUtil.sleep(cfRetryInterval);
				
				continue;
			} 
			finally {
				// Runs after every attempt, whether it succeeds, retries or returns early, so each
				// attempt starts with a fresh connect.
				netHandler.close();
				isConnectedAS = false;
			}
		}
		
		return ret;
	}
	
	@Override
    public void run() {
		logger.debug("run() BlockFileTimerTask has been started.");
		// On each timer tick this only checks the shutdown flag and closes the handler once the
		// flag is set.
		if(ITA.isShutdown) {     
        	shutdown();
        	return;
        }
	}

}
