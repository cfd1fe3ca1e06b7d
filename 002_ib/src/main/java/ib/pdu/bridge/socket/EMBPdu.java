package ib.pdu.bridge.socket;

import ib.frame.exception.PduException;
import ib.frame.util.NIOAsciiUtil;
import ib.pdu.bridge.BridgePdu;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base of the bridge PDUs: a 20-byte ASCII header, type(4) + version(4) + bodyLength(12), with
 * zero-padded digits, followed by bodyLength body bytes.
 * <pre>
 * Body fields of the subclasses that have a body are ASCII numbers of a fixed width, or strings
 * as an ASCII length of a fixed width followed by that many UTF-8 bytes.
 * </pre>
 */
public abstract class EMBPdu implements BridgePdu
{
	/** Header length: type(4) + version(4) + bodyLength(12) */
	public static final int HEADER_LENGTH = 20;

	/** Version written in the header of PDUs encoded here */
	public static final int PDU_VERSION = 1;

	protected int pduType = -1;
	protected int pduVersion = -1;
	protected byte[] body = null;

	/**
	 * Decodes a whole PDU, header and body, from the position of buf.
	 * @param buf the PDU, positioned at its header
	 * @param pduVersion the version read from the header
	 * @throws PduException when the header is not ASCII digits, the body is shorter than the
	 *             header says, or the body does not decode
	 */
	public void decode(ByteBuffer buf, int pduVersion) throws PduException
	{
		int bodyLength = -1;
		try
		{
			// Each getInt consumes its width from buf, so the reads must stay in wire order: 4, 4,
			// 12.
			pduType = NIOAsciiUtil.getInt(buf, 4);
			// The header version is read only to move past it. The pduVersion argument is what
			// gets stored.
			NIOAsciiUtil.getInt(buf, 4);
			bodyLength = NIOAsciiUtil.getInt(buf, 12);
		}
		catch (Exception e)
		{
			throw new PduException("Invalid bridge pdu header", e);
		}
		// The length is checked before the allocation. For example, "0004" "0001" "000000000015"
		// needs 15 bytes remaining.
		if (bodyLength < 0 || bodyLength > buf.remaining())
		{
			throw new PduException("Invalid body length " + bodyLength);
		}
		this.pduVersion = pduVersion;
		body = new byte[bodyLength];
		buf.get(body);

		try
		{
			decodeBody(ByteBuffer.wrap(body));
		}
		catch (PduException e)
		{
			// A PduException passes through with its own message. Any other failure is wrapped
			// with the PDU type.
			throw e;
		}
		catch (Exception e)
		{
			throw new PduException("Exception occurred when decoding body of pdu " + pduType, e);
		}
	}

	/**
	 * Reads the fields of the body; the PDUs without fields keep only the raw body.
	 */
	protected void decodeBody(ByteBuffer buf) throws Exception
	{
	}

	/**
	 * Header + body in a buffer exactly as long as its array, at position 0.
	 */
	protected ByteBuffer encodePdu(int type, byte[] body) throws PduException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_LENGTH + body.length);
		putInt(out, type, 4);
		putInt(out, PDU_VERSION, 4);
		putInt(out, body.length, 12);
		out.write(body, 0, body.length);

		ByteBuffer buf = ByteBuffer.allocate(out.size());
		buf.put(out.toByteArray());
		// flip sets position 0 and limit to the encoded length.
		buf.flip();
		return buf;
	}

	/**
	 * Writes value as zero-padded ASCII digits of the given width.
	 */
	protected static void putInt(ByteArrayOutputStream out, long value, int width) throws PduException
	{
		// For example, 42 at width 4 gives "0042". 12345 gives "12345", which is longer than 4 and
		// is rejected. The value < 0 test rejects negatives such as "-042", which would otherwise
		// fit.
		String digits = String.format("%0" + width + "d", value);
		if (value < 0 || digits.length() > width)
		{
			throw new PduException("Value " + value + " does not fit in " + width + " digits");
		}
		out.write(digits.getBytes(StandardCharsets.US_ASCII), 0, width);
	}

	/**
	 * Writes the UTF-8 bytes of str after their length in width digits; null is written as "".
	 */
	protected static void putString(ByteArrayOutputStream out, String str, int width) throws PduException
	{
		byte[] value = (str == null) ? new byte[0] : str.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not characters. A width of 2 allows at most 99 bytes.
		putInt(out, value.length, width);
		out.write(value, 0, value.length);
	}

	/**
	 * Reads a string written by putString.
	 */
	protected static String getString(ByteBuffer buf, int width) throws Exception
	{
		byte[] value = new byte[NIOAsciiUtil.getInt(buf, width)];
		// If fewer bytes remain than the length says, get throws. decode reports that as a
		// PduException.
		buf.get(value);
		return new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a 'Y'/'N' flag of one byte.
	 */
	protected static boolean getFlag(ByteBuffer buf)
	{
		// Any byte other than 'Y' reads as false.
		return buf.get() == 'Y';
	}

	protected static void putFlag(ByteArrayOutputStream out, boolean flag)
	{
		out.write(flag ? 'Y' : 'N');
	}
}
