/*
 * Reads an exact number of bytes from a blocking InputStream, looping because a single read may
 * return fewer bytes than asked.
 */
package ib.frame.net;

import java.io.IOException;
import java.io.InputStream;

import ib.frame.exception.NetException;

/**
 * blocking stream 읽기
 */
public class TcpUtil
{
	/**
	 * 정확히 len byte를 읽는다. 중간에 스트림이 끝나면 NetException.
	 */
	public static byte[] readPacket(InputStream in, int len) throws NetException
	{
		byte[] buf = new byte[len];
		int off = 0;
		try
		{
			while(off < len)
			{
				// Each read asks only for the bytes still missing, so the buffer fills from off
				// onward without overwriting. Example: with len 10 and a first read of 4, the next
				// read asks for 6 at offset 4.
				int n = in.read(buf, off, len - off);
				if(n < 0)
				{
					// A -1 from read means end of stream, so a partial packet is reported with the
					// count reached, such as "3/10".
					throw new NetException("connection closed after " + off + "/" + len + " bytes");
				}
				off += n;
			}
		}
		catch (IOException e)
		{
			throw new NetException("read failed after " + off + "/" + len + " bytes", e);
		}
		return buf;
	}
}
