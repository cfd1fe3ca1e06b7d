/*
 * Base thread that the worker threads extend so they share the settings read from ita.cf, db.cf
 * and logback.xml, a fault delay queue and a last-work timestamp. A subclass calls init before its
 * loop starts. init binds the configuration instances, readITACF then fills the cf* fields from
 * ita.cf, and last the shared queue is fetched and the timestamp is seeded. readITACF also reads
 * conf/ita.cf straight from disk to decide whether the priority settings use the older key names
 * or the "ita." ones.
 */
package ib.ita.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.ItaDelayQueueFactory;
import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.io.FileInputStream;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

public class IBThread extends Thread
{
	//Configuration
	protected IBConfiguration itaConf = null;
	protected IBConfiguration dbConf = null;
	protected IBConfiguration logback = null;

	// ITA
	protected String cfItaId;
	protected String cfAuthId;
	protected String cfGwCharset;
	protected int cfRetryInterval = 0;
	protected boolean cfUseItaVeryFast;
	protected boolean cfUseItaFast;

	protected int cfItaVeryFastCnt;
	protected int cfItaFastCnt;
	protected int cfItaNormalCnt;

	/**
	 * Set only by the ThreadGroup constructor; the other constructors leave it null.
	 */
	protected String threadName	= null;

	protected boolean cfUseBridge;

	private boolean authCipher = false;
	private boolean oldProperties = false;

	/**
	 * Milliseconds from System.currentTimeMillis, first set in init and later by
	 * refreshLastWorkTime.
	 */
	protected long lastWorkTime;
	protected long lastHangupSendTime = 0;

	/**
	 * Obtained from ItaDelayQueueFactory.getInstance in init, so it stays null until init has run.
	 */
	protected IBDelayQueue<FaultDelayed> faultQue = null;


	protected IBThread ()
	{
		super();
	}

	protected IBThread ( String name )
	{
		super(name);
	}

	protected IBThread ( ThreadGroup tg, String name )
	{
		super(tg, name);
		threadName = name;
	}

	protected IBThread ( Runnable target )
	{
		super(target);
	}

	//---------------------------------------------------------------------------

	protected void init () throws IBException
	{
		// The configurations are bound first because readITACF reads itaConf.
		itaConf = IBConfiguration.getInstance("ita.cf");
		dbConf = IBConfiguration.getInstance("db.cf");
		logback = IBConfiguration.getInstance("logback.xml");

		readITACF();

		faultQue = ItaDelayQueueFactory.getInstance();

		lastWorkTime = System.currentTimeMillis();
	}

	//---------------------------------------------------------------------------

	private void readITACF () throws IBException
	{
		try {
			// A single space is the default when ha.ita.id is absent.
			cfItaId = itaConf.get("ha.ita.id", " ");

			cfAuthId = StringUtil.nvl(itaConf.get("auth.id"));
			// Only the exact text "1" enables decryption; any other value leaves auth.id as read.
			authCipher = itaConf.get("auth.encrypted", "0").equals("1") ? true : false;
			if (authCipher) {
				String sk = "CHANGEME";
				// The key text goes through StringUtil.fillChar with length 32 and filler '0', and
				// its bytes key the AES cipher.
				sk = StringUtil.fillChar(sk, 32, 0, '0');

				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());

				// auth.id is taken as Base64; the decoded bytes are decrypted, and the trimmed
				// result replaces cfAuthId.
				byte[] unbase64AuthId = Base64.decode(cfAuthId);
				try {
					byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
					// On decryption failure the error is printed and init fails.
					cfAuthId = new String(byteAuthId).trim();
				} catch (SysException e) {
					System.out.println("Exception occurred when encryping ita.cf, "+e.getMessage());
					throw e;
				}
			}

			cfGwCharset = StringUtil.nvl(itaConf.get("gw.charset", ""));
			// retry.interval is given in seconds and scaled by ConfigConst.SECONDS; subclasses
			// such as LogTransfer pass the result to ThreadUtil.sleep.
			cfRetryInterval = itaConf.getInt("retry.interval", ConfigConst.DEFAULT_RETRY_INTERVAL) * ConfigConst.SECONDS;

			Properties props = new Properties();
			FileInputStream fis = null;
			// This stream is opened only to see which key names the file uses and is closed once
			// loaded.
			fis = new FileInputStream("conf/ita.cf");
			try {
				props.load(fis);
			} finally {
				fis.close();
			}
			if (props != null && !props.isEmpty()) {
				// All five old key names must be present; if even one is missing, every priority
				// value is read from the "ita." keys instead.
				if (props.getProperty("priority.use.veryfast") != null &&
					props.getProperty("priority.use.fast") != null &&
					props.getProperty("priority.cnt.veryfast") != null &&
					props.getProperty("priority.cnt.fast") != null &&
					props.getProperty("priority.cnt.normal") != null) {
					oldProperties = true;
				}
			}

			if (oldProperties) {
				cfUseItaVeryFast = itaConf.get("priority.use.veryfast", "0").equals("1") ? true : false;
				cfUseItaFast = itaConf.get("priority.use.fast", "0").equals("1") ? true : false;
				cfItaVeryFastCnt = itaConf.getInt("priority.cnt.veryfast", ConfigConst.PRIORITY_CNT_REALTIME);
				cfItaFastCnt = itaConf.getInt("priority.cnt.fast", ConfigConst.DEFAULT_PRIORITY_CNT_FAST);
				cfItaNormalCnt = itaConf.getInt("priority.cnt.normal", ConfigConst.DEFAULT_PRIORITY_CNT_NORMAL);
			} else {
				cfUseItaVeryFast = itaConf.get("priority.use.ita.veryfast", "0").equals("1") ? true : false;
				cfUseItaFast   = itaConf.get("priority.use.ita.fast", "0").equals("1") ? true : false;
				cfItaVeryFastCnt = itaConf.getInt("priority.cnt.ita.veryfast", ConfigConst.PRIORITY_CNT_REALTIME);
				cfItaFastCnt = itaConf.getInt("priority.cnt.ita.fast", ConfigConst.DEFAULT_PRIORITY_CNT_FAST);
				cfItaNormalCnt = itaConf.getInt("priority.cnt.ita.normal", ConfigConst.DEFAULT_PRIORITY_CNT_NORMAL);
			}
		}
		catch ( Exception e ) {
			// Any failure here, including the rethrown decryption error, reaches callers of init
			// as an IBException with the original as its cause.
			throw new IBException(e.getMessage(), e);
		}
	}

	//---------------------------------------------------------------------------

	protected void refreshLastWorkTime()
	{
		// Subclasses such as LogTransfer call this at the top of each loop pass.
		lastWorkTime = System.currentTimeMillis();
	}

	protected long getLastWorkTime()
	{
		return lastWorkTime;
	}

	//---------------------------------------------------------------------------
}
