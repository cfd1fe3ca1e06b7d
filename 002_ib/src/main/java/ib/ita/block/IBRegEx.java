/*
 * Keeps a list of compiled regex patterns and reports whether any of them occurs in an input; the
 * list is static, so every instance adds to and clears the same patterns.
 */
package ib.ita.block;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 등록된 정규식 패턴 중 입력 문자열과 일치하는 것이 있는지 확인하는 클래스
 */
public class IBRegEx {
	
	private static ArrayList<Pattern> data = new ArrayList<Pattern>();
	
	public IBRegEx() {
	}
	
	public boolean add(String regex) {
		Pattern pattern = Pattern.compile(regex);
		return data.add(pattern);
	}
	
	public void clear() {
		data.clear();
	}
	
	public boolean find(String input) {
		Iterator<Pattern> it = data.iterator();
		Pattern regex = null;
		boolean ret = false;
		
		while(it.hasNext()){
			regex = it.next();
			Matcher matcher = regex.matcher(input);
			// find searches anywhere in the input, so "신용관광대출" matches "신용.*대출".
			ret =  matcher.find();
			
			if(ret) break;
		}
		return ret;
	}
	
	public static void main(String[] args) {
		
		IBRegEx regEx = new IBRegEx();
		regEx.add("성인.*광고");
		regEx.add("신용.*대출");
		
		if(regEx.find("신용관광대출")){
			System.out.println("asdf");
		}
		
	}
}
