/*
 * Pins down behaviour of ib.frame.util helpers that callers rely on: null-to-empty and trimming,
 * padding, byte lengths and splitting, big-endian int and short packing, and fixed-width ASCII
 * number reads from a ByteBuffer. It also covers date arithmetic, parsing and working-time
 * windows, the ASCII builder and flag parsing.
 */
package ib.frame.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;

/**
 * Rules of ib.frame.util that the callers build on.
 */
class UtilRulesTest
{
	@Test
	void stringRules() throws Exception
	{
		assertEquals("", StringUtil.nvl(null));
		assertEquals("a b", StringUtil.nvl(" a b "));
		assertEquals(" a ", StringUtil.nvlNoTrim(" a "));
		assertEquals("ab\0", StringUtil.addNull("ab"));
		// an empty value stays empty, so makePacket's length() < 1 checks (E903, E905) see it
		assertEquals("", StringUtil.addNull(""));
		// DBCipher: "ab_" plus the literal, padded with '0' to 32 characters; longer ones stay whole
		assertEquals("ab_X" + "0".repeat(28), StringUtil.fillChar("ab_X", 32, 0, '0'));
		// At 36 characters the value is already longer than 32, so fillChar returns it whole
		// instead of cutting it.
		assertEquals("abcdefghijklmnopqrstuvwxyz0123456789", StringUtil.fillChar("abcdefghijklmnopqrstuvwxyz0123456789", 32, 0, '0'));
		// In EUC-KR the Hangul syllable takes 2 bytes and 'a' takes 1, giving 3; the one-argument
		// form must agree with String.getBytes().
		assertEquals(3, StringUtil.getByteLength("가a", "EUC-KR"));
		assertEquals("가a".getBytes().length, StringUtil.getByteLength("가a"));

		// With trimming on, the spaces around the colon are dropped from both parts.
		assertArrayEquals(new String[] { "127.0.0.1", "19200" }, StringUtil.split("127.0.0.1 : 19200", ":", true));
		// a missing port gives a shorter array, so div[1] throws in the caller
		assertEquals(1, StringUtil.split("127.0.0.1", ":", true).length);
		// A trailing separator adds no empty last element.
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split("a\0b\0", "\0", true));
		// '.x' is matched as a whole string, not as a set of characters, so 'a.b' stays in one
		// piece.
		assertArrayEquals(new String[] { "a.b" }, StringUtil.split("a.b", ".x", true));
		assertThrows(IBException.class, () -> StringUtil.split(null, ":", true));
		// ' 3018' is trimmed, the trailing '|' adds no element, and an empty input gives an empty
		// array.
		assertArrayEquals(new String[] { "E101", "3018" }, StringUtil.resultCodeSplit("E101| 3018|", "|", true));
		assertEquals(0, StringUtil.resultCodeSplit("", "|", true).length);
	}

	@Test
	void bytesAreBigEndian() throws Exception
	{
		byte[] hdr = new byte[8];
		System.arraycopy(ByteUtil.intToByte(16908293), 0, hdr, 0, 4);
		System.arraycopy(ByteUtil.intToByte(-2), 0, hdr, 4, 4);
		// 16908293 is 0x01020005 and -2 is 0xFFFFFFFE, each written most significant byte first.
		assertEquals("01020005FFFFFFFE", ByteUtil.byteToHex(hdr));
		assertEquals(16908293, ByteUtil.getInt(hdr, 0));
		assertEquals(-2, ByteUtil.getInt(hdr, 4));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, ByteUtil.shortToByte((short) 0x1234));
		assertEquals((short) -3, ByteUtil.getShort(ByteUtil.shortToByte((short) -3), 0));
		// intToHex adds a 0x prefix and keeps all eight hex digits, leading zero included.
		assertEquals("0x01040001", ByteUtil.intToHex(17039361));

		ByteBuffer buf = ByteBuffer.wrap("0012  34xx".getBytes(StandardCharsets.US_ASCII));
		// Each getInt reads a 4-byte field and moves past it: '0012' gives 12, '  34' with leading
		// spaces gives 34, and the position ends at 8.
		assertEquals(12, NIOAsciiUtil.getInt(buf, 4));
		assertEquals(34, NIOAsciiUtil.getInt(buf, 4));
		assertEquals(8, buf.position());
		// The two bytes left are 'xx', not digits, so parsing fails with PduException.
		assertThrows(PduException.class, () -> NIOAsciiUtil.getInt(buf, 2));
	}

	@Test
	void dateAndWorkingTime() throws Exception
	{
		// IBPduItaReq: 1,000,000,000,000 ms with iTTL 60 gives ttl 1,000,003,600 s
		assertEquals(1000003600L, DateUtil.addMinutes(1000000000000L, 60) / 1000);
		assertEquals("20240105123456", DateUtil.convertToString(DateUtil.convertToTimestampHMS("20240105123456"), "yyyyMMddHHmmss"));
		// A string far shorter than the yyyyMMddHHmmss pattern is rejected with IBException.
		assertThrows(IBException.class, () -> DateUtil.convertToTimestampHMS("2024"));
		assertEquals(8, DateUtil.getCurrentDateString().length());

		String now = DateUtil.getCurrentDateString("HH:mm");
		// The minutes 23:59 and 00:00 are skipped because the checks below need now to differ from
		// both ends of each window.
		if(!now.equals("23:59") && !now.equals("00:00"))
		{
			assertTrue(DateUtil.isWorkingTime("00:00", "24:00"));
			// Equal start and end give an empty window. The window includes its start, since now
			// to 24:00 holds, and excludes its end, since 00:00 to now does not.
			assertFalse(DateUtil.isWorkingTime(now, now));
			assertTrue(DateUtil.isWorkingTime(now, "24:00"));
			assertFalse(DateUtil.isWorkingTime("00:00", now));
			// start after end: the window runs over midnight
			assertFalse(DateUtil.isWorkingTime("23:59", "00:00"));
			assertTrue(DateUtil.isWorkingTime(now, "00:00"));
		}
	}

	@Test
	void asciiBridgeTagAndFlags()
	{
		IBAsciiStringBuilder sb = new IBAsciiStringBuilder();
		// Numbers are zero-padded to the given width (3 at width 2 gives 03, 2017 at width 4 gives
		// 2017), and a null string adds nothing.
		sb.append('Y').append("N").append(3, 2).append("key").append(2017, 4).append("Y", 1).append(7, 2).append((String) null);
		assertEquals("YN03key2017Y07", sb.toString());

		// Only "1" reads as true; "Y" is false.
		assertTrue(ConvertUtil.toBoolean("1"));
		assertFalse(ConvertUtil.toBoolean("0"));
		assertFalse(ConvertUtil.toBoolean("Y"));
	}
}
