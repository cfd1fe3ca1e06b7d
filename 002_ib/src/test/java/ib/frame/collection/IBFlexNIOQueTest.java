/*
 * Drives the file-backed queue through real files in a temporary directory. The queue is tested
 * shared by two instances, by a child JVM started from main(), and by several threads. The tests
 * also cover reclaiming consumed space, the size limit, interrupted writers, and the factory
 * creating one instance per name when requests race. The tests interleave calls and check record
 * order, counts and file length after each step.
 */
package ib.frame.collection;

import static org.junit.jupiter.api.Assertions.*;

import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.exception.MaxQueSizeExceededException;
import ib.frame.exception.SysException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IBFlexNIOQueTest
{
	@TempDir
	Path tmp;

	/** Child JVM: puts args[1..] into queue args[0] and closes it. */
	public static void main(String[] args) throws Exception
	{
		// The child uses its own instance on the same path and closes it before exit, so the
		// parent can open the file afterwards and see both p0 and p1.
		IBFlexNIOQue q = new IBFlexNIOQue(args[0]);
		for (int i = 1; i < args.length; i++)
		{
			// The string length doubles as the byte count, which holds only for the one-byte
			// characters the test passes.
			q.putToTail(args[i].getBytes(), args[i].length());
		}
		q.close();
	}

	private static String take(IBFlexNIOQue q) throws SysException
	{
		// A null return is kept apart from an empty record, which comes back as "".
		byte[] b = q.getFromHead(0);
		return b == null ? null : new String(b);
	}

	@Test
	void orderAndSurvivalAcrossInstancesAndProcesses() throws Exception
	{
		String path = tmp.resolve("que/sub/recv_rslt0.que").toString();
		IBFlexNIOQue a = new IBFlexNIOQue(path);
		// The queue name is the file name without directories or the .que suffix, and the missing
		// que/sub folders are created on open.
		assertEquals("recv_rslt0", a.getQueName());
		assertNull(a.getFromHead(0));
		for (int i = 0; i < 6; i++)
		{
			a.putToTail(("r" + i).getBytes(), 2);
		}
		// An empty record is a real entry: it counts in the size and comes back later as "".
		a.putToTail(new byte[0], 0);
		assertEquals("r0", take(a));
		assertEquals("r1", take(a));

		// A second instance on the same file sees and changes the same queue.
		IBFlexNIOQue b = new IBFlexNIOQue(path);
		// Six named records and one empty one make 7, and two have been taken, leaving 5 for the
		// second instance.
		assertEquals(5, b.getSize());
		b.putToTail("x".getBytes(), 1);
		assertEquals("r2", take(a));
		// The put through b and the take through a cancel out, so the count stays 5 when read from
		// either instance.
		assertEquals(5, a.getSizeByAsync());
		a.close();
		b.close();
		assertTrue(a.isClosed());
		assertThrows(SysException.class, () -> a.putToTail("y".getBytes(), 1));
		assertThrows(SysException.class, () -> a.getFromHead(0));

		// After both are closed another process adds records; a new instance reads all in order.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), IBFlexNIOQueTest.class.getName(), path, "p0", "p1")
				.inheritIO().start();
		assertEquals(0, p.waitFor());

		IBFlexNIOQue c = new IBFlexNIOQue(path);
		// Four records remain from before, and the child added two more. The empty record still
		// sits between r5 and x.
		assertEquals(7, c.getSize());
		for (String want : new String[] { "r3", "r4", "r5", "", "x", "p0", "p1" })
		{
			assertEquals(want, take(c));
		}
		assertNull(c.getFromHead(0));
		assertEquals(0, c.getSize());
		// Once every record is taken, the file shrinks back to just its header.
		assertEquals(IBFlexNIOQue.HEADER_SIZE, c.getFileLength());
		c.close();

		// A 0-byte file (as RPTCopy makes with createNewFile) opens as an empty queue.
		File empty = tmp.resolve("empty.que").toFile();
		assertTrue(empty.createNewFile());
		IBFlexNIOQue e = new IBFlexNIOQue(empty.getPath());
		assertEquals(0, e.getSize());
		assertNull(e.getFromHead(0));
		e.close();
	}

	@Test
	void fileStaysBoundedWhileRecordsFlowThrough() throws Exception
	{
		IBFlexNIOQue q = new IBFlexNIOQue(tmp.resolve("flow.que").toString());
		// Each record is 64 KiB. Three are queued ahead, and then every put is matched by a take,
		// so at most four records are live at a time.
		int recLen = 64 * 1024;
		int put = 0;
		int got = 0;
		long maxLen = 0;
		for (; put < 3; put++)
		{
			q.putToTail(ByteBuffer.allocate(recLen).putInt(0, put).array(), recLen);
		}
		for (; put < 100; put++)
		{
			q.putToTail(ByteBuffer.allocate(recLen).putInt(0, put).array(), recLen);
			assertEquals(got++, ByteBuffer.wrap(q.getFromHead(0)).getInt());
			maxLen = Math.max(maxLen, q.getFileLength());
		}
		assertEquals(3, q.getSize());
		// 6.5 MB went through; the taken space is reclaimed once it reaches 1 MiB.
		assertTrue(maxLen <= IBFlexNIOQue.HEADER_SIZE + IBFlexNIOQue.COMPACT_MIN + 4L * (4 + recLen), "max " + maxLen);
		q.close();

		// got is 97 after the loop, so the reopened queue must still hold records 97, 98 and 99 in
		// order after reclaiming and close.
		IBFlexNIOQue r = new IBFlexNIOQue(tmp.resolve("flow.que").toString());
		while (got < 100)
		{
			assertEquals(got++, ByteBuffer.wrap(r.getFromHead(0)).getInt());
		}
		assertNull(r.getFromHead(0));
		r.close();
	}

	/**
	 * A real queue file at the limit, made without writing 1.8 GiB: the data region is extended with
	 * setLength (zero bytes read as empty records) and the header is set to match.
	 */
	@Test
	void putPastFileSizeLimitFails() throws Exception
	{
		String path = tmp.resolve("send_ita0.que").toString();
		IBFlexNIOQue q = new IBFlexNIOQue(path);
		q.putToTail("a".getBytes(), 1);
		q.close();

		long tail = IBFlexNIOQue.MAX_FILE_SIZE - 6;
		// first is where the "a" record ends: 4 length bytes and 1 data byte after the header.
		long first = IBFlexNIOQue.HEADER_SIZE + 5;
		try (RandomAccessFile raf = new RandomAccessFile(path, "rw"))
		{
			// Everything from first up to tail is zeros, which read as empty records of 4 bytes
			// each. The test writes the tail offset at byte 8 of the header and the record count
			// after it, counting "a" plus (tail - first) / 4 empty records.
			raf.setLength(tail);
			raf.seek(8);
			raf.writeLong(tail);
			raf.writeInt((int) (1 + (tail - first) / 4));
		}

		IBFlexNIOQue full = new IBFlexNIOQue(path);
		int size = full.getSize();
		// "zz" takes 4 length bytes and 2 data bytes, exactly the 6 bytes left below
		// MAX_FILE_SIZE.
		full.putToTail("zz".getBytes(), 2); // ends exactly at the limit
		assertEquals(IBFlexNIOQue.MAX_FILE_SIZE, full.getFileLength());
		// Even an empty record needs 4 more bytes, so the put fails, with the size exception as
		// the root cause. The count stays at size + 1.
		SysException ex = assertThrows(SysException.class, () -> full.putToTail(new byte[0], 0));
		assertTrue(ex.getRootCause() instanceof MaxQueSizeExceededException);
		assertEquals(size + 1, full.getSize());
		assertEquals("a", take(full));
		assertArrayEquals(new byte[0], full.getFromHead(0));
		full.close();
	}

	@Test
	void threadsPuttingWhileAnotherInstanceTakesAndInterrupts() throws Exception
	{
		String path = tmp.resolve("eb_recv_rslt_X.que").toString();
		IBFlexNIOQue w = new IBFlexNIOQue(path);
		IBFlexNIOQue r = new IBFlexNIOQue(path);
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++)
		{
			final int id = t;
			// Each thread writes its own id and a running index, so the reader can check order for
			// each writer while the writers interleave.
			threads.add(new Thread(() -> {
				try
				{
					for (int i = 0; i < 25; i++)
					{
						w.putToTail(new byte[] { (byte) id, (byte) i }, 2);
					}
				}
				catch (SysException e)
				{
					throw new RuntimeException(e);
				}
			}));
		}
		threads.forEach(Thread::start);
		int[] next = new int[4];
		int got = 0;
		// The deadline ends the poll loop if records go missing, so the test fails on the count
		// instead of hanging.
		long end = System.currentTimeMillis() + 60000;
		while (got < 100 && System.currentTimeMillis() < end)
		{
			byte[] b = r.getFromHead(0);
			if (b != null)
			{
				// next[id] holds the index expected next from that writer. Any record lost,
				// repeated or reordered within one writer fails here.
				assertEquals(next[b[0]]++, b[1]);
				got++;
			}
		}
		for (Thread t : threads)
		{
			t.join();
		}
		assertEquals(100, got);
		assertNull(r.getFromHead(0));

		// Workers are interrupted on shutdown and restart; that must not break the queue they share.
		Thread.currentThread().interrupt();
		w.putToTail("i".getBytes(), 1);
		// Thread.interrupted() both checks that the put left the flag set and clears it, so the
		// interrupt does not leak into later calls.
		assertTrue(Thread.interrupted());
		assertArrayEquals("i".getBytes(), r.getFromHead(0));
		w.close();
		r.close();
	}

	@Test
	void concurrentFirstRequestsGetOneFactoryQueuePerName() throws Exception
	{
		boolean madeQueDir = new File("que").mkdir();
		List<Callable<IBFlexNIOQue>> gets = new ArrayList<Callable<IBFlexNIOQue>>();
		// The barrier holds all 12 tasks until each has arrived, so the first request for each
		// name races.
		CyclicBarrier start = new CyclicBarrier(12);
		for (int t = 0; t < 4; t++)
		{
			// Each of the three names is requested four times, so exactly three distinct instances
			// mean that every racing caller shared one queue.
			gets.add(() -> { start.await(); return BridgeQueFactory.getItaDBQueInstance(9701); });
			gets.add(() -> { start.await(); return BridgeQueFactory.getClientReportQueInstance("UTCF1"); });
			gets.add(() -> { start.await(); return BridgeQueFactory.getBridgeReportQueInstance("UTCF2"); });
		}
		ExecutorService pool = Executors.newFixedThreadPool(gets.size());
		// An identity set counts distinct objects, whatever the queue's equals() does.
		Set<IBFlexNIOQue> got = Collections.newSetFromMap(new IdentityHashMap<IBFlexNIOQue, Boolean>());
		for (Future<IBFlexNIOQue> f : pool.invokeAll(gets))
		{
			got.add(f.get());
		}
		pool.shutdown();
		// Cleanup comes before the assertion, so the queue files and a que folder made by the test
		// are removed even when the count is wrong.
		got.forEach(IBFlexNIOQue::close);
		for (String name : new String[] { "eb_send_ita_db9701", "eb_recv_rslt_UTCF1", "eb_recv_rslt_UTCF2" })
		{
			new File("que/" + name + ".que").delete();
		}
		if (madeQueDir)
		{
			new File("que").delete();
		}
		assertEquals(3, got.size());
	}
}
