/*
 * Loads a block list from a text file into two static maps and answers lookups against them.
 * generate reads lines of the form flag:value, putting values flagged ita into an exact-match map
 * and values flagged cb into a pattern map, each marked "b". isItaBlock and isCbBlock are static,
 * so they see whatever any instance has loaded, and the maps are only added to, never cleared.
 */
package ib.ita.block;

import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 스팸 차단시 스팸 차단파일의 읽고 차단 여부를 확인할 수 있는 클래스
 */
public class IBBlockAuth {
	
	private static final Logger logger = LoggerFactory.getLogger(IBBlockAuth.class);
	
	private String authBlockFileName;
	
	private byte[] authBlockContent;
	
	/**
	 * Shared by every instance, so a second generate call adds to the entries loaded from earlier
	 * files instead of replacing them.
	 */
	private static HashMap<String, String> mapItaBlock = new HashMap<String, String>();
	private static HashMap<String, String> mapCbBlock = new HashMap<String, String>();
	
	public IBBlockAuth() {
	}
	
	public IBBlockAuth(String fileName, byte[] content) {
		this.authBlockFileName = fileName;
		this.authBlockContent = content;
	}
	
	public void init(String fileName, byte[] content) {
		this.authBlockFileName = fileName;
		this.authBlockContent = content;
	}
	
	public void setAuthBlockFileName(String authBlockFileName) {
		this.authBlockFileName = authBlockFileName;
	}
	
	public String getAuthBlockFileName() {
		return this.authBlockFileName;
	}
	
	public void setAuthBlockContent(byte[] authBlockContent) {
		this.authBlockContent = authBlockContent;
	}
	
	public byte[] getAuthBlockContent() {
		return this.authBlockContent;
	}
	
	/**
	 * ITA 차단 여부를 반환한다.
	 */
	public static boolean isItaBlock(String source) {
		// Exact key match: with the line "ita:0101234" loaded, "0101234" returns true but
		// "01012345" does not.
		String output = mapItaBlock.get(source);
		
		if (output != null && output.equals("b")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 콜백번호가 스팸번호인지 확인한다.
	 * 
	 */
	public static boolean isCbBlock(String source) {
		String regex = null;
		boolean ret = false;
		
		// Each key is compiled as a regex and searched anywhere in source, so the key "^070"
		// blocks "0701234"; an empty map returns false.
		for(Iterator<String> it = mapCbBlock.keySet().iterator(); it.hasNext(); ){
			regex = it.next();
			
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(source);
			ret =  matcher.find();
			if(ret) break; 
		}
		
		return ret;
	}

	/**
	 * Auth 파일을 읽어서 차단 데이터 구조체를 생성한다.
	 */
	public void generate() {
		FileInputStream fis = null;
		BufferedReader bReader = null;
		
		try {
			fis = new FileInputStream(authBlockFileName);
			bReader = new BufferedReader(new InputStreamReader(fis));
			
			String input = null;
			
			while ((input = bReader.readLine()) != null) {
				// Blank lines and lines starting with # after trimming are skipped, and lines that
				// do not split into exactly two parts or carry another flag add nothing.
				if (!input.trim().equals("") && !input.trim().startsWith("#")) {
					logger.trace("generate() input line: {}", input);
					String[] divInput = StringUtil.split(input, ":", true);
					if(divInput != null && divInput.length == 2){
						String svcFlag	= divInput[0];
						String value	= divInput[1];
						
						if (svcFlag.equalsIgnoreCase("ita")) {
							mapItaBlock.put(value, "b");
							logger.debug("generate() mapItaBlock: {}", value);
						} else if (svcFlag.equalsIgnoreCase("cb")) {
							mapCbBlock.put(value, "b");
							logger.debug("generate() mapCbBlock: {}", value);
						}
					}
				}
			}
			
		} catch (IOException e) {
			// Read errors are only logged, so lines read before the failure stay in the maps.
			logger.error("IOException auth block file generate fail.", e);
		} catch (IBException e) {
			logger.error("IBException auth block file generate fail.", e);
		} finally {
			try {
				if (fis != null) fis.close();
				if (bReader != null) bReader.close();
			} catch (IOException e) {
			}
		}
	}
}
