package ib.frame.collection;

import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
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
 * All state lives in the file: every operation reads the header under a lock shared by all
 * instances of this JVM on that file, so several instances on one file see the same queue, and
 * what one process leaves in a closed queue is read by the next. One process uses a file at a time.
 * A 0-byte file opens as empty. A put is synced to disk before it returns.
 *
 * When a take leaves the queue empty the file is cut back to the header; when the space already
 * taken is at least COMPACT_MIN and at least the size of the records left, those records are
 * copied to the front, so the file stays within about twice its content.
 *
 * I/O goes through RandomAccessFile rather than a FileChannel: worker threads are interrupted
 * on shutdown and restart, and an interrupt during FileChannel I/O would close the channel for
 * every thread sharing the queue.
 * </pre>
 */
public class IBFlexNIOQue
{
	static final Logger logger = LoggerFactory.getLogger(IBFlexNIOQue.class);

	/** Largest file a put may make: about 1.8 GiB, the limit the Collector checks. */
	public static final long MAX_FILE_SIZE = 1932735283L;

	/**
	 * The header is 8 + 8 + 4 bytes for head, tail and count. An empty queue has head == tail ==
	 * 20.
	 */
	static final int HEADER_SIZE = 20;
	/**
	 * At least 1 MiB must already have been taken before compact runs, so small queues are not
	 * rewritten on every take.
	 */
	static final long COMPACT_MIN = 1024 * 1024;

	/** One lock object per file path, shared by all instances of this JVM on that file. */
	private static final ConcurrentHashMap<String, Object> pathLocks = new ConcurrentHashMap<String, Object>();

	private final String path;
	private final String queName;
	private final Object lock;
	private RandomAccessFile raf = null;
	private volatile boolean closed = false;

	public IBFlexNIOQue(String path) throws SysException
	{
		this.path = path;
		File file = new File(path);
		String name = file.getName();
		// For example, "orders.que" gives the name "orders", while other names are kept whole.
		this.queName = name.endsWith(".que") ? name.substring(0, name.length() - 4) : name;

		try
		{
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists())
			{
				// The result of mkdirs is not checked. If the folder can't be made, opening the
				// RandomAccessFile below throws.
				dir.mkdirs();
			}
			// The canonical path is used so that different spellings of one file share one lock.
			String key = file.getCanonicalPath();
			// putIfAbsent followed by get makes two threads that open the same file at once end up
			// with the same lock object.
			pathLocks.putIfAbsent(key, new Object());
			this.lock = pathLocks.get(key);

			synchronized (lock)
			{
				raf = new RandomAccessFile(file, "rw");
				long size = raf.length();
				if (size == 0)
				{
					// A new file gets an empty header, which is synced before first use.
					writeHeader(HEADER_SIZE, HEADER_SIZE, 0);
					raf.getFD().sync();
				}
				else
				{
					// The file is rejected if it is shorter than the header, if head lies inside
					// the header or past tail, if tail is past the end, or if count is negative.
					long[] h = (size < HEADER_SIZE) ? null : readHeader();
					if (h == null || h[0] < HEADER_SIZE || h[0] > h[1] || h[1] > size || h[2] < 0)
					{
						throw new SysException("not a queue file: " + path);
					}
					// Bytes past the tail are from a put that did not finish.
					if (size > h[1])
					{
						raf.setLength(h[1]);
					}
				}
			}
		}
		catch (SysException e)
		{
			// The file is released and the queue marked closed. The lock entry stays in the map
			// for later opens.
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
	 * Appends one record; on return it is on disk. A put that would make the file longer than
	 * MAX_FILE_SIZE fails with a SysException caused by MaxQueSizeExceededException.
	 */
	public void putToTail(byte[] data, int len) throws SysException
	{
		synchronized (lock)
		{
			checkOpen();
			try
			{
				long[] h = readHeader();
				// For example, with tail at 1000 and len 100 the file would reach 1104 bytes.
				if (h[1] + 4 + len > MAX_FILE_SIZE)
				{
					throw new SysException("queue " + queName + " is full",
							new MaxQueSizeExceededException("queue file would exceed " + MAX_FILE_SIZE + " bytes: " + path));
				}
				raf.seek(h[1]);
				raf.write(ByteBuffer.allocate(4 + len).putInt(len).put(data, 0, len).array());
				// The record is synced before the header moves tail. A crash in between leaves
				// bytes past the tail, and the next open cuts them off.
				raf.getFD().sync();
				writeHeader(h[0], h[1] + 4 + len, (int) h[2] + 1);
				raf.getFD().sync();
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
				long[] h = readHeader();
				long head = h[0];
				long tail = h[1];
				int count = (int) h[2];
				if (count == 0)
				{
					return null;
				}

				byte[] lenBuf = new byte[4];
				raf.seek(head);
				raf.readFully(lenBuf);
				int len = ByteBuffer.wrap(lenBuf).getInt();
				// A length that does not fit between head and tail means the file is corrupt. The
				// header is left unchanged.
				if (len < 0 || head + 4 + len > tail)
				{
					throw new SysException("broken record at " + head + " in " + path);
				}
				byte[] data = new byte[len];
				raf.readFully(data);

				head += 4 + len;
				count--;
				if (count == 0)
				{
					// The header is reset and synced before truncation, so it never points past
					// the end of the file.
					writeHeader(HEADER_SIZE, HEADER_SIZE, 0);
					raf.getFD().sync();
					raf.setLength(HEADER_SIZE);
				}
				else if (head - HEADER_SIZE >= COMPACT_MIN && head - HEADER_SIZE >= tail - head)
				{
					compact(head, tail, count);
				}
				else
				{
					writeHeader(head, tail, count);
					raf.getFD().sync();
				}
				return data;
			}
			catch (IOException e)
			{
				throw new SysException("can't get from queue " + path, e);
			}
		}
	}

	/**
	 * Moves the records between head and tail to the front of the file. The header is switched
	 * only after the copy is on disk, and the copy never overlaps the records it reads from (it is
	 * only called when the space before head is at least the size of the records).
	 */
	private void compact(long head, long tail, int count) throws IOException
	{
		long live = tail - head;
		// Records are copied in chunks of at most 1 MiB.
		byte[] buf = new byte[(int) Math.min(live, 1024 * 1024)];
		long done = 0;
		while (done < live)
		{
			int n = (int) Math.min(buf.length, live - done);
			raf.seek(head + done);
			raf.readFully(buf, 0, n);
			raf.seek(HEADER_SIZE + done);
			raf.write(buf, 0, n);
			done += n;
		}
		raf.getFD().sync();
		writeHeader(HEADER_SIZE, HEADER_SIZE + live, count);
		raf.getFD().sync();
		// The file is truncated only after the header already points to the new tail.
		raf.setLength(HEADER_SIZE + live);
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
				return (int) readHeader()[2];
			}
			catch (IOException e)
			{
				logger.error("can't read size of queue " + path, e);
				return -1;
			}
		}
	}

	/**
	 * Same as getSize(): the count is one read of the header.
	 */
	public int getSizeByAsync()
	{
		return getSize();
	}

	/** Length of the queue file in bytes. */
	public long getFileLength()
	{
		// This reads the length from the file system without taking the lock.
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
		// closed is set first, so later calls fail even if closing the file throws.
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
		byte[] b = new byte[HEADER_SIZE];
		raf.seek(0);
		raf.readFully(b);
		ByteBuffer buf = ByteBuffer.wrap(b);
		// The header is big-endian, which is the ByteBuffer default, matching writeHeader.
		return new long[] { buf.getLong(), buf.getLong(), buf.getInt() };
	}

	private void writeHeader(long head, long tail, int count) throws IOException
	{
		raf.seek(0);
		raf.write(ByteBuffer.allocate(HEADER_SIZE).putLong(head).putLong(tail).putInt(count).array());
	}
}
