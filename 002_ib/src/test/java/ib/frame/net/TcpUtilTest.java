/*
 * Checks that the stream and channel readers return only after exactly len bytes and throw
 * NetException if the source ends first. A non-blocking channel that never gets data must fail
 * with an ETimedOut message.
 */
package ib.frame.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

import org.junit.jupiter.api.Test;

import ib.frame.exception.NetException;

class TcpUtilTest
{
	@Test
	void readsExactlyLenBytesOrFails() throws Exception
	{
		// a stream that hands out one byte per read
		InputStream in = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 })
		{
			@Override
			public synchronized int read(byte[] b, int off, int len)
			{
				// At most one byte per call forces readPacket to loop until it has the full
				// length.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertArrayEquals(new byte[] { 1, 2, 3 }, TcpUtil.readPacket(in, 3));
		// Only bytes 4 and 5 remain, so a 3-byte read hits end of stream.
		assertThrows(NetException.class, () -> TcpUtil.readPacket(in, 3));

		ByteBuffer buf = ByteBuffer.allocate(16);
		buf.put((byte) 9);
		NIOTcpUtil.readPacket(Channels.newChannel(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 })), buf, 3);
		// Bytes are added after the one already in the buffer: position 1 plus 3 read gives 4, and
		// the fourth source byte stays unread.
		assertEquals(4, buf.position());
		// The same buffer, now at position 4, cannot get 3 bytes from a 2-byte source.
		assertThrows(NetException.class, () -> NIOTcpUtil.readPacket(Channels.newChannel(new ByteArrayInputStream(new byte[2])), buf, 3));

		// nothing arrives on a non-blocking channel: ETimedOut
		Pipe pipe = Pipe.open();
		pipe.source().configureBlocking(false);
		// The fourth argument bounds the wait; nothing is ever written to the sink.
		NetException e = assertThrows(NetException.class, () -> NIOTcpUtil.readPacket(pipe.source(), ByteBuffer.allocate(8), 8, 100));
		assertTrue(e.getMessage().startsWith("ETimedOut"));
		pipe.sink().close();
		pipe.source().close();
	}
}
