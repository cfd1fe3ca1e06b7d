/*
 * Holds block patterns for ITA and LMS callback numbers and message text, each mapped to a sendYn
 * value, in four static maps that the static is* lookups read. An instance fills them: by default
 * add* writes straight into the live maps, while after onUseNewBlock it writes into four staging
 * maps instead. changeBlock then points the static fields at those staging maps in one step, so a
 * full reload replaces the old set rather than merging with it.
 */
package ib.ita.block;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 스팸 차단 DB의 차단 정보를 보관하고 차단 여부를 확인하는 클래스
 */
public class IBBlockDB {
	
	private static final Logger logger = LoggerFactory.getLogger(IBBlockDB.class);
	
	private static HashMap<String, String> mapItaCbBlock = new HashMap<String, String>();
	private static HashMap<String, String> mapItaMsgBlock = new HashMap<String, String>();
	private static HashMap<String, String> mapLmsCbBlock = new HashMap<String, String>();
	private static HashMap<String, String> mapLmsMsgBlock = new HashMap<String, String>();
	
	/**
	 * Staging maps; after changeBlock they are the same objects as the live maps, so clearNewBlock
	 * must run before the next refill or new entries go straight into the live set.
	 */
	private HashMap<String, String> newMapItaCbBlock = new HashMap<String, String>();
	private HashMap<String, String> newMapItaMsgBlock = new HashMap<String, String>();
	private HashMap<String, String> newMapLmsCbBlock = new HashMap<String, String>();
	private HashMap<String, String> newMapLmsMsgBlock = new HashMap<String, String>();
	
	private boolean isUseNewBlock = false;
	
	/**
	 * 생성자
	 */
	public IBBlockDB(){
	}
	
	public void onUseNewBlock(){
		this.isUseNewBlock = true;
	}
	
	/**
	 * Swaps in fresh maps rather than clearing the old ones, so maps already promoted by
	 * changeBlock keep their entries.
	 */
	public void clearNewBlock(){
		newMapItaCbBlock = new HashMap<String, String>();
		newMapItaMsgBlock = new HashMap<String, String>();
		newMapLmsCbBlock = new HashMap<String, String>();
		newMapLmsMsgBlock = new HashMap<String, String>();
	}
	
	public void changeBlock(){
		mapItaCbBlock = newMapItaCbBlock;
		mapItaMsgBlock = newMapItaMsgBlock;
		mapLmsCbBlock = newMapLmsCbBlock;
		mapLmsMsgBlock = newMapLmsMsgBlock;
	}
	
	public void addItaCbBlock(String value, String sendYn){
		if(isUseNewBlock){
			newMapItaCbBlock.put(value, sendYn);
		}else{
			mapItaCbBlock.put(value, sendYn);
		}
	}
	
	public void addItaMsgBlock(String value, String sendYn){
		if(isUseNewBlock){
			newMapItaMsgBlock.put(value, sendYn);
		}else{
			mapItaMsgBlock.put(value, sendYn);
		}
	}

	public void addLmsCbBlock(String value, String sendYn){
		if(isUseNewBlock){
			newMapLmsCbBlock.put(value, sendYn);
		}else{
			mapLmsCbBlock.put(value, sendYn);
		}
	}

	public void addLmsMsgBlock(String value, String sendYn){
		if(isUseNewBlock){
			newMapLmsMsgBlock.put(value, sendYn);
		}else{
			mapLmsMsgBlock.put(value, sendYn);
		}
	}
	
	
	
	/**
	 * ITA 스팸 콜백번호 차단여부를 반환한다.
	 */
	public static String isItaCbBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		// Keys are regexes searched anywhere in source; the value of the first key that matches,
		// in HashMap iteration order, is returned, or null when none match or the map is empty.
		for(Iterator<String> it = mapItaCbBlock.keySet().iterator(); it.hasNext(); ){
			regex = it.next();

			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret =  matcher.find();
			} catch(Exception e) {
				// A key that fails to compile is logged and skipped; ret is still false here
				// because the loop stops at the first true.
				logger.warn("Exception occurred.", e);
			}
			
			if(ret){
				retValue = mapItaCbBlock.get(regex);
				break;
			}
		}
		return retValue;
	}

	/**
	 * ITA 스팸 메시지 차단여부를 반환한다.
	 */
	public static String isItaMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		for(Iterator<String> it = mapItaMsgBlock.keySet().iterator(); it.hasNext(); ){
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret =  matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.", e);
			}
			
			if(ret){
				retValue = mapItaMsgBlock.get(regex);
				break;
			}
		}
		return retValue;
	}
	
	/**
	 * LMS 스팸 콜백번호 차단여부를 반환한다.
	 */
	public static String isLmsCbBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		// Same lookup as isItaCbBlock, over the LMS callback map.
		for(Iterator<String> it = mapLmsCbBlock.keySet().iterator(); it.hasNext(); ){
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret =  matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.", e);
			}
			
			if(ret){
				retValue = mapLmsCbBlock.get(regex);
				break;
			}
		}
		return retValue;
	}

	/**
	 * LMS 스팸 메시지 차단여부를 반환한다.
	 */
	public static String isLmsMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		// Same search over the LMS message map; for example a key "대출" stored with "N" makes "신용대출
		// 안내" return "N".
		for(Iterator<String> it = mapLmsMsgBlock.keySet().iterator(); it.hasNext(); ){
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret =  matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.", e);
			}
			
			if(ret){
				retValue = mapLmsMsgBlock.get(regex);
				break;
			}
		}
		return retValue;
	}
}
