package ib.ita.worker;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.ItaDelayQueueFactory;
import ib.frame.constant.ConfigConst;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;
import ib.ita.callback.IBCallbackManager;
import ib.ita.callback.IBITACallback;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Network Thread
 */
public class IBNetThread extends IBThread {

	/**
	 * Defaults that stay in use unless setHostIp and setHostPort are called.
	 */
	protected String rsIP = "127.0.0.1";		//mmg ip
	protected int    rsPort = 3000;			//mmg port
	protected boolean isConnectedMMG = false;	//mmg에 connect가 되었는지 여부
	protected int    cfMmgpMaxRetryCnt=0; // MMGp접속 실패 시 재시작 횟수
	protected int    rsCurRetryCount=0; // MMGp접속 재시작 횟수
	protected int cfPingInterval=0;	// Ping 발생 주기
	protected int cfQuePollInterval=0;	// IBQue poll(timeout) 시간. millisec. 
	protected IBDelayQueue<FaultDelayed> faultQue = null;
	protected boolean isWorkingTime=false;// 작업 시간대 여부
	protected String  cfWorkingStartTime=null;	// 시작 시각
	protected String  cfWorkingEndTime=null;	// 종료 시각
	protected IBCallbackManager callbackManager=null;
	protected IBITACallback itaCallback=null;
	
	protected String cfAuthKeyFileName = "";
	protected byte[] cfAuthKeyBuffer = null;
	
	protected String cfUseHidePersonalInfo = "0";	//개인 정보 처리 방식 0 : Original , 1: Null, 2 : Mask
	
	public IBNetThread(){
	}
	public IBNetThread(ThreadGroup tg, String name) {
		super(tg, name);
	}
	protected void init() throws IBException {
		super.init();
		
		readITACF();//read configuration
		
		faultQue=ItaDelayQueueFactory.getInstance();
		
		// 콜백 관리자 참조를 얻는다.
		callbackManager=IBCallbackManager.getInstance();
		// ita 콜백에 대한 참조를 얻는다.
		itaCallback=callbackManager.getItaCallbackInstance();
	}
	/**
	 * Only checks that ipPort has exactly one ":"; it does not set rsIP or rsPort, and unlike
	 * init() it leaves faultQue and the callbacks null.
	 */
	protected void init(String ipPort) throws IBException {
		super.init();
		
		readITACF();//read configuration
		//ipPort parsing
		String[] divIpPort = StringUtil.split(ipPort, ":", true);
		if (divIpPort.length != 2) {
			throw new IBException("ip, port failure "+ipPort);
		}
	}
	public void setHostIp(String hostIp) { this.rsIP = hostIp; }
	public String getHostIp(){ return this.rsIP; }
	public void setHostPort(int hostPort) { this.rsPort = hostPort; }
	public int getHostPort(){ return this.rsPort; }
	public String getIpPort(){ return this.rsIP + ":" + this.rsPort; }
	/**
	 * configuraton file(ita.cf)을 읽어들인다.
	 *
	 *@throws IBException 
	 */
	private void readITACF() throws IBException {
		try {
			cfMmgpMaxRetryCnt=itaConf.getInt("retry.mmgp.maxcount",ConfigConst.DEFAULT_RETRY_MMGP_MAXCOUNT);
			// Seconds in config become milliseconds; the default 60 gives 60000.
			cfPingInterval=itaConf.getInt("ping.interval",ConfigConst.DEFAULT_PING_INTERVAL)*ConfigConst.SECONDS;
			//시작/종료 시간 읽어오기
			cfWorkingStartTime = itaConf.get("runtime.sender.start","00:00").trim(); 
			cfWorkingEndTime = itaConf.get("runtime.sender.end","24:00").trim();
			cfQuePollInterval = (int) (itaConf.getFloat("que.pollinginterval", ConfigConst.DEFAULT_QUE_POLLINGINTERVAL)*ConfigConst.SECONDS);
			
			// The key file name comes from cfAuthId, which must be set before init runs.
			cfAuthKeyFileName = "./cert/"+cfAuthId+"_pri.der";
			cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);
			
			//개인 정보 처리 방식 0 : Original , 1: Null, 2 : Mask
			switch(itaConf.getInt("log.use.personalinfo.hide")){
				case 0:		
					cfUseHidePersonalInfo = "0";
					break;
				case 1:		
					cfUseHidePersonalInfo = "1";
					break;
				case 2:		
					cfUseHidePersonalInfo = "2";
					break;				
			}	
			
		} catch (Exception e) {
			throw new IBException(e.getMessage(), e);
		}
	}
	
	protected String hidePersonalInfo(String personalInfo)
	{
		
		// The == checks work only because the switch assigns string literals; a mode read in some
		// other way would never match and nothing would be hidden.
		if (cfUseHidePersonalInfo == "1" || cfUseHidePersonalInfo == "2"){
			return "";
		}
		return personalInfo;
		
	}
	
	public String hidePersonalInfo_r(String personalInfo)
	{
		if (cfUseHidePersonalInfo == "2"){
	        if ( personalInfo == null || "".equals(personalInfo) ) return "";
	        // Group 3 is the middle block of digits; "010-1234-5678" becomes "010-****-5678".
	        String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$"; //전화번호 가운데 자리 찾기
	        Matcher matcher = Pattern.compile(regex).matcher(personalInfo);
	        if(matcher.find()){
	            String replaceTarget = matcher.group(3);
	            char[] c = new char[replaceTarget.length()];
	            Arrays.fill(c, '*');
	            // Only the matched middle block is starred, not the same digits elsewhere.
	            return personalInfo.substring(0, matcher.start(3)) + String.valueOf(c) + personalInfo.substring(matcher.end(3));
	        }
	        return personalInfo;
        }
        else if (cfUseHidePersonalInfo == "1"){
            return "";
        }
		return personalInfo;
	}
}
