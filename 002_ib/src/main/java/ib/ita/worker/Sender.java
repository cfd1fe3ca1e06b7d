/*
 * Runs a sender thread that connects to a gateway (the logs call it the immg server),
 * authenticates, then repeatedly drains per-DB ITA request queues and sends each message. init()
 * must run first: it reads the ITA settings, builds the network handler from an "ip:port" string
 * and collects one queue per DB for each enabled priority. run() calls connectMMG(), which
 * performs the public-key, authority and result-check steps in that order, then loops sendIta()
 * through sendItaByPriority() and sendPacket() while the shared isConnectedMMG flag stays true.
 * sendPacket() decides per response code whether a message is finished, requeued or handed to
 * FailProcessor through processFail(), and any send or receive failure clears isConnectedMMG so
 * the outer loop reconnects. lastPing is shared by the send path and sendPing(), so a ping is only
 * sent after an idle gap.
 */
package ib.ita.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.ItaQueFactory;
import ib.frame.constant.ConfigConst;
import ib.frame.constant.IBConst;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.ita.constant.ItaConst;
import ib.ita.controller.Controller;
import ib.ita.main.ITA;
import ib.ita.net.IBNetSendHandler;
import ib.ita.worker.helper.FailProcessor;
import ib.pdu.ita.IBPduAuthClientReq;
import ib.pdu.ita.IBPduAuthClientRes;
import ib.pdu.ita.IBPduItaFileRes;
import ib.pdu.ita.IBPduItaReq;
import ib.pdu.ita.IBPduItaRes;
import ib.pdu.ita.IBPduPublicKeyRes;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sender extends IBNetThread {

static final Logger logger = LoggerFactory.getLogger(Sender.class);
	
	// ITA Que List (Size는 DB개수)
	private ArrayList<IBFlexNIOQue> itaSlowQueList = new ArrayList<IBFlexNIOQue>();
	/**
	 * Filled only when cfUseItaFast is set; like the slow list, its index is the DB number, which
	 * is how sendItaByPriority picks a queue.
	 */
	private ArrayList<IBFlexNIOQue> itaFastQueList = new ArrayList<IBFlexNIOQue>();
	/**
	 * Filled only when cfUseItaVeryFast is set, and read for the real-time priority.
	 */
	private ArrayList<IBFlexNIOQue> itaRealQueList = new ArrayList<IBFlexNIOQue>();
	
	// Config Information
	private boolean useCallback = false; // Callback함수 사용하는가
	private boolean useIta = false;	// ITA사용유무
	private int cfDbCount = 0;	// DB개수
	private boolean cfUseItaQue = false;	// ITA요청을 위한 Que를 사용하는가
	/**
	 * Set to 1 for "local" and 2 for "http"; any other configured value leaves the default 0.
	 */
	private int cfItaFileType;		// ITA File Save Type ( local or http )
	private String cfItaFilePath;	// ITA File위치
	private boolean cfExceedFail = true;	// Flow Control(Exceed일 때) Fail Que로 적재하는가?
	
	/**
	 * Sent as the session type in the auth request; it is protected so a subclass can send a
	 * different type.
	 */
	protected String sessionType = "MTS";
	
	/**
	 * Filled by requestPublicKey(); requestAuthority() reads its key, random value and server
	 * time, so the two calls must run in that order.
	 */
	private IBPduPublicKeyRes pPublicKeyRes = null;
	private IBPduAuthClientReq pAuthClientReq = null;
	private IBPduAuthClientRes pAuthClientRes = null;
	
	/**
	 * Rebuilt by processFail() from a failed request buffer; it is also read in processFail's PDU
	 * error log.
	 */
	private IBPduItaReq pItaReq = null;
	private IBPduItaRes pItaRes = null;
	
	private IBPduItaFileRes pItaFileRes = null;
	
	protected IBNetSendHandler netHandler = null;
	
	/**
	 * Session key produced by the cipher wrapper during requestAuthority() and installed on
	 * netHandler for the rest of the session.
	 */
	private byte[] sk = null;			// session key
	
	
	/**
	 * Time of the last network activity; it is reset after each connect, each dequeued message and
	 * each ping, and sendPing() measures cfPingInterval from it.
	 */
	protected long lastPing = 0;
	private long currPing = 0;
	
	private FailProcessor failProcessor = null;
	
	/**
	 * Suppresses the start/stop log lines on the first checkSendRestrict() call only; run() keeps
	 * a separate local flag for doFirstRun().
	 */
	protected boolean isFirstRun = true;
	
	public Sender() {}
	
	public Sender(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	public void setUseCallback(boolean useCallback) {
		this.useCallback = useCallback;
	}
	
	public void setUseIta(boolean useIta) { this.useIta = useIta; }
	public void setDbCount(int dbCount) {
		this.cfDbCount = dbCount;
	}
	
	/**
	 * The argument is split on ":" into host and port, e.g. "gw:7000" gives host "gw" and port
	 * 7000.
	 */
	public void init(String ipPort) throws IBException {
		super.init();

		readITACF();
		
		String[] div = StringUtil.split(ipPort, ":", true);
		createNetSendHandler(div[0], Integer.parseInt(div[1]));
		
		// ITA Setting 
		if(useIta && cfUseItaQue == true) {
			// Each pass adds one slow queue for DB index i, so the list position equals the DB
			// index; fast and real queues are added in the same pass only when those priorities
			// are enabled.
			for(int i = 0 ; i < cfDbCount ; i ++) {
				// ita queue setting
				itaSlowQueList.add(ItaQueFactory.getItaSlowQueInstance(i));
				if(cfUseItaFast) itaFastQueList.add(ItaQueFactory.getItaFastQueInstance(i));
				if(cfUseItaVeryFast) itaRealQueList.add(ItaQueFactory.getItaRealQueInstance(i));
			}
		}
		
		// FailProcessor setting			
		failProcessor = new FailProcessor(cfDbCount, cfUseBridge);
	}
	
	/**
	 * Both an IOException and any other exception from building the handler are reported as the
	 * same NetException, which carries the address.
	 */
	protected void createNetSendHandler(String ip, int port) throws NetException {
		try {
			this.rsIP = ip;
			this.rsPort = port;
			
			netHandler = new IBNetSendHandler(rsIP, rsPort);
		} catch (IOException ioe) { // IOException
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		} catch (Exception e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		}
	}
	
	/**
	 * Flag values count as true only when they equal "1"; any other string turns the feature off.
	 */
	private void readITACF() throws IBException {
		// QUE
		cfUseItaQue = itaConf.get("que.use.ita", "1").equals("1") ? true : false;
		
		// ITA File Path 
		cfItaFilePath = StringUtil.nvl(itaConf.get("file.path.ita", "./attach_file/ita/"));
		
		// ITA File Type
		String fileType = StringUtil.nvl(itaConf.get("file.type.ita", "local"));
		if(fileType.equalsIgnoreCase("local")) cfItaFileType = 1;
		else if(fileType.equalsIgnoreCase("http")) cfItaFileType = 2;
		
		// ITA Exceed
		cfExceedFail = itaConf.get("sender.exceed.fail", "1").equals("1") ? true : false;
	}
	
	/**
	 * Recomputes isWorkingTime on every loop pass. When both times have exactly five characters,
	 * DateUtil decides, and a change is logged unless this is the first check. When both are
	 * empty, sending is always allowed. Any other combination, such as one empty and one set,
	 * blocks sending.
	 */
	protected void checkSendRestrict() {
		if(cfWorkingStartTime.length() == 5 && cfWorkingEndTime.length() == 5) {
			if(isWorkingTime) {
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if(!isWorkingTime && !isFirstRun) {
					// 발송중지
					logger.info("Sender is terminated. WorkingTime : [{} - {}]", new Object[]{cfWorkingStartTime, cfWorkingEndTime});
				}
			} else {
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if(isWorkingTime && !isFirstRun) {
					// 발송시작
					logger.info("Sender is started. WorkingTime : [{} - {}]", new Object[]{cfWorkingStartTime, cfWorkingEndTime});
				}
			}
		} else if(cfWorkingStartTime.equals("") && cfWorkingEndTime.equals("")) {
			isWorkingTime = true;
		} else {
			isWorkingTime = false;
		}
		
		// 최초구동 체크해제
		isFirstRun = false;
	}
	
	/**
	 * Both calls block on the handler, and the received response is kept for requestAuthority();
	 * any failure surfaces as an IBException to connectMMG.
	 */
	protected boolean requestPublicKey() throws IBException {
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");
		
		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");
		
		return true;
	}
	
	/**
	 * Builds the string authId_randomValue_serverTime (e.g. id "ab", random 12, time 34 gives
	 * "ab_12_34"), then has the cipher wrapper create a session key, an encrypted copy of it and a
	 * signed form of the string. The key is installed on netHandler before sendAuth(), so the auth
	 * response is read with it.
	 */
	private boolean requestAuthority() throws IBException {
		// Using variable
		byte[] aoPubKey;
		int randomValue;
		int serverTime;
		
		aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		randomValue = pPublicKeyRes.getRandomValue();
		serverTime = pPublicKeyRes.getServerTime();
		
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));
		
		String strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);
		
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, Controller.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		sk = cipherWrapper.getSK();
		
		// 인증서버와 통신을 위해 SK를 설정
		netHandler.setCryptoInfo(sk, Controller.auCryptoMethod);
		
		logger.debug("plain sk[{}]", sk.length);
		
		byte[] encSK = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();
		
		pAuthClientReq = new IBPduAuthClientReq(sk);
		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		pAuthClientReq.setCryptoMethod((short)Controller.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short)Controller.auCryptoKeySize);
		pAuthClientReq.setSessionType(sessionType);
		pAuthClientReq.setPduVersion("1.48");
		pAuthClientReq.setItaVersion("Version 1.1.4");
		pAuthClientReq.setSessionCharset(cfGwCharset);
		netHandler.setPAuthClientReq(pAuthClientReq);
		
		netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");

		netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");
		
		return true;
	}
	
	/**
	 * Only code 1000 returns; every other code throws SysException, which connectMMG's catch
	 * counts as a failed attempt and retries after cfRetryInterval.
	 */
	private boolean checkResult() throws IBException {
		boolean ret = false;
		
		pAuthClientRes = netHandler.getPAuthClientRes();
		
		int iResCode = pAuthClientRes.getAuthClientRes();
		
		switch(iResCode) {
		case 1000 : {
			logger.info("immg server[{}][{}] connection is established, code: {}", new Object[]{rsIP, rsPort, iResCode});			
			ret = true;
			break;
		}
		case 1001 : {
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[no id], code: " + iResCode);
			
		}
		case 1002 : {
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[auth fail], code: " + iResCode);
		}
		case 1003 : {
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[server fail], code: " + iResCode);
			
		}
		default : {
			throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[etc fail], code: " + iResCode);
		}
		}
		
		return ret;
	}
	
	/**
	 * Tries up to cfMmgpMaxRetryCnt attempts, each running the three handshake steps in order. A
	 * failed attempt closes the handler and waits cfRetryInterval. Success resets the counter to
	 * 0. If every attempt fails, ITA.isShutdown is set so the whole program stops.
	 */
	public boolean connectMMG() {
		boolean ret = false;
		
		while(rsCurRetryCount < cfMmgpMaxRetryCnt) {
			logger.info("immg server connect try count current[{}], max[{}]",
					rsCurRetryCount + 1 , 
					cfMmgpMaxRetryCnt);
			
			try {
				// Shut Down 시 EXIT
				if(ITA.isShutdown) {
					shutdown();
					return false;
				}
				
				// The socket connect is skipped when a previous attempt already connected, so a
				// retry only repeats the handshake steps.
				if(!isConnectedMMG) isConnectedMMG = netHandler.connect(30000);
				logger.debug("immg server connect success.");
				
				/*
				 * step 1.
				 */ 
				requestPublicKey();
				
				/*
				 * step 2.
				 */ 
				requestAuthority();
				
				/*
				 * step 3.
				 */ 
				if((ret = checkResult())) {
					rsCurRetryCount = 0;
					break;
				}
				
				rsCurRetryCount ++;
				
			} catch (NetException ne) {
				rsCurRetryCount ++;
				ret = false;
				logger.error("NetException occurred when processing connect IB G/W", ne.getRootCause());
				
				ThreadUtil.sleep(cfRetryInterval);
			} catch (PduException pe) {
				rsCurRetryCount ++;
				ret = false;
				logger.error("PduException occurred when processing connect IB G/W", pe.getRootCause());
				
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException se) {
				rsCurRetryCount ++;
				ret = false;
				logger.error("SysException occurred when processing connect IB G/W", se.getRootCause());
				
				ThreadUtil.sleep(cfRetryInterval);
			} catch (IBException ie) {
				rsCurRetryCount ++;
				ret = false;
				logger.error("IBException occurred when processing connect IB G/W", ie.getRootCause());
				
				ThreadUtil.sleep(cfRetryInterval);
			} finally {
				// 접속에 실패하면 연결을 해제한다. 
				if(!ret) {
					isConnectedMMG = false;
					netHandler.close();
				}
			}
		}
		
		// 반복적으로 접속에 실패하면 프로그램을 종료한다.
		if(!ret) {
			logger.error("connect to the immg server fails, The Ita will be terminated immediately.");
			ITA.isShutdown = true; // 프로그램을 종료한다.
		}
		
		return ret;
	}
	
	
	public void shutdown() {

		if(netHandler != null) {
			netHandler.close();
		}
		
		logger.info("showdown is ok.");
	}
		
	/**
	 * The outer loop reconnects whenever isConnectedMMG turns false, and a failed connect ends the
	 * thread. The inner loop sends while connected and sleeps cfQuePollInterval after any pass
	 * that sent nothing.
	 */
	public void run() {
		int iCnt = 0;

		// Running Code 
		boolean isFirstRun = true;
		
		logger.debug("running normally...");
		
		// Working
		while(!this.isInterrupted()) {
			
			// HeartBeat Check용
			refreshLastWorkTime();
			
			// 1. Shut Down 시 EXIT
			if(ITA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
			
			// 2. MMG서버 간 Connect
			if(!isConnectedMMG) { // MMG서버와 접속을 시도한다.
				if(!connectMMG()) {
					logger.info("disconnected NET...");
					break;
				}
			}

			// 3. Ping의 간격 조절을 위해
			lastPing = System.currentTimeMillis();

			// 4. Processing
			while(isConnectedMMG) {
				
				// HeartBeat Check용
				refreshLastWorkTime();
				
				// 1. Shut Down 시 EXIT
				if(ITA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}
				
				// iCnt stays 0 outside working time, so those passes count as idle and may ping
				// and sleep.
				iCnt = 0;
				
				// Restrict check
				checkSendRestrict();
				
				// 2. 최초 1회 실행
				if(isFirstRun) {
					doFirstRun();
					isFirstRun = false;
				}
								
				// 3. ITA에 요청정보를 발송한다.
				if(isWorkingTime) {
					iCnt = doProcess();
				}
				
				// ping(network 살아있는지 체크) : 마지막 ping에서 부터 cfPingInterval 이상 지났을 경우만 ping 수행.
				// 송신할 패킷이 없을 경우에만 PING을 처리한다.
				if(iCnt == 0 && !sendPing()) {
					// Ping 처리 실패시, Disconnect 한다.
					isConnectedMMG = false;
					netHandler.close();
				}
				
				// 4. 송신이 없는 경우 Thread를 잠시 Sleep시킴
				// 세션은 접속된 상태에서 메시지가 발생하기를 기다린다. (Session Type의 특성)
				if(iCnt <= 0) {
					// Leaving the inner loop when ITA.doWork is false returns to the outer loop,
					// which checks shutdown and the connection again.
					ThreadUtil.sleep(cfQuePollInterval);
					
					// doWork가 꺼지면 처리 루프를 빠져나간다.
					if(!ITA.doWork)
						break;
				}
			}
		}
	}
	
	
	/**
	 * Hook for subclasses, called once per run() before the first send pass.
	 */
	protected void doFirstRun() {
		// do nothing
	}
	
	/**
	 * Returns the number of acknowledged messages; it is 0 when ITA or its queues are disabled,
	 * which makes the pass idle.
	 */
	protected int doProcess() {
		int iCnt = 0; // processed count

		// ITA 요청 발송
		if(useIta && cfUseItaQue)
			iCnt += sendIta(); 

		return iCnt;
	}
	
	/**
	 * Returns true without network traffic until the interval has passed; e.g. with cfPingInterval
	 * 30000 and 10000 elapsed since lastPing, no ping is sent. A failed ping or a NetException
	 * returns false, and run() then disconnects.
	 */
	private boolean sendPing() {
		boolean ret = false;
		
		try {
			currPing = System.currentTimeMillis();
			
			if((currPing - lastPing) >= cfPingInterval) { 
				ret = netHandler.ping(); // 성공한다면 true
				
				if(ret) {
					logger.debug("immg ping alived...");
				}
				
				lastPing = System.currentTimeMillis();
				
			} else {
				ret = true;
			}
			
		} catch(NetException ne) {
			ret = false;
			logger.error("NetException occurred when processing ping", ne.getRootCause());
		} 
		
		return ret;
	}
	
	
	/**
	 * Drains priorities in the order real, fast, slow, where each pass takes at most one message
	 * per DB. Real time either repeats until a pass acknowledges nothing (when cfItaVeryFastCnt
	 * equals the realtime constant) or runs up to cfItaVeryFastCnt passes. The fast and slow loops
	 * use <=, so a count of 2 allows passes 0, 1 and 2, three in all. A pass whose messages were
	 * requeued also counts 0 and ends that priority early.
	 */
	public int sendIta() {
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;
		int i = 0;

		// ITA Veryfast 순서
		if(cfUseItaVeryFast) {
			if(cfItaVeryFastCnt == ConfigConst.PRIORITY_CNT_REALTIME) {
				while(true) {
					prcVFCnt = sendItaByPriority(ItaConst.PRIORITY_REAL);
					totalPrcCnt += prcVFCnt;
					
					if(prcVFCnt == 0) break; // Que Empty
					else i++;
				}
			} else {
				for(i = 0 ; i < cfItaVeryFastCnt ; i++) {
					prcVFCnt = sendItaByPriority(ItaConst.PRIORITY_REAL);
					totalPrcCnt += prcVFCnt;
					
					if(prcVFCnt == 0) break;
				}
			}
		}
		
		// ITA Fast 순서
		if(cfUseItaFast) {
			for(i = 0; i <= cfItaFastCnt; i++) {
				prcFCnt = sendItaByPriority(ItaConst.PRIORITY_FAST);	
				totalPrcCnt += prcFCnt;
				
				if(prcFCnt == 0) {
					break;
				}
			}
		}
		
		for(i = 0; i <= cfItaNormalCnt; i++) {
			prcNCnt = sendItaByPriority(ItaConst.PRIORITY_SLOW);
			totalPrcCnt += prcNCnt;
			
			if(prcNCnt == 0) {
				break;
			}
		}
		
		return totalPrcCnt;
	}
	
	private int sendItaByPriority(int priority) {
		int iCnt = 0;
		boolean ret = false;
		byte[] sendBuf = null;


		IBFlexNIOQue sendQue = null; 
		
		// Each call takes at most one message from each DB's queue for the given priority, and
		// stops once the link is closed. The return value is how many of those were acknowledged
		// as handled.
		for(int i = 0; i < cfDbCount && isConnectedMMG; i++) {
			
			// Unknown priorities fall back to the slow queue of the same DB.
			switch(priority) {
				case ItaConst.PRIORITY_SLOW : {
					sendQue = itaSlowQueList.get(i);
					break;
				}
				case ItaConst.PRIORITY_FAST : {
					sendQue = itaFastQueList.get(i);
					break;
				}
				case ItaConst.PRIORITY_REAL : {
					sendQue = itaRealQueList.get(i);
					break;
				}
				default: {
					sendQue = itaSlowQueList.get(i);
					break;
				}
			}
			
			try {
				sendBuf = sendQue.getFromHead(0);
				if(sendBuf != null) {
					ret = sendPacket(sendBuf, sendQue);
					if(ret) iCnt++;
					
					// A sent message counts as traffic, so the ping timer restarts even when the
					// send was not acknowledged.
					lastPing = System.currentTimeMillis();
				}
			} catch (Exception e) { // getFromHead
				logger.error("Exception occurred when deque from queue." , e);
				try {
					// A dequeue error records a FaultDelayed with the priority and queue name on
					// faultQue, then waits cfRetryInterval before moving to the next DB.
					FaultDelayed fd = new FaultDelayed(10002, priority, sendQue.getQueName());
					this.faultQue.add(fd);
					
					ThreadUtil.sleep(cfRetryInterval);
				} catch (Exception ee) {
					logger.error("SysException occurred when get queue instance", ee);
				}
			} finally {
				sendBuf = null;
			}
		}
		
		return iCnt;
	}
	
	
	/**
	 * Returns true when the message is finished (code 1000, or handed to fail processing) and
	 * false when it was put back on the queue. A send or receive failure also closes the
	 * connection; any other exception requeues the message and leaves the connection open.
	 */
	private boolean sendPacket(byte[] data, IBFlexNIOQue itaQue) {
		boolean ret = false;
		int iResCode = 0;
		
		// logging을 위한 변수
		String strRsId = null;
		String strClientMsgKey = null;
		long startTime = 0;
		long endTime = 0;
		
		try {
			startTime = System.currentTimeMillis();
			
			ret = netHandler.send(data);
			
			// A failed send drops the connection and puts the message taken from the queue back.
			if(!ret) {
				logger.error("ita queue packet send fail.");
				isConnectedMMG = false;
				netHandler.close();
				requeItaToMaxRetryCount(data, itaQue);
				return false;
			} else {
				logger.debug("ita packet send success.");
			}


			// 송신 후 수신
			netHandler.receive();
			endTime = System.currentTimeMillis();
			
			logger.debug("ita packet receive success.");
			
			// Receive PDU 
			int pduType = netHandler.getPduType();

			switch(pduType) {

				case 16908294 : {
					pItaRes = netHandler.getPItaRes();
					
					iResCode = pItaRes.getItaResCode();
					
					// For Logging
					strRsId = pItaRes.getRsId();
					strClientMsgKey = pItaRes.getClientMsgKey();
					break;
				}
				case 16908296 : {
					pItaFileRes = netHandler.getPItaFileRes();
					
					iResCode = pItaFileRes.getItaResCode();
					
					// For Logging
					strRsId = pItaFileRes.getRsId();
					strClientMsgKey = pItaFileRes.getClientMsgKey();
					break;
				}
			}

			// TALK LOG
			long queSize = itaQue.getSize(); 
			
			logger.info("TALK SEND: {}/{}/{}/QS={}/{}ms/{}byte", new Object[] { strClientMsgKey,
					iResCode,
					strRsId,
					queSize,
					(endTime-startTime),
					data.length});
			
			// 메세지를 정상적으로 발송 후 콜백 호출
			try {
				// Callback errors are caught here so the response code below is still handled.
				if (this.callbackManager.getUseItaCallback()) {
					itaCallback.doAfterSend(strClientMsgKey, Integer.toString(iResCode));
				}
			} catch (Exception be) {
				logger.error("Exception occurred when processing ITA callback doAfterSend() {}/Key={}" , be, strClientMsgKey);
			}
			
			switch(iResCode) {
				case 1000 :
					// Success
					ret = true;			
					break;
				// With cfExceedFail the message goes to fail processing and counts as done.
				// Otherwise it is put back at the tail and the thread pauses 30000 before
				// continuing.
				case 1005 :
					// Flow Control										
					if(cfExceedFail) {
						// Fail Que로 적재한다.
						this.processFail(data, pduType, Integer.toString(iResCode), strRsId);
						ret = true;
					} else {
						itaQue.putToTail(data, data.length);
						ThreadUtil.sleep(30000L);
						ret =  false;
					}														
					break;
				// The message is put back at the tail and the thread pauses 30000, but the
				// connection is kept open.
				case 1001 :
					// Connection Fail
					itaQue.putToTail(data, data.length);
					ThreadUtil.sleep(30000L);
					ret = false;
					break;
				default: 
					// Fail Que로 적재한다.
					this.processFail(data, pduType, Integer.toString(iResCode), strRsId);
					ret = true;
					break;
			}
			
		} catch (NetException ne) {
			// The link is dropped so run() reconnects, and the message is put back at the tail
			// with up to IBConst.MAX_RETRY attempts.
			isConnectedMMG = false;
			netHandler.close();
			
			if (!ITA.isShutdown){
				logger.error("NetException occurred when sending ita packet.{}/Key={}", ne.getRootCause(), strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}", new Object[]{"send_ita", data.length, ByteUtil.byteToHex(data)});
			}
			
			if(data != null) {
				int retry = 0;

				do {
					try {
						retry++;
						itaQue.putToTail(data, data.length);
						break;
					} catch (SysException se) {
						if(retry >= IBConst.MAX_RETRY) {
							logger.error("Can't enque message while itaQue.{}/Key={}", se.getRootCause(), strClientMsgKey);
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(IBConst.RETRY_SLEEP);
						}
					} catch(Exception e) { }
				} while(retry < IBConst.MAX_RETRY);
			}
			ret = false;
		} catch (Exception e) {
			// Same requeue as for NetException, but isConnectedMMG is left unchanged here.
			if (!ITA.isShutdown){
				logger.error("Exception occurred when sending ita packet.{}/Key={}", e, strClientMsgKey);
				logger.error("queue put again {}, fail buffer[{}]: {}", new Object[]{"send_ita", data.length, ByteUtil.byteToHex(data)});
			}
			
			if(data != null) {
				int retry = 0;
				
				do {
					try {
						retry++;
						itaQue.putToTail(data, data.length);
						break;
					} catch (SysException se) {
						if(retry >= IBConst.MAX_RETRY) {
							logger.error("Can't enque message while itaQue.{}/Key={}", se.getRootCause(), strClientMsgKey);
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(IBConst.RETRY_SLEEP);
						}
					} catch(Exception ee) { }
				} while (retry < IBConst.MAX_RETRY);
			}
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Stops after the first successful put. A SysException waits RETRY_SLEEP and tries again,
	 * logging an error on the last attempt. Other exceptions are ignored and retried without a
	 * wait, for at most IBConst.MAX_RETRY attempts in all.
	 */
	private void requeItaToMaxRetryCount(byte[] data, IBFlexNIOQue itaQue) {
		
		int retry = 0;
		
		do {
			try {
				retry++;
				itaQue.putToTail(data, data.length);
				
				break;
			} catch (SysException se) {
				if(retry >= IBConst.MAX_RETRY) {
					logger.error("Can't enque message while itaQue. {}", se.getRootCause());
				} else {
					logger.warn("message enque failed.");
					ThreadUtil.sleepWithInterrupt(IBConst.RETRY_SLEEP);
				}
			} catch(Exception e) {
				// ignore
			}
		} while(retry < IBConst.MAX_RETRY);
	}
	
	
	/**
	 * Only the 16908294 type is rebuilt and passed to FailProcessor: ints read at offsets 1 and 5
	 * form the header and the body starts at offset 9, so a 100-byte buffer gives a 91-byte body.
	 * A decode error is logged and the request is still passed on. The 16908296 type throws a
	 * PduException that the catch below logs. The method returns true in every case that does not
	 * throw.
	 */
	private boolean processFail(byte[] data, int pduType, String resCode, String strRsId) throws IBException {
		try {
			if(pduType == 16908294) {
				pItaReq = new IBPduItaReq();
				pItaReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
				// header 이후의 body 부분
				pItaReq.setBodyBuf(data, 9, (data.length - 9));
				
				try { pItaReq.decodePacket(); }
				catch (Exception e) { 
					logger.error("Exception occurred during pItaReq decodePacket : {}/Key={}", e, pItaReq.getClientMsgKey()); 
				}
				
				failProcessor.processFail(pItaReq, resCode, strRsId);
			} else if(pduType == 16908296) {
				throw new PduException("Invalid PDU Type: " + pduType);
			}
		} catch (PduException pe) {
			logger.error("PduException occurred when processing Failure. {}/Key={}", pe.getRootCause(),
					pduType == 16908296 ? pItaFileRes.getClientMsgKey() : pItaReq.getClientMsgKey());
		}
		return true;
	}
	
	@SuppressWarnings("unused")
	private int getItaQueListSizeByAsync() {
		int sum = 0;
		
		for(int i = 0; i < itaSlowQueList.size(); i++) {
			sum += itaSlowQueList.get(i).getSizeByAsync();
		} 
		
		return sum;
	}
}
