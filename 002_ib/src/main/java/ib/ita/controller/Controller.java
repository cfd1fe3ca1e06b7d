/*
 * Starts the client agent and then watches its worker threads. init reads ita.cf, collects host,
 * JRE, OS and database details, authenticates to the authentication server, and launches the
 * enabled workers through a ThreadManager; it exits the JVM if authentication or thread creation
 * fails. Authentication runs in a fixed order: connect, fetch the server public key with a random
 * value and server time, send a signed run-info request with an encrypted session key, then read
 * an IBPduRunInfoRes whose session counts, gateway addresses, crypto settings and block file drive
 * createProcess. init must finish before the thread starts, because run uses threadManager,
 * cfRetryInterval and the flags that init sets.
 */
package ib.ita.controller;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.ita.block.IBBlockAuth;
import ib.ita.callback.IBCallbackManager;
import ib.ita.constant.ItaConst;
import ib.ita.db.GDBConnector;
import ib.ita.main.ITA;
import ib.ita.main.NetworkInfo;
import ib.ita.net.IBNetAuthHandler;
import ib.pdu.ita.IBPduPublicKeyRes;
import ib.pdu.ita.IBPduRunInfoReq;
import ib.pdu.ita.IBPduRunInfoRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 역할
 * - 메인이 되는 객체이며, 프로그램의 시작을 담당하며, 자식 프로세스들에 대하여 관리 및 감시를 하는 역할이다.
 * - 단말의 정보를 수집해 인증서버로 전달하며, 인증서버로 부터 구동에 필요한 정보들을 전달 받는다.
 * - 종료 시퀀스에 의해 shutdown된 것이 아닌 경우 주기적으로 자식 쓰레드의 상태를 체크한다.
 *
 * 절차
 *
 * 클라이언트 모듈이 시작되면  최초 Controller가 구동한다.
 * 인증서버와의 연결을 수립하여 클라이언트 모듈이 가진 DB정보, OS정보, JAVA정보 등의 시스템 정보를 전달한다.
 *
 * 인증서버로 부터 구동 정보들을 전달 받는다.
 * 이 정보는 IBPduRunInfoRes 객체에 담겨져 오며, 수신 객체로 부터 구동 정보를 get 가능하다.
 *
 * 설정 값으로 부터 수신, 전송 및 수집기 프로세스를 자식쓰레드로 Create 하고 동작을 수행한다.
 *
 */

public class Controller extends Thread {

    static final Logger logger = LoggerFactory.getLogger(Controller.class);

    public static boolean auUseCallback				= false;
	public static boolean auUseIta 					= false;
	/**
	 * createProcess overwrites both from the authentication response, but requestRunInfo passes
	 * auCryptoKeySize to IBCipherWrapper.init before that, so the exchange uses whatever value the
	 * field holds at that moment.
	 */
	public static int auCryptoMethod 				= 1000;		// 암호화 알고리즘
	public static int auCryptoKeySize 				= 0;		// 암호화 키 길이
	
	/**
	 * Each flag is true only when its trimmed ita.cf value is exactly "1", so values such as
	 * "true" or "yes" leave the worker off; createProcess starts the enabled workers and run
	 * checks them.
	 */
	private boolean cfUseSender						= false;
	private boolean cfUseReceiver 					= false;
	private boolean cfUseCollector 					= false;
	private boolean cfUseDistributor 				= false;
	private boolean cfUseLogTransfer 				= false;
	private boolean cfUseTranDeleter				= false;
	private boolean cfUseJobScheduler				= false;
	private boolean cfUseStatScheduler				= false;
	/**
	 * Read from the key callback.use.userscheduler, the same key that switches the USC callback on
	 * in readITACF.
	 */
	private boolean cfUseUserScheduler              = false;
	
	/**
	 * The mode "active-standby" starts and monitors an HA server; "none" and "active-active" force
	 * ITA.doWork to true; for any other mode the status decides doWork.
	 */
	private String cfHAMode 						= null;
	private String cfHAStatus 						= null;
	
	private IBConfiguration  itaConf 				= null;
	private IBNetAuthHandler  netHandler 			= null;
	
	private String cfAuthHost 						= null;
	private int    cfAuthPort 						= 0;
	private String cfAuthId 						= null;
	
	/**
	 * Failed attempts raise curRetryCount until it reaches cfRetryAuthMaxCnt, and success resets
	 * it to 0; a maximum of 0 or less skips the loop, so requestAuth returns false and verifyAuth
	 * exits.
	 */
	private int     cfRetryAuthMaxCnt 				= 0;
	private int     curRetryCount     				= 0;
	/**
	 * Both counts start from configuration, and createProcess lowers them to the server-granted
	 * counts before passing them to the ThreadManager as shorts.
	 */
	private int     cfSenderCnt;
	private int     cfReceiverCnt;
	private int     cfRetryInterval 				= 0;		 // 밀리초 단위
	/**
	 * requestPublicKey must fill pPublicKeyRes before requestRunInfo reads it, and createProcess
	 * refuses to run while pRunInfoRes is null.
	 */
	private IBPduPublicKeyRes 	pPublicKeyRes 		= null;
	private IBPduRunInfoReq 	pRunInfoReq 		= null;
	private IBPduRunInfoRes 	pRunInfoRes 		= null;
	
	/**
	 * Session key produced by IBCipherWrapper in requestRunInfo; the same array goes to netHandler
	 * and to the run-info request PDU.
	 */
	private byte[] sk 								= null;
	/**
	 * Name of the current ban file, or a generated default; createProcess deletes the file by this
	 * name before it saves a new block file.
	 */
	private String lastBlock 						= null;
	private IBBlockAuth blockAuth 					= new IBBlockAuth();
	
	private ThreadManager threadManager				= null;
	
	/**
	 * Reset to false in requestAuth's finally block after every attempt, so each retry opens a new
	 * connection.
	 */
	private boolean isConnectedAS					= false;
	
	/**
	 * Joined to file names by plain string concatenation, so the path needs its trailing
	 * separator, as the default "./ban/auth/" has.
	 */
	private String cfAuthBanFilePath 				= "";
	private String cfAuthKeyFileName 				= "";
	private byte[] cfAuthKeyBuffer 					= null;

	private IBCallbackManager callbackManager 		= null;
	
	/**
	 * These stay null or empty if getSystemInfo fails before reaching them; requestRunInfo skips a
	 * null IP or MAC address and sends the empty strings as they are.
	 */
	private String auth_ip_addr          			= null;
	private String auth_mac_addr						= null;
	private String osInfo 							= "";
	private String dbInfo 							= "";
	private String jreInfo 							= "";
	private String itaInstallPath 					= "";
	
	private int    cfDbCount 						= 0;
	
	/**
	 * Holds the connection and metadata of the last database that getSystemInfo visited.
	 */
	private Connection conn 						= null;
	private DatabaseMetaData dbmd 					= null;

	/**
	 * When true, auth.id in ita.cf holds Base64 text of AES-encrypted bytes, which readITACF
	 * decrypts.
	 */
	private boolean	authCipher						= false;
	
    protected boolean cfRuntimeCheck                = false;
    protected String cfCollectorRuntimeStart        = null;
    protected String cfCollectorRuntimeEnd          = null;
    protected String cfSenderRuntimeStart           = null;
    protected String cfSenderRuntimeEnd             = null;
    protected String cfLogTransferRuntimeStart      = null;
    protected String cfLogTransferRuntimeEnd        = null;
    protected String cfJobschedulerRuntime			= null;
    protected String cfUserschedulerRuntime			= null;
    
    /**
     * When enabled, the configured addresses replace the gateway list received from the
     * authentication server.
     */
    protected boolean cfUseBypass					= false;
    protected ArrayList<String> bypassAddrList		= null;
    

	public Controller() {
	}
	
    //////////////////////////////////////////////////////////////////////////////////
	// 초기화
    //////////////////////////////////////////////////////////////////////////////////

	public void init(String[] param) throws IBException {
		
		welcome();
		usage();

		// Steps run in dependency order: readITACF needs itaConf and callbackManager, the handler
		// needs the host and port that readITACF sets, and the request built in verifyAuth carries
		// the details gathered by getSystemInfo.
		itaConf = IBConfiguration.getInstance("ita.cf");
		callbackManager = IBCallbackManager.getInstance();
		
		// ITA CF
		readITACF();

        // Create IBNetAuthHandler
		netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
		
		// ThreadManager 생성
		threadManager = new ThreadManager();

		// 단말의 정보 수집
		getSystemInfo();

		logger.info("ITA is initiated.");

		// verifyAuth calls System.exit(1) on any failure, so init returns only after
		// authentication and thread creation both succeed.
		verifyAuth();
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////
	// 클라이언트 단말 정보 수집
	//////////////////////////////////////////////////////////////////////////////////
	private void getSystemInfo() {
		// One try block covers every step, so the first failure stops collection, leaves the later
		// fields at their earlier values, and is only logged, so init goes on.
		try {
			InetAddress addr = InetAddress.getLocalHost(); // 인터넷 주소를 조사할 호스트
			auth_ip_addr = addr.getHostAddress();          // 호스트 주소를 반환
			
			auth_mac_addr = NetworkInfo.getMacAddress();
			
			// JAVA
			Properties properties = System.getProperties();
			jreInfo = properties.getProperty("java.version");
			
			// OS
			osInfo = properties.getProperty("os.name") + " " +properties.getProperty("os.version");
			// The path ends in the "." element, for example "/opt/ita/." when the working
			// directory is /opt/ita.
			itaInstallPath = new File(".").getAbsolutePath();
			
			// access database,
			IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
	        cfDbCount = dbConf.getInt("db.count", ConfigConst.DEFAULT_DB_COUNT);
	        
	        StringBuffer sb = new StringBuffer();
	        
	        // Visits each configured database index from 0 to db.count-1 and appends "name
	        // version;" for each, so two databases give "X 1.0;Y 2.0;"; with a count of 0, dbInfo
	        // stays empty.
	        for(int i=0; i<cfDbCount; i++) {
        		conn	= GDBConnector.getConnection(i);
		        dbmd 	= conn.getMetaData();
		        
		        sb.append( dbmd.getDatabaseProductName() +" "+  dbmd.getDatabaseProductVersion() );
		        sb.append(";");
	        }     
	        
	        dbInfo = sb.toString();
			
			logger.info("auth_ip_addr : "+ auth_ip_addr);
			logger.info("auth_mac_addr : "+ auth_mac_addr);
			logger.info("jreInfo : "+ jreInfo);
			logger.info("osInfo : "+ osInfo);
			
			logger.info("itaInstallPath : "+ itaInstallPath);
			logger.info("dbInfo : "+ dbInfo);
			
		}catch (Exception e) {
			logger.error("Fail get systemInfo : ", e);
		}
	}


	private void welcome() {
		System.out.println("");
		System.out.println("*****************************************************************");
		System.out.println("");
		System.out.println("  ITA Version 1.1.4 (built Wed. Aug 19 10:00:00 KST 2022) ");
		System.out.println("  Sample Soft Ltd. ");
		System.out.println("");
		System.out.println("  Starting ITA Client deamon, " +new Date());
		System.out.println("");
		System.out.println("*****************************************************************");
		System.out.println("");
	}

	public static void usage() {
	}

	//////////////////////////////////////////////////////////////////////////////////
	// 환경설정 파일
	//////////////////////////////////////////////////////////////////////////////////

	private void readITACF() throws IBException {
		String temp = "";
		
		cfAuthHost = itaConf.get("auth.host").trim();
		cfAuthPort = itaConf.getInt("auth.port");
		cfAuthId  = itaConf.get("auth.id").trim();
		
		// Only the value "1" switches decryption on; a missing key falls back to "0".
		authCipher = itaConf.get("auth.encrypted", "0").trim().equals("1");
		

		// 암호화된 auth.id 를 복호화한다.
		if (authCipher) {
			  // The literal key text goes through StringUtil.fillChar with length 32 and '0', and
			  // its bytes initialize the AES cipher, with false as the first argument, before
			  // doFinal runs on the Base64-decoded id.
			  String sk = "CHANGEME";
			  sk = StringUtil.fillChar(sk, 32, 0, '0');
			  
			  IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			  aesCipher.init(false, sk.getBytes());
			  
			  byte[] unbase64AuthId = Base64.decode(cfAuthId);
			  try {
				byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
				// trim removes leading and trailing characters at or below space, including zero
				// bytes, from the decrypted id.
				cfAuthId = new String(byteAuthId).trim();
				
			} catch (SysException e) {
			      // The error is printed to the console and rethrown, so init fails before any key
			      // file is loaded.
			      System.out.println("Exception occurred when encryping ita.cf, "+ e.getMessage());
			      throw e;
			}
		}
		
		// Depends on the decrypted id, so decryption must run first; an id of ITA01 loads
		// "./cert/ITA01_pri.der".
		cfAuthKeyFileName = "./cert/"+cfAuthId+"_pri.der";
		cfAuthKeyBuffer   = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);
		
		cfRetryAuthMaxCnt 		= itaConf.getInt("retry.auth.maxcount", ConfigConst.DEFAULT_RETRY_AUTH_MAXCOUNT);
		cfSenderCnt 			= itaConf.getInt("session.cnt.sender", ConfigConst.DEFAULT_SESSION_CNT_SENDER);
		cfReceiverCnt       	= itaConf.getInt("session.cnt.receiver", ConfigConst.DEFAULT_SESSION_CNT_RECEIVER);
		// The configured value is in seconds and is multiplied by ConfigConst.SECONDS; both
		// requestAuth and run sleep for this value.
		cfRetryInterval 		= itaConf.getInt("retry.interval", ConfigConst.DEFAULT_RETRY_INTERVAL) * ConfigConst.SECONDS;
		
		cfUseSender       		= itaConf.get("process.use.sender", "0").trim().equals("1");
		cfUseReceiver     		= itaConf.get("process.use.receiver", "0").trim().equals("1");
		cfUseCollector    		= itaConf.get("process.use.collector", "0").trim().equals("1");
		cfUseDistributor  		= itaConf.get("process.use.distributor", "0").trim().equals("1");
		cfUseLogTransfer  		= itaConf.get("process.use.logtransfer", "0").trim().equals("1");
		cfUseTranDeleter        = itaConf.get("process.use.trandeleter", "0").trim().equals("1");
		cfUseJobScheduler       = itaConf.get("process.use.jobscheduler", "0").trim().equals("1");
		cfUseStatScheduler      = itaConf.get("process.use.statscheduler", "0").trim().equals("1");
		cfUseUserScheduler      = itaConf.get("callback.use.userscheduler", "0").trim().equals("1");

		cfAuthBanFilePath       = itaConf.get("file.path.auth.ban", "./ban/auth/").trim();		
		
		// HA 설정
		cfHAMode     	  		= itaConf.get("ha.mode", "none").trim();
		cfHAStatus        		= StringUtil.nvl(itaConf.get("ha.status", "primary").trim());

		// For example, mode active-standby with status "secondary" sets doWork to false, while
		// status "primary" (the default) sets it to true.
		if (cfHAMode.equalsIgnoreCase("none") || cfHAMode.equalsIgnoreCase("active-active")) {
		    ITA.doWork = true;
        }
        else {
            ITA.doWork = (cfHAStatus.equalsIgnoreCase("primary") ? true : false);
        }

		// Callback설정
        temp = StringUtil.nvl(itaConf.get("callback.use.ita", "0").trim());
        // Each callback gets an on/off flag that is true only for "1", plus a class name that
        // defaults to a sample class in ib.ita.callback.
        callbackManager.setUseItaCallback(temp.equals("1") ? true : false);
        callbackManager.setItaCallbackClass(itaConf.get("callback.class.ita", "ib.ita.callback.SampleITACallback").trim());

        temp = StringUtil.nvl(itaConf.get("callback.use.att", "0").trim());
        callbackManager.setUseAttCallback(temp.equals("1") ? true : false);
        callbackManager.setAttCallbackClass(itaConf.get("callback.class.att", "ib.ita.callback.SampleATTCallback").trim());

        temp = StringUtil.nvl(itaConf.get("callback.use.userscheduler", "0").trim());
        callbackManager.setUseUscCallback(temp.equals("1") ? true : false);        
        callbackManager.setUscCallbackClass(itaConf.get("callback.class.userscheduler", "ib.ita.callback.SampleUSCCallback").trim());

        temp = StringUtil.nvl(itaConf.get("callback.use.dbs", "0").trim());
        callbackManager.setUseDbsCallback(temp.equals("1") ? true : false);        
        callbackManager.setDbsCallbackClass(itaConf.get("callback.class.dbs", "ib.ita.callback.SampleDBSCallback").trim());

        // RUN TIME 설정
        cfCollectorRuntimeStart = StringUtil.nvl(itaConf.get("runtime.collector.start", "00:00"));
        cfCollectorRuntimeEnd   = StringUtil.nvl(itaConf.get("runtime.collector.end", "24:00"));
        cfSenderRuntimeStart    = itaConf.get("runtime.sender.start", "00:00").trim();
        cfSenderRuntimeEnd      = itaConf.get("runtime.sender.end", "24:00").trim();
        cfLogTransferRuntimeStart = itaConf.get("runtime.logtransfer.start", "00:00").trim();
        cfLogTransferRuntimeEnd = itaConf.get("runtime.logtransfer.end", "24:00").trim();
        cfJobschedulerRuntime   = itaConf.get("runtime.jobscheduler.start", "04:00").trim();
        cfUserschedulerRuntime  = itaConf.get("runtime.userscheduler.start", "02:00").trim();
        
        logger.info("Collector RunTime : [{} - {}]", cfCollectorRuntimeStart, cfCollectorRuntimeEnd);
        logger.info("Sender RunTime : [{} - {}]", cfSenderRuntimeStart, cfSenderRuntimeEnd);
        logger.info("LogTransfer RunTime : [{} - {}]", cfLogTransferRuntimeStart, cfLogTransferRuntimeEnd);
        logger.info("Jobscheduler RunTime : [{}]", cfJobschedulerRuntime);
        logger.info("Userscheduler RunTime : [{}]", cfUserschedulerRuntime);
        
        
        // BYPASS MODULE 설정
       cfUseBypass     		= itaConf.get("bypass.use", "0").equals("1");
		// Reads keys bypass.address0 up to bypass.address(cnt-1); a count of 2 reads
		// bypass.address0 and bypass.address1, and a count of 0 leaves an empty list.
		if(cfUseBypass) {
			bypassAddrList = new ArrayList<String>();
			
			int cnt = itaConf.getInt("bypass.address.cnt", 0);
			
			for(int i=0; i<cnt; i++)
				bypassAddrList.add( itaConf.get("bypass.address"+i).trim() );
		}
		
        
	}

	/**
	 * Exits with status 1 when requestAuth returns false or throws, and when createProcess throws;
	 * otherwise returns true, which init ignores.
	 */
	private boolean verifyAuth() {
		try {
			if (!requestAuth()) System.exit(1);
		}
		catch (Exception e) {
			logger.error("fail to connect authentication server, {}", e);
			System.exit(1);
		}

		// ITA 프로세스를 생성한다.
		try {
			createProcess();
		}
		catch (IBException e) {
			logger.error("IBException fail to create child thread, {}", e);
			System.exit(1);
		}
		catch (Exception e) {
			logger.error("Exception fail to create child thread, {}", e);
			System.exit(1);
		}
		
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// JAVA 공개키 Request
	//////////////////////////////////////////////////////////////////////////////////

	private boolean requestPublicKey() throws IBException {

		// request public key.
		netHandler.requestPublicKey();
		// The public-key response is stored in pPublicKeyRes for requestRunInfo, which must run
		// after this method on the same connection.
		logger.debug("public key request ok.");
		
		// receive public key
		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");
		
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// 서버 구동 정보 요청
	//////////////////////////////////////////////////////////////////////////////////

	private boolean requestRunInfo() throws IBException {
		
		// get public key info
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime 	= pPublicKeyRes.getServerTime();

		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

		// CI_RV_ST structure: clientId_randomValue_serverTime
		String strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		// gen PkiInitEnv
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		// The wrapper is initialized with the client private key loaded in readITACF, the server
		// public key and the key size, then processes the CI_RV_ST bytes; getSK, getEncSK and
		// getSignedCI_RV_ST return what it produced.
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		logger.debug("client pri file name: {}", cfAuthKeyFileName);

		// 양쪽에서 동시에 사용할 sk
		sk = cipherWrapper.getSK();
		netHandler.setSK(sk);
		logger.debug("plain sk length: {}", sk.length);

		byte[] encSK 			= cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST 	= cipherWrapper.getSignedCI_RV_ST();

        pRunInfoReq = new IBPduRunInfoReq(sk);

		// 암호화된 대칭키
		pRunInfoReq.setSymmetricalKey(encSK);

		// 이외 데이터 생성
		pRunInfoReq.setClientId(cfAuthId);
		
		// 개인키로 서명된 CI_RV_ST
		pRunInfoReq.setCI_RV_ST(signedCI_RV_ST);
		
		// Uses the file that getSortedFile picks from the ban folder; if the folder yields an
		// empty name, the default is the id plus ".block." plus today's date as yyyyMMdd.
		lastBlock = FileUtil.getSortedFile(cfAuthBanFilePath);
		if(lastBlock.equals(""))
			lastBlock = cfAuthId + ".block." + DateUtil.getCurrentDateString("yyyyMMdd");
		
		pRunInfoReq.setLastBlock(lastBlock);
		
		// Each string field goes through StringUtil.addNull before it is placed in the PDU.
		if(auth_ip_addr != null) pRunInfoReq.setIpAddress(  StringUtil.addNull(auth_ip_addr) );
		if(auth_mac_addr != null) pRunInfoReq.setMacAddress( StringUtil.addNull(auth_mac_addr) );
		pRunInfoReq.setPduVersion(StringUtil.addNull("1.48"));
		pRunInfoReq.setItaVersion(StringUtil.addNull("Version 1.1.4"));
		pRunInfoReq.setOsInfo(StringUtil.addNull(osInfo));
		pRunInfoReq.setDbInfo(StringUtil.addNull(dbInfo));
		pRunInfoReq.setJreInfo(StringUtil.addNull(jreInfo));
		pRunInfoReq.setItaInstallPath(StringUtil.addNull(itaInstallPath));
		
		// run_info_req send
		netHandler.sendAuth(pRunInfoReq);

		logger.debug("run_info_req send ok.");

		// A null response becomes a PduException, which requestAuth counts as a failed attempt and
		// retries after cfRetryInterval.
		pRunInfoRes = netHandler.receiveAuth();
		
		if (pRunInfoRes == null) {
			throw new PduException("Pdu Decode Error");
		}
		
		logger.debug("run_info_req receive ok.");
		
		// Bypass 옵션 처리
		_checkUseBypassModule();
		
		return true;
	}

	private void _checkUseBypassModule() {
		if(cfUseBypass) {
			logger.info("Change Gateway info for bypass module.");
			
			pRunInfoRes.setRsAddressList(bypassAddrList);
			
			logger.info("Bypass module ip list : "+ bypassAddrList);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// 인증 요청
	//////////////////////////////////////////////////////////////////////////////////

	public boolean requestAuth() {

		boolean ret = false;

		// With a maximum of 3, two NetExceptions followed by a response with code 1000 return true
		// and reset the count to 0; three transport failures return false.
		while (curRetryCount < cfRetryAuthMaxCnt) {
			logger.info("authentication server connect try count current[{}], max[{}]", curRetryCount + 1, cfRetryAuthMaxCnt);

			// 종료명령이 들어온 경우에는 루핑과 접속 시도를 중단하고 리턴한다.
			if (ITA.isShutdown) {
				return false;
			}

			try {
				// 한번 연결 후 접속이 해제되지 않았다면 connect를 하지 않는다.
				if (!isConnectedAS) {
					isConnectedAS = netHandler.connect();
				}
				logger.debug("authentication server connect success.");

                requestPublicKey();

				requestRunInfo();
				
				// 1000 is the only success code; 1001–1009 and any other value throw SysException,
				// which ends the loop without a retry.
				int authResCode= pRunInfoRes.getAuthResCode();
				
				// 1000: 인증 성공, 그 외: 인증 실패 코드
				if (authResCode == 1000) {
					logger.info("authentication success, code: {}", authResCode);
					
					curRetryCount = 0;
					ret = true;
					return ret;
				}
				else if(authResCode == 1001) {
					throw new SysException("authentication fail[no id], code: "+ authResCode);
				}
				else if(authResCode == 1002) {
					throw new SysException("authentication fail[auth fail], code: "+ authResCode);
				}
				else if(authResCode == 1003) {
					throw new SysException("authentication fail[server fail], code: "+ authResCode);
				}
				else if(authResCode == 1004) {
					throw new SysException("authentication fail[password not match], code: "+ authResCode);
				}
				else if(authResCode == 1005) {
					throw new SysException("authentication fail[The key is already registered], code: "+ authResCode);
				}
				else if(authResCode == 1006) {
					throw new SysException("authentication fail[publickey is duplication], code: "+ authResCode);
				}
				else if(authResCode == 1007) {
					throw new SysException("authentication fail[ip address], code: "+ authResCode);
				}
				else if(authResCode == 1008) {
					throw new SysException("authentication fail[mac address], code: "+ authResCode);
				}
				else if(authResCode == 1009) {
					throw new SysException("authentication fail[service rejection], code: "+ authResCode);
				}
				else {
					throw new SysException("authentication fail[etc], code: "+ authResCode);
				}
			}
			catch (NetException e) {
				// Network, PDU and other IBException failures count toward the maximum, wait
				// cfRetryInterval, and let the loop try again.
				curRetryCount++;
				logger.error("NetException ", e);
				ThreadUtil.sleep(cfRetryInterval);
			}
			catch (PduException e) {
				curRetryCount++;
				logger.error("PduException ", e);
				ThreadUtil.sleep(cfRetryInterval);
			}
			catch (SysException e) {
			    // 로그인 실패의 경우 무조건 종료시킨다.
				curRetryCount++;
				logger.error("SysException ", e);
				
				// 종료 시그널을 날린다.
				this.currentThread().interrupt();
				ITA.isShutdown = true;
				return ret;
			}
			catch (IBException e) {
				curRetryCount++;
				logger.error("IBException ", e);
				ThreadUtil.sleep(cfRetryInterval);
			}
			finally {
				// 성공 여부와 상관없이 항상 접속을 해제한다.
				netHandler.close();
				isConnectedAS = false;
			}
		}

		return ret;
	}

	public void createProcess() throws IBException {

		if (pRunInfoRes == null) {
			throw new IBException("No response from the authentication server");
		}

		// 인증 서버에서 받은 동시 세션 수중에서 더 작은 수를 선택하여 동시 세션 수로 한다.
		try {
			if (cfSenderCnt > pRunInfoRes.getCntSessionIta()) {
				cfSenderCnt = pRunInfoRes.getCntSessionIta();
			}
		} catch (Exception e) {
		}

		try {
			if (cfReceiverCnt > pRunInfoRes.getCntSessionReport()) {
				cfReceiverCnt = pRunInfoRes.getCntSessionReport();
			}
		} catch (Exception e) {
		}
		
		// 스레드 매니저에 세션 수,게이트웨이주소 셋팅
		threadManager.setCntSessionIta((short) cfSenderCnt);
		threadManager.setCntSessionReport((short) cfReceiverCnt);
		threadManager.setAddress(pRunInfoRes.getRsAddressList());
		
		// ITA 사용 여부 셋팅
		threadManager.setUseIta(pRunInfoRes.getUseIta());
		
		// Runs only after the session counts, addresses and useIta flag are set on the manager.
		threadManager.init();
		
		// 인증서버에서 받은 암호화 정보를 셋팅한다.
		auCryptoMethod 	= pRunInfoRes.getCryptoMethod();
		auCryptoKeySize = pRunInfoRes.getCryptoKeySize();
		
		// 적용대상ip 변경요청 파일을 받아서 생성한다.
		if (pRunInfoRes.getChangeBlockInfo()) {
			
			String blockFileName = pRunInfoRes.getBlockFileName();
			
			if (!isInBanFolder(blockFileName)) {
				logger.error("Invalid BanFile name received : {}", blockFileName);
			}
			else {
				// 기존 파일을 삭제한다.
	            FileUtil.deleteFile(cfAuthBanFilePath, lastBlock);

				// 인증서버로부터 받은 차단 파일을 저장한다.
				try {
					FileUtil.saveFile(cfAuthBanFilePath, blockFileName, pRunInfoRes.getBlockContent());
				}
				catch (Exception e) {
					logger.error("Exception occurred when saving BanFile. ", e);
				}
				
				blockAuth.init(cfAuthBanFilePath + blockFileName, pRunInfoRes.getBlockContent());
				blockAuth.generate();
			}
		}
		else {// 연결 시도 시 변경된 내용이 없어도 읽어서 한번은 생성시킨다.
			// With no change from the server, the existing ban file is loaded so blockAuth is
			// still built once per connection.
			String blockFile = FileUtil.getSortedFile(cfAuthBanFilePath);
			if(blockFile != ""){
			    byte[] content = FileUtil.fileToBytes(cfAuthBanFilePath+blockFile);
			    
				blockAuth.init(cfAuthBanFilePath+blockFile, content);
				blockAuth.generate();	
			}
		}
		
		// In active-standby mode the HA server starts first; a primary then waits
		// ItaConst.HASERVER_WAIT_INTERVAL and a standby waits 300 before any worker starts.
		if (cfHAMode.equalsIgnoreCase("active-standby")) {
		    threadManager.runHAServer();
		    if (cfHAStatus.equalsIgnoreCase("primary")) {
		        logger.info("please wait[30000], ITA Standby server will be status idle..");
		        ThreadUtil.sleep(ItaConst.HASERVER_WAIT_INTERVAL);
		    }
		    else {
		        ThreadUtil.sleep(300);
		    }
		}
		
		//동작 플래그가 있는 경우만 프로세스를 동작하도록 추가
		if (cfUseCollector) {
			threadManager.runITACollector();
		}

		if (cfUseDistributor) {
			threadManager.runDistributor();
		}

		if (cfUseLogTransfer) {
			threadManager.runLogTransfer();
		}
		
		if (cfUseTranDeleter) {
			threadManager.runTranDeleter();
		}

		if (cfUseSender) {
			threadManager.runITASender();
		}

		if (cfUseReceiver) {
			threadManager.runRPTReceiver();
		}
		
		
		if (cfUseJobScheduler) {
			threadManager.runJobScheduler();
		}

		if (cfUseStatScheduler) {
			threadManager.runStatScheduler();
		}
		
		if (cfUseUserScheduler) {
			threadManager.runUserScheduler();
			
            ThreadUtil.sleep(300);
		}
	}

	/**
	 * Accepts a name only if both the directory-plus-name form and the plain concatenated path
	 * resolve, after canonicalization, inside the canonical ban directory.
	 */
	private boolean isInBanFolder(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return false;
		}
		try {
			// An empty ban path resolves against ".".
			String dir = cfAuthBanFilePath.length() == 0 ? "." : cfAuthBanFilePath;
			String base = new File(dir).getCanonicalPath();
			// The trailing separator stops a sibling such as "/opt/ita/ban/auth2/x" from matching
			// the base "/opt/ita/ban/auth".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			// For base "/opt/ita/ban/auth/", the name "a.block" passes, while "../x" resolves to
			// "/opt/ita/ban/x" and is rejected.
			return new File(dir, fileName).getCanonicalPath().startsWith(base)
					&& new File(cfAuthBanFilePath + fileName).getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			// A failure to resolve either path rejects the name.
			return false;
		}
	}

	/**
	 * Delegates to the ThreadManager; run's own shutdown branch stops only the block file
	 * scheduler and the job scheduler.
	 */
	public void shutdown() {
		threadManager.shutdown();
	}

	public void run() {
	    logger.info("ITA is normally started.");
		// Loops until ITA.isShutdown is set, and checks the flag before each sleep-and-check
		// cycle.
		while (true) {
			// shutdown 시퀀스 동작중인 경우
			if (ITA.isShutdown) {
                threadManager.shutdownBlockFileScheduler();
                threadManager.shutdownJobScheduler();
				return;
			}

			// 종료명령이 들어온 경우가 아닌경우 자식프로세스 체크동작
			try {
				// 설정된 간격만큼 쉬면서 죽은 프로세스가 있는지 체크
				ThreadUtil.sleep(cfRetryInterval);

                // The block file scheduler is checked on every cycle, whatever the worker flags
                // say.
                threadManager.checkBlockFileScheduler();
				if (cfUseCollector) {
					threadManager.checkITACollector();
				}

				if (cfUseDistributor) {
					threadManager.checkDistributor();
				}

				if (cfUseLogTransfer) {
					threadManager.checkLogTransfer();
				}
				
				if (cfUseTranDeleter) {
					threadManager.checkTranDeleter();
				}

				if (cfUseSender) {
					threadManager.checkITASender();
				}

				if (cfUseReceiver) {
					threadManager.checkRPTReceiver();
				}
				
				if (cfHAMode.equalsIgnoreCase("active-standby")) {
				    threadManager.checkHAServer();
				}
			}
			catch (IBException e) {
				// 종료를 위한 알람처리  
				if (!ITA.isShutdown) {
					logger.error("IBException ", e);
				}
			}
		}
	}
}
