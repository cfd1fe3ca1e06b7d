package ib.frame.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ib.frame.exception.IBException;

/**
 * 문자열 유틸
 */
public class StringUtil
{
	/**
	 * null이면 "", 아니면 앞뒤 공백을 뺀 값
	 */
	public static String nvl(String str)
	{
		return (str == null) ? "" : str.trim();
	}

	/**
	 * null이면 "", 아니면 그대로(공백 유지)
	 */
	public static String nvlNoTrim(String str)
	{
		return (str == null) ? "" : str;
	}

	/**
	 * 끝에 '\0'을 붙인다. null과 빈 문자열은 그대로 돌려주므로, 호출측의 length() < 1 검사로 빈 값을 걸러낸다.
	 */
	public static String addNull(String str)
	{
		return (str == null || str.isEmpty()) ? str : str + '\0';
	}

	/**
	 * len 길이가 되도록 ch로 채운다. mode 0: 오른쪽 채움, 그 외: 왼쪽 채움. len보다 길면 그대로.
	 */
	public static String fillChar(String str, int len, int mode, char ch)
	{
		StringBuilder sb = new StringBuilder(nvlNoTrim(str));
		// When str is already len or longer, it is returned unchanged. A null str becomes len
		// copies of ch.
		while(sb.length() < len)
		{
			if(mode == 0)
			{
				sb.append(ch);
			}
			else
			{
				sb.insert(0, ch);
			}
		}
		return sb.toString();
	}

	/**
	 * 기본 charset의 byte 길이(getBytes().length와 같다), null은 0
	 */
	public static int getByteLength(String str)
	{
		// The result depends on the platform default charset.
		return (str == null) ? 0 : str.getBytes().length;
	}

	/**
	 * 주어진 charset의 byte 길이(getBytes(cs).length와 같다), null은 0
	 */
	public static int getByteLength(String str, String charset)
	{
		return (str == null) ? 0 : str.getBytes(Charset.forName(charset)).length;
	}

	/**
	 * ISO-8859-1로 읽힌 문자열을 KSC5601(EUC-KR)로 다시 읽는다.
	 */
	public static String ascToksc(String str)
	{
		if(str == null)
		{
			return null;
		}
		// ISO-8859-1 turns each char up to U+00FF back into its original byte. Higher chars become
		// '?'.
		return new String(str.getBytes(StandardCharsets.ISO_8859_1), Charset.forName("EUC-KR"));
	}

	/**
	 * 전화번호에서 숫자만 남긴다. null은 null.
	 */
	public static String phoneFormat(String phone)
	{
		if(phone == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < phone.length(); i++)
		{
			char c = phone.charAt(i);
			// Keeps ASCII digits only. Example: "12-34 5" gives "12345".
			if(c >= '0' && c <= '9')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * delim(정규식 아님)으로 나눈다. trim이면 각 토큰을 trim. 비어있는 마지막 토큰은 버린다.
	 */
	public static String[] split(String str, String delim, boolean trim) throws IBException
	{
		if(str == null || delim == null || delim.length() == 0)
		{
			throw new IBException("split: invalid argument [" + str + "] [" + delim + "]");
		}
		List<String> list = new ArrayList<String>();
		int start = 0;
		int idx;
		while((idx = str.indexOf(delim, start)) >= 0)
		{
			list.add(str.substring(start, idx));
			start = idx + delim.length();
		}
		// Only an empty trailing token is dropped; inner and leading empties stay. Example:
		// "a,,b," gives ["a","","b"], and "" gives an empty array.
		if(start < str.length())
		{
			list.add(str.substring(start));
		}
		String[] res = new String[list.size()];
		for(int i = 0; i < res.length; i++)
		{
			// Trimming comes after the split, so "a, " gives ["a",""].
			res[i] = trim ? list.get(i).trim() : list.get(i);
		}
		return res;
	}

	/**
	 * 결과코드 목록 문자열을 delim으로 나눈다. null이나 빈 토큰은 빠진다.
	 */
	public static String[] resultCodeSplit(String str, String delim, boolean trim)
	{
		List<String> list = new ArrayList<String>();
		if(str != null)
		{
			int start = 0;
			while(start <= str.length())
			{
				int idx = str.indexOf(delim, start);
				String token = (idx < 0) ? str.substring(start) : str.substring(start, idx);
				if(trim)
				{
					token = token.trim();
				}
				// Unlike split, every empty token is dropped. Example: "a,,b," gives ["a","b"],
				// and null gives an empty array.
				if(token.length() > 0)
				{
					list.add(token);
				}
				if(idx < 0)
				{
					break;
				}
				start = idx + delim.length();
			}
		}
		return list.toArray(new String[list.size()]);
	}
}
