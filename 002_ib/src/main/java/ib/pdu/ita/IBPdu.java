package ib.pdu.ita;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every ITA PDU. A PDU on the wire is an 8-byte header (int type, int body length, both
 * big-endian) followed by the body. Subclasses encode into sendBuf and decode from bodyBuf.
 * 
 * <pre>
 * TLV(w) = tag(4) + length(w: 2 short, 4 int) + value
 * LV(w)  = length(w) + value (the tag is known from the position)
 * TV     = tag(4) + value of a fixed width
 * </pre>
 * 
 * The constructor does not call init(); each subclass constructor does.
 */
public abstract class IBPdu {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/** the encoded PDU, or for a received one the raw header + body it was built from */
	protected byte[] sendBuf;

	/** the received body, exactly bodyLen long */
	protected byte[] bodyBuf;

	/** body length (header excluded) */
	protected int bodyLen;

	/** header type given to setHeader */
	protected int type;

	/** charset name of subject and content: the platform charset, as String.getBytes() uses */
	protected String defaultCharset = Charset.defaultCharset().name();

	/**
	 * Same resets as clear(). Subclasses override both to reset their own fields too.
	 */
	public void init() {
		sendBuf = null;
		bodyBuf = null;
		bodyLen = 0;
		type = 0;
	}

	public void clear() {
		sendBuf = null;
		bodyBuf = null;
		bodyLen = 0;
		type = 0;
	}

	/**
	 * body length (the 8 header bytes not counted)
	 */
	public abstract int length() throws PduException;

	public abstract byte[] encodePacket() throws PduException;

	/**
	 * Decodes bodyBuf into the members.
	 */
	public abstract boolean decodePacket() throws PduException;

	/**
	 * Header of a received PDU.
	 */
	public void setHeader(int type, int bodyLen) {
		// Sets bodyLen from the header. setBodyBuf later overwrites it with the real body length.
		this.type = type;
		this.bodyLen = bodyLen;
	}

	/**
	 * Copies buf[off .. off+len) as the body of a received PDU.
	 */
	public void setBodyBuf(byte[] buf, int off, int len) {
		// Copies so the caller may reuse buf. sendBuf is dropped so getSendBuf rebuilds it from
		// this body.
		bodyBuf = new byte[len];
		System.arraycopy(buf, off, bodyBuf, 0, len);
		bodyLen = len;
		sendBuf = null;
	}

	public void setBodyBuf(byte[] buf) {
		setBodyBuf(buf, 0, buf.length);
	}

	/**
	 * The encoded PDU; for a received PDU the header + body it was built from.
	 */
	public byte[] getSendBuf() {
		// Built once from type and the actual body length. Later member changes do not update it.
		if (sendBuf == null && bodyBuf != null) {
			sendBuf = new byte[8 + bodyBuf.length];
			encodeHead(sendBuf, 0, type, bodyBuf.length);
			System.arraycopy(bodyBuf, 0, sendBuf, 8, bodyBuf.length);
		}
		return sendBuf;
	}

	/**
	 * A copy of len body bytes from pos.
	 * 
	 * @throws PduException when the range is not inside the body (read as end of data)
	 */
	public byte[] getNext(int pos, int len) throws PduException {
		// Every decoder read goes through here, so a truncated or short body always ends in
		// PduException.
		if (bodyBuf == null || pos < 0 || len < 0 || pos + len > bodyBuf.length) {
			throw new PduException("out of body range: pos " + pos + ", len " + len + ", body "
					+ (bodyBuf == null ? -1 : bodyBuf.length));
		}
		byte[] b = new byte[len];
		System.arraycopy(bodyBuf, pos, b, 0, len);
		return b;
	}

	/** A field holding the whole value. */
	protected static IBField field(int tag, byte[] value) {
		// The declared length equals the array length, so the value is written in full and never
		// padded or cut.
		return new IBField(tag, value.length, value);
	}

	/** The field's text up to its first NUL, null when the field is absent. */
	protected static String text(IBField field) {
		return (field == null) ? null : field.getString(true);
	}

	/**
	 * LV field at pos: length (w = 2 short, 4 int) then the value; the tag comes from the caller.
	 */
	public IBField getNextLV(int tag, int pos, int w) throws PduException {
		// Example with w 2: bytes 00 03 'a' 'b' 'c' give len 3 and value "abc", and the next field
		// starts 5 bytes on.
		int len = getLength(pos, w);
		return new IBField(tag, len, getNext(pos + w, len));
	}

	/**
	 * TLV field at pos: tag(4), length (w = 2 short, 4 int), value.
	 */
	public IBField getNextTLV(int pos, int w) throws PduException {
		int tag = ByteUtil.getInt(getNext(pos, 4), 0);
		return getNextLV(tag, pos + 4, w);
	}

	private int getLength(int pos, int w) throws PduException {
		int len;
		if (w == 2) {
			// The short is sign-extended, so a length with its high bit set becomes negative and
			// is rejected below.
			len = ByteUtil.getShort(getNext(pos, 2), 0);
		} else if (w == 4) {
			len = ByteUtil.getInt(getNext(pos, 4), 0);
		} else {
			throw new PduException("invalid length width: " + w);
		}
		if (len < 0) {
			throw new PduException("negative field length: " + len);
		}
		return len;
	}

	/**
	 * Writes exactly n bytes of src at dst[pos]: zero-padded when src is shorter, cut when longer.
	 * 
	 * @return the next position
	 */
	public int encode(byte[] src, byte[] dst, int pos, int n) {
		// A null src writes n zero bytes. The result is always pos + n, whatever src holds.
		int m = (src == null) ? 0 : Math.min(src.length, n);
		if (m > 0) {
			System.arraycopy(src, 0, dst, pos, m);
		}
		for (int i = m; i < n; i++) {
			dst[pos + i] = 0;
		}
		return pos + n;
	}

	/**
	 * Writes the 8-byte header.
	 * 
	 * @return pos + 8
	 */
	public int encodeHead(byte[] dst, int pos, int type, int len) {
		pos = encode(ByteUtil.intToByte(type), dst, pos, 4);
		return encode(ByteUtil.intToByte(len), dst, pos, 4);
	}

	public int encodeTLV(IBField field, byte[] dst, int pos, int w) {
		pos = encode(ByteUtil.intToByte(field.getTag()), dst, pos, 4);
		return encodeLV(field, dst, pos, w);
	}

	public int encodeLV(IBField field, byte[] dst, int pos, int w) {
		if (w == 2) {
			// Any width other than 2 is written as 4 bytes, while getLength rejects widths other
			// than 2 and 4.
			pos = encode(ByteUtil.shortToByte((short) field.getLen()), dst, pos, 2);
		} else {
			pos = encode(ByteUtil.intToByte(field.getLen()), dst, pos, 4);
		}
		// Value padded with zeros or cut to the declared length.
		return encode(field.getValue(), dst, pos, field.getLen());
	}

	/**
	 * tag(4) + the value at its fixed width (the field's length).
	 */
	public int encodeTV(IBField field, byte[] dst, int pos) {
		return encodeTV(field.getTag(), field.getValue(), dst, pos, field.getLen());
	}

	public int encodeTV(int tag, byte[] value, byte[] dst, int pos, int n) {
		pos = encode(ByteUtil.intToByte(tag), dst, pos, 4);
		return encode(value, dst, pos, n);
	}
}
