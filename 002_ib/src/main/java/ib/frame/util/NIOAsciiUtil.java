package ib.frame.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import ib.frame.exception.PduException;

/**
 * ByteBuffer의 ASCII 숫자 읽기
 */
public class NIOAsciiUtil
{
	/**
	 * position에서 len byte의 ASCII 숫자를 읽고 position을 len만큼 옮긴다.
	 */
	public static int getInt(ByteBuffer buf, int len) throws PduException
	{
		byte[] b = new byte[len];
		// Fewer than len bytes left throws BufferUnderflowException. A bad number still moves the
		// position.
		buf.get(b);
		// trim allows space padding such as " 12". All spaces fail as "not a number".
		String str = new String(b, StandardCharsets.US_ASCII).trim();
		try
		{
			return Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			throw new PduException("not a number [" + str + "]", e);
		}
	}
}
