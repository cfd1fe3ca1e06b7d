/*
 * Exercises the field codec of the IBPdu base class through Raw, a subclass whose packet methods
 * do nothing, together with the attach-key list and the recipient list. Encoders write a tag and a
 * length field of the requested width, then the value padded with zeros or cut to the declared
 * length. Readers slice the body given to setBodyBuf and throw PduException on any read past its
 * end.
 */
package ib.pdu.ita;

import static org.junit.jupiter.api.Assertions.*;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Field rules of the wire format: TLV/LV/TV widths, big-endian, padding and truncation to the
 * declared length, reads past the body, and the attach-key list.
 */
class IBPduFieldTest {

	/** a bare PDU to reach the codec of the base class */
	static class Raw extends IBPdu {
		public int length() { return 0; }
		public byte[] encodePacket() { return null; }
		public boolean decodePacket() { return true; }
	}

	@Test
	void encodersWriteDeclaredWidthsPaddedOrCut() {
		Raw p = new Raw();
		byte[] dst = new byte[64];
		// Writes both ints big-endian and returns the next position, 8.
		int pos = p.encodeHead(dst, 0, 0x01020005, 0x0102);
		// The last argument is the width of the length field: 2 writes a short, 4 an int.
		pos = p.encodeTLV(new IBField(0x01820001, 3, "key".getBytes()), dst, pos, 2);
		// Declared length 2 cuts abcdef to ab, and the length written is 2, not 6.
		pos = p.encodeTLV(new IBField(0x01820002, 2, "abcdef".getBytes()), dst, pos, 4);
		pos = p.encodeLV(new IBField(7, 4, "ab".getBytes()), dst, pos, 2);
		// TV writes no length: the tag, then the value padded to 2 bytes.
		pos = p.encodeTV(new IBField(25296912, 2, "S".getBytes()), dst, pos);
		// Plain encode cuts the 23 input bytes to 20.
		pos = p.encode("12345678901234567890123".getBytes(), dst, pos, 20);

		ByteBuffer exp = ByteBuffer.allocate(64);
		exp.putInt(0x01020005).putInt(0x0102);
		exp.putInt(0x01820001).putShort((short) 3).put("key".getBytes());
		exp.putInt(0x01820002).putInt(2).put("ab".getBytes());
		exp.putShort((short) 4).put(new byte[] { 'a', 'b', 0, 0 });
		exp.putInt(25296912).put(new byte[] { 'S', 0 });
		exp.put("12345678901234567890".getBytes());
		// pos adds up to 8 + 9 + 10 + 6 + 6 + 20 = 59.
		assertEquals(exp.position(), pos);
		assertArrayEquals(exp.array(), dst);
	}

	@Test
	void readersSliceTheBodyAndFailPastIt() throws Exception {
		Raw p = new Raw();
		// A 22-byte body: a TLV of 9 bytes, an LV with a 4-byte length of 9 bytes, and an LV with
		// a 2-byte length of 4 bytes.
		ByteBuffer b = ByteBuffer.allocate(4 + 2 + 3 + 4 + 5 + 2 + 2);
		b.putInt(0x01820001).putShort((short) 3).put("k\0x".getBytes());
		b.putInt(5).put("hello".getBytes());
		b.putShort((short) 2).put("ab".getBytes());
		byte[] whole = new byte[b.capacity() + 3];
		System.arraycopy(b.array(), 0, whole, 3, b.capacity());
		// The body starts at offset 3 of whole, so the reader offsets below count from the body's
		// own start.
		p.setBodyBuf(whole, 3, b.capacity());
		whole[3] = 9;	// the body is a copy

		// Reads tag, 2-byte length and value from body offset 0, giving a TLV length of 4 + 2 + 3
		// = 9.
		IBField tlv = p.getNextTLV(0, 2);
		assertEquals(0x01820001, tlv.getTag());
		assertEquals(9, tlv.getTLVLength(2));
		// true stops at the first NUL; false keeps every byte.
		assertEquals("k", tlv.getString(true));
		assertEquals("k\0x", tlv.getString(false));
		// Offset 9 is where the TLV ended. This LV spans 9 bytes, so the last one starts at 18.
		IBField lv4 = p.getNextLV(55, 9, 4);
		assertEquals("hello", lv4.getString(true));
		assertEquals(9, lv4.getLVLength(4));
		assertEquals("ab", p.getNextLV(56, 18, 2).getString(true));

		// Offset 20 plus 4 bytes goes past the 22-byte body.
		assertThrows(PduException.class, () -> p.getNext(20, 4));
		assertThrows(PduException.class, () -> p.getNextTLV(18, 2));	// tag runs past the end
		assertThrows(PduException.class, () -> p.getNextLV(1, 18, 4));	// length 0x00026162 > what is left
	}

	@Test
	void attachKeysEncodeWithoutHeaderAndEmptyListToo() throws Exception {
		IBPduAttachFileKeys keys = new IBPduAttachFileKeys();
		byte[] empty = keys.encodePacket();
		// An empty list still encodes as four zero bytes, matching length().
		assertArrayEquals(new byte[4], empty);
		assertEquals(keys.length(), empty.length);

		keys.add(-1, "f1\0");
		keys.add(3, "file2\0");
		byte[] buf = keys.encodePacket();
		assertEquals(keys.length(), buf.length);

		IBPduAttachFileKeys back = new IBPduAttachFileKeys();
		back.setBodyBuf(buf);
		back.decodePacket();
		assertEquals(2, back.size());
		assertEquals(-1, back.getAttachFileKeyList().get(0).getCarrier());
		assertEquals("file2\0", back.getAttachFileKeyList().get(1).getKey());

		// Dropping the last byte makes decode run past the body.
		back.setBodyBuf(buf, 0, buf.length - 1);
		assertThrows(PduException.class, back::decodePacket);
	}

	@Test
	void recipientListPassesOnWhatFailsARecipient() {
		// in UTF-16 a lone replace word takes one byte more than length() counts, so its encode fails
		IBPduRecipientInfo ri = new IBPduRecipientInfo("UTF-16");
		ri.setRecipientOrder(1);
		ri.setRecipientNum("01012345678\0");
		ri.addReplaceWords("Kim");
		IBPduRecipients list = new IBPduRecipients();
		list.add(ri);
		PduException e = assertThrows(PduException.class, list::encodePacket);
		// The list wraps the recipient's encode failure in PduException and keeps the original
		// exception as its cause.
		assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
	}
}
