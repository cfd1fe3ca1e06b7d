package ib.ita.block;

import ib.frame.exception.SysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockFacade {
	static final Logger logger = LoggerFactory.getLogger(BlockFacade.class);
	
	private String serviceType = null;
	
	/**
	 * 생성자
	 */
	public BlockFacade() {
	}
	
	/**
	 * 서비스 구분값을 설정한다.
	 */
	public void setServiceType(String serviceType){
		this.serviceType = serviceType;
	}
	
	/**
	 * ITA서비스 스팸 차단 확인을 수행한다.
	 * 
	 * @param recipientNum
	 * @param callback
	 * @param content
	 * @param sendYn
	 * @throws SysException
	 */
	public void checkSpamIta(
			String recipientNum,
			String callback,
			String content,
			String sendYn
	) throws SysException {
		
		// 스팸 AUTH 테이블 차단 확인
		checkSpamAuthITA(recipientNum, callback);
		
		// Only service type "3" runs the DB callback, content and recipient checks; any other
		// value stops after the AUTH check. serviceType must be set first, as a null value throws
		// here.
		if(serviceType.equals("3")){
			// 스팸 DB 테이블 차단 확인
			checkSpamDBITA(recipientNum, callback, content);
			
			// 스팸 DB 테이블 동보 차단확인
			checkSpamDBRecipient(recipientNum, callback, sendYn);
		}
	}
	
	/**
	 * ITA 스팸 AUTH 검사
	 * 
	 * @param recipientNum
	 * @param callback
	 * @throws SysException
	 */
	private void checkSpamAuthITA(String recipientNum, String callback) throws SysException {
		// A recipient listed under "ita" in the auth file is always refused with E916, whatever
		// the other checks would say.
		if (IBBlockAuth.isItaBlock(recipientNum)) {
			throw new SysException("E916", "SPAM AUTH recipient: " + recipientNum);
		}
	}
	
	/**
	 * ITA 스팸 DB 동보 차단 검사
	 * 
	 * @param recipientNum
	 * @param callback
	 * @throws SysException
	 */
	private void checkSpamDBRecipient(
			String recipientNum,
			String callback,
			String sendYn
	) throws SysException {
		// A null sendYn means no DB match and passes; "Y" is logged and allowed; any other value
		// is refused with E917.
		if (sendYn != null) {
			if(!sendYn.equals("Y")){
				throw new SysException("E917", "SPAM DB recipient: " + recipientNum);
			}
			logger.info("SPAM DB recipient: {}", recipientNum);
		}
	}
	
	/**
	 * ITA 스팸 DB 차단 검사
	 * 
	 * @param recipientNum
	 * @param callback
	 * @throws SysException
	 */
	private void checkSpamDBITA(
			String recipientNum,
			String callback,
			String content
	) throws SysException {
		String sendYn = null;
		// Empty callback skips the lookup; a matching entry whose flag is "Y" is only logged, any
		// other flag is refused.
		if(!callback.equals("") && (sendYn = IBBlockDB.isItaCbBlock(callback)) != null){
			if(!sendYn.equals("Y")){
				throw new SysException("E917", "SPAM DB callback: " + callback);
			}
			logger.info("SPAM DB callback: {}", callback);
		}
		// The content check runs only after the callback check passed, so a refused callback
		// reports E917 for the callback, not the content.
		if(!content.equals("") && (sendYn = IBBlockDB.isItaMsgBlock(content)) != null){
			if(!sendYn.equals("Y")){
				throw new SysException("E917", "SPAM DB content: " + content);
			}
			logger.info("SPAM DB content: {}", content);
		}
	}
}
