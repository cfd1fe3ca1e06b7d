package ib.frame.util;

/**
 * 설정값 변환 유틸
 */
public class ConvertUtil
{
	/**
	 * "1"이면 true
	 */
	public static boolean toBoolean(String value)
	{
		// Only "1" after trim is true; "true", "Y" and null are false.
		return value != null && "1".equals(value.trim());
	}
}
