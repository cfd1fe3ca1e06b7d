package ib.frame.collection;

import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Persistent first-in first-out queue of byte records held in one file.
 *
 * File layout (big-endian):
 *   header  : long head, long tail, int count       (HEADER_SIZE bytes)
 *   records : int length, byte[length]              (from head up to tail)
 *
 * All state lives in the file: every operation reads the header under a lock, so several
 * instances (or processes) on one file see the same queue. A 0-byte file opens as empty.
 * A put is forced to disk before it returns. When a take leaves the queue empty the file is cut
 * back to the header; when the space already taken is at least as big as the records left (and
 * at least COMPACT_MIN bytes) the records left are copied to the front, which keeps the file at
 * most about twice its content.
 * </pre>
 */
public class IBFlexNIOQue
{
	static final Logger logger = LoggerFactory.getLogger(IBFlexNIOQue.class);

	/** Largest file a put may make: about 1.8 GiB, the limit the Collector checks. */
	public static final long MAX_FILE_SIZE = 1932735283L;

	static final int HEADER_SIZE = 20;
	static final long COMPACT_MIN = 1024 * 1024;

	/** One lock object per file path, shared by all instances of this JVM on that file. */
	private static final ConcurrentHashMap<String, Object> pathLocks = new ConcurrentHashMap<String, Object>();

	private final String path;
	private final String queName;
	private final Object lock;
	private RandomAccessFile raf = null;
	private FileChannel channel = null;
	private volatile boolean closed = false;

	public IBFlexNIOQue(String path) throws SysException
	{
		this.path = path;
		File file = new File(path);
		String name = file.getName();
		this.queName = name.endsWith(".que") ? name.substring(0, name.length() - 4) : name;

		try
		{
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists())
			{
				dir.mkdirs();
			}
			String key = file.getCanonicalPath();
			pathLocks.putIfAbsent(key, new Object());
			this.lock = pathLocks.get(key);

			raf = new RandomAccessFile(file, "rw");
			channel = raf.getChannel();

			synchronized (lock)
			{
				FileLock fl = channel.lock();
				try
				{
					long size = channel.size();
					if (size == 0)
					{
						writeHeader(HEADER_SIZE, HEADER_SIZE, 0);
						channel.force(true);
					}
					else
					{
						long[] h = readHeader();
						if (h[0] < HEADER_SIZE || h[0] > h[1] || h[1] > size || h[2] < 0)
						{
							throw new SysException("not a queue file: " + path);
						}
						// Bytes past the tail are from a put that did not finish.
						if (size > h[1])
						{
							channel.truncate(h[1]);
						}
					}
				}
				finally
				{
					fl.release();
				}
			}
		}
		catch (SysException e)
		{
			closeQuietly();
			throw e;
		}
		catch (IOException e)
		{
			closeQuietly();
			throw new SysException("can't open queue " + path, e);
		}
		logger.debug("queue opened: {} (records={})", path, getSize());
	}

	/**
	 * Appends one record; on return it is on disk. Past MAX_FILE_SIZE the put fails with a
	 * SysException caused by MaxQueSizeExceededException.
	 */
	public void putToTail(byte[] data, int len) throws SysException
	{
		synchronized (lock)
		{
			checkOpen();
			try
			{
				FileLock fl = channel.lock();
				try
				{
					long[] h = readHeader();
					if (h[1] + 4 + len > MAX_FILE_SIZE)
					{
						throw new SysException("queue " + queName + " is full",
								new MaxQueSizeExceededException("queue file would exceed " + MAX_FILE_SIZE + " bytes: " + path));
					}

					ByteBuffer buf = ByteBuffer.allocate(4 + len);
					buf.putInt(len);
					buf.put(data, 0, len);
					buf.flip();
					writeFully(buf, h[1]);
					channel.force(false);
					writeHeader(h[0], h[1] + 4 + len, (int) h[2] + 1);
					channel.force(false);
				}
				finally
				{
					fl.release();
				}
			}
			catch (IOException e)
			{
				throw new SysException("can't put to queue " + path, e);
			}
		}
	}

	/**
	 * Removes and returns the oldest record, or null when the queue is empty.
	 *
	 * @param timeout callers pass 0; the queue never waits, an empty queue returns null at once
	 */
	public byte[] getFromHead(int timeout) throws SysException
	{
		synchronized (lock)
		{
			checkOpen();
			try
			{
				FileLock fl = channel.lock();
				try
				{
					long[] h = readHeader();
					long head = h[0];
					long tail = h[1];
					int count = (int) h[2];
					if (count == 0)
					{
						return null;
					}

					ByteBuffer lenBuf = ByteBuffer.allocate(4);
					readFully(lenBuf, head);
					int len = lenBuf.getInt(0);
					if (len < 0 || head + 4 + len > tail)
					{
						throw new SysException("broken record at " + head + " in " + path);
					}
					ByteBuffer data = ByteBuffer.allocate(len);
					readFully(data, head + 4);

					head += 4 + len;
					count--;
					if (count == 0)
					{
						writeHeader(HEADER_SIZE, HEADER_SIZE, 0);
						channel.force(false);
						channel.truncate(HEADER_SIZE);
					}
					else if (head - HEADER_SIZE >= COMPACT_MIN && head - HEADER_SIZE >= tail - head)
					{
						compact(head, tail, count);
					}
					else
					{
						writeHeader(head, tail, count);
						channel.force(false);
					}
					return data.array();
				}
				finally
				{
					fl.release();
				}
			}
			catch (IOException e)
			{
				throw new SysException("can't get from queue " + path, e);
			}
		}
	}

	/**
	 * Moves the records between head and tail to the front of the file. The header is switched
	 * only after the copy is on disk, and the copy never overlaps the records it reads from
	 * (it is only called when the space before head is at least the size of the records).
	 */
	private void compact(long head, long tail, int count) throws IOException
	{
		long live = tail - head;
		ByteBuffer buf = ByteBuffer.allocate((int) Math.min(live, 1024 * 1024));
		long done = 0;
		while (done < live)
		{
			buf.clear();
			buf.limit((int) Math.min(buf.capacity(), live - done));
			readFully(buf, head + done);
			buf.flip();
			writeFully(buf, HEADER_SIZE + done);
			done += buf.limit();
		}
		channel.force(false);
		writeHeader(HEADER_SIZE, HEADER_SIZE + live, count);
		channel.force(false);
		channel.truncate(HEADER_SIZE + live);
	}

	/**
	 * Number of records in the queue, or -1 when it can't be read (the error is logged).
	 */
	public int getSize()
	{
		synchronized (lock)
		{
			if (closed)
			{
				logger.error("getSize on closed queue {}", path);
				return -1;
			}
			try
			{
				FileLock fl = channel.lock(0, HEADER_SIZE, true);
				try
				{
					return (int) readHeader()[2];
				}
				finally
				{
					fl.release();
				}
			}
			catch (IOException e)
			{
				logger.error("can't read size of queue " + path, e);
				return -1;
			}
		}
	}

	/**
	 * Number of records in the queue, read without waiting for the queue's locks (so a put or take
	 * under way may not be counted yet); -1 when it can't be read.
	 */
	public int getSizeByAsync()
	{
		try
		{
			ByteBuffer buf = ByteBuffer.allocate(4);
			readFully(buf, 16);
			return buf.getInt(0);
		}
		catch (Exception e)
		{
			logger.error("can't read size of queue " + path, e);
			return -1;
		}
	}

	/** Length of the queue file in bytes. */
	public long getFileLength()
	{
		return new File(path).length();
	}

	/** File name without ".que". */
	public String getQueName()
	{
		return queName;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void close()
	{
		synchronized (lock)
		{
			closeQuietly();
		}
	}

	private void closeQuietly()
	{
		closed = true;
		try
		{
			if (raf != null)
			{
				raf.close();
			}
		}
		catch (IOException e)
		{
			logger.error("can't close queue " + path, e);
		}
	}

	private void checkOpen() throws SysException
	{
		if (closed)
		{
			throw new SysException("queue is closed: " + path);
		}
	}

	/** head, tail, count */
	private long[] readHeader() throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
		readFully(buf, 0);
		return new long[] { buf.getLong(0), buf.getLong(8), buf.getInt(16) };
	}

	private void writeHeader(long head, long tail, int count) throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
		buf.putLong(head).putLong(tail).putInt(count);
		buf.flip();
		writeFully(buf, 0);
	}

	private void readFully(ByteBuffer buf, long pos) throws IOException
	{
		while (buf.hasRemaining())
		{
			int n = channel.read(buf, pos);
			if (n < 0)
			{
				throw new IOException("unexpected end of queue file " + path);
			}
			pos += n;
		}
	}

	private void writeFully(ByteBuffer buf, long pos) throws IOException
	{
		while (buf.hasRemaining())
		{
			pos += channel.write(buf, pos);
		}
	}
}
