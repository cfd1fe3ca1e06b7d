package ib.ita.block;

import ib.frame.conf.IBConfiguration;
import ib.frame.constant.ConfigConst;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DupMsgChecker {
	
	private IBConfiguration itaConf = null;
	
	private Map<String, MsgInfo> hashMap = null;
	
	// 서비스 구분
	private String	serviceType			= null;
	
	// 중복 발송 체크
	private boolean	cfDupCheck			= false;
	
	// 동일 메시지 체크 캐시 유지 시간
	private int		cfCacheInterval		= 0;
	
	/**
	 * 중복 발송확인을 할 것인지 여부를 반환한다.
	 */
	public boolean checkDo() {
		return cfDupCheck;
	}
	
	/**
	 * 생성자
	 */
	public DupMsgChecker(String serviceType) throws SysException {
		// One map per checker; the factory shares a single instance, so all callers see the same
		// recent-message history.
		hashMap = new HashMap<String, MsgInfo>();
		this.serviceType = serviceType;
		readITACF();
	}
	
	/**
	 * ITA 설정 파일로 부터 처리에 필요한 정보를 구한다.
	 */
	private void readITACF() throws SysException {
		String temp = null;
		
		try {
			itaConf = IBConfiguration.getInstance("ita.cf");

			// Only "ITA" reads settings; any other service type keeps dup checking off and a zero
			// cache interval.
			if(serviceType.equals("ITA")){
				temp = StringUtil.nvl(itaConf.get("dupcheck.ita", "0"));
				cfDupCheck = ConvertUtil.toBoolean(temp);
				
				// Setting is in seconds, stored in milliseconds: the default 60 gives 60000 ms.
				cfCacheInterval = itaConf.getInt("dupcheck.ita.cacheinteval", ConfigConst.DEFAULT_DUPCHECK_ITA_CACHEINTERVAL) * ConfigConst.SECONDS;
			}
			
		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}
	
	/**
	 * 일정시간이 지난 기록에 대하여 지운다.
	 */
	public synchronized boolean removeRecentMsg() {
		Map.Entry<String, MsgInfo> entry = null;
		long currTime = System.currentTimeMillis();
		
		if(!hashMap.isEmpty()){
			Iterator<Map.Entry<String, MsgInfo>> it = hashMap.entrySet().iterator();
			while(it.hasNext()){
				entry = it.next();
				// An entry older than the interval is dropped; with interval 0 every entry older
				// than the current millisecond goes.
				if(currTime - entry.getValue().getPrcTime() > cfCacheInterval){
					it.remove();
				}
			}
			// Always returns true, whether or not anything was removed.
			return true;
		}
		
		return true;
	}
	
	/**
	 * 컨텐츠와 번호로 키를 생성하여 Map에 key로 저장된 값이 있는지 확인한다.
	 */
	public synchronized boolean checkDupMsg(String recipientNum, String content) throws SysException {
		MsgInfo msgInfo = null;
		
		String key = createKey(recipientNum, content);
		
		if(!hashMap.isEmpty()){
			msgInfo = hashMap.get(key);
		}

		// 동일 수신 번호에 대한 중복 발송일 경우 예외 발생
		if(msgInfo != null && msgInfo.getRecipientNum().equals(recipientNum)){
			// A match is reported by throwing E915; the method returns false only when no
			// duplicate was found.
			throw new SysException("E915", "Recently sent a duplicate message");
		}
		
		return false;
	}
	
	/**
	 * 컨텐츠와 번호로 키를 생성하여 Map에 key로 저장한다.
	 */
	public synchronized void putRecentMsg(String recipientNum, String content) {
		// A null recipient is never stored, so it can never be reported as a duplicate.
		if(recipientNum == null) return;
		long currTime = System.currentTimeMillis();
		
		String key = createKey(recipientNum, content); 
		
		hashMap.put(key, new MsgInfo(recipientNum, content, currTime));
	}
	
	/**
	 * 컨텐츠와 번호로 키를 생성한다.
	 */
	private String createKey(String recipientNum, String content){
		// Example: recipient "0101" and content "hi" give "0101^hi", and that whole string is the
		// key, so two different messages never share one.
		String keyString = recipientNum + "^" + content;
		
		return keyString;
	}
	
	/**
	 * 중복확인 로직시 비교를 위하여 필요한 정보들
	 */
	public class MsgInfo {
		private String recipientNum = "";
		private long time = 0;
		
		public MsgInfo(String recipientNum, String content, long time){
			this.recipientNum = recipientNum;
			this.time = time;
		}
		
		public String getRecipientNum(){
			return this.recipientNum;
		}
		
		public long getPrcTime(){
			return this.time;
		}
	}

}
