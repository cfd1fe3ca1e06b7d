package ib.frame.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import ib.frame.exception.NetException;
import ib.frame.util.ThreadUtil;

/**
 * channel 읽기
 */
public class NIOTcpUtil
{
	/**
	 * 버퍼의 position부터 len byte를 채운다. 채널이 끝나면 NetException.
	 */
	public static void readPacket(ReadableByteChannel ch, ByteBuffer buf, int len) throws NetException
	{
		readPacket(ch, buf, len, 0);
	}

	/**
	 * timeout(ms, 0 = 없음) 안에 len byte를 채우지 못하면 NetException(ETimedOut).
	 * non-blocking 채널이 0을 돌려주면 잠시 쉬고 다시 읽는다.
	 */
	public static void readPacket(ReadableByteChannel ch, ByteBuffer buf, int len, long timeout) throws NetException
	{
		long deadline = System.currentTimeMillis() + timeout;
		// The limit is set to position + len so a read never takes more than the asked bytes. The
		// buffer must have room for them.
		int oldLimit = buf.limit();
		buf.limit(buf.position() + len);
		int read = 0;
		try
		{
			while(read < len)
			{
				int n = ch.read(buf);
				if(n < 0)
				{
					throw new NetException("connection closed after " + read + "/" + len + " bytes");
				}
				read += n;
				if(n == 0)
				{
					// The timeout is checked only after an empty read and counts from the call's
					// start. A blocking channel never returns 0, so it is bounded only by the
					// channel.
					if(timeout > 0 && System.currentTimeMillis() >= deadline)
					{
						throw new NetException("ETimedOut: " + read + "/" + len + " bytes in " + timeout + " ms");
					}
					ThreadUtil.sleep(10);
				}
			}
		}
		catch (IOException e)
		{
			throw new NetException("read failed after " + read + "/" + len + " bytes", e);
		}
		finally
		{
			// Restores the caller's limit, but never below the bytes just filled.
			buf.limit(Math.max(oldLimit, buf.position()));
		}
	}
}
