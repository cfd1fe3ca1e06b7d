package ib.frame.util;

/**
 * 고정폭 ASCII 문자열 작성
 */
public class IBAsciiStringBuilder
{
	private final StringBuilder sb = new StringBuilder();

	public IBAsciiStringBuilder append(char c)
	{
		sb.append(c);
		return this;
	}

	/**
	 * 문자열을 그대로 붙인다. null은 붙이지 않는다.
	 */
	public IBAsciiStringBuilder append(String str)
	{
		if(str != null)
		{
			sb.append(str);
		}
		return this;
	}

	/**
	 * 숫자를 width 자리로 앞에 '0'을 채워 붙인다. 넘치면 뒤쪽 width 자리만.
	 */
	public IBAsciiStringBuilder append(int value, int width)
	{
		// Example: width 3 gives 7 → "007" and 12345 → "345".
		String str = StringUtil.fillChar(Integer.toString(value), width, 1, '0');
		sb.append(str.substring(str.length() - width));
		return this;
	}

	/**
	 * 문자열을 width 자리로 뒤에 ' '를 채우거나 잘라 붙인다.
	 */
	public IBAsciiStringBuilder append(String str, int width)
	{
		// A null str becomes all spaces. Example: "AB" with width 4 gives "AB  ".
		String s = StringUtil.fillChar(str, width, 0, ' ');
		sb.append(s.substring(0, width));
		return this;
	}

	@Override
	public String toString()
	{
		return sb.toString();
	}
}
