/*
 * Converts between ints or shorts and their big-endian bytes, and renders bytes as upper-case hex
 * text.
 */
package ib.frame.util;

/**
 * byte 변환 유틸 (big-endian, network order)
 */
public class ByteUtil
{
	/**
	 * Lookup table mapping a 4-bit value to its hex digit.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static int getInt(byte[] buf, int off)
	{
		// Each byte is masked with 0xFF so sign extension does not spread into higher bits.
		// Example: {0x00,0x00,0x01,0x02} gives 258.
		return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
	}

	public static short getShort(byte[] buf, int off)
	{
		// The 16-bit result is cast to short, so {0xFF,0xFE} gives -2.
		return (short) (((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF));
	}

	public static byte[] intToByte(int value)
	{
		// Unsigned shifts, then the byte cast keeps the low 8 bits of each part; intToByte(258)
		// gives {0x00,0x00,0x01,0x02}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] shortToByte(short value)
	{
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static String byteToHex(byte[] buf)
	{
		return (buf == null) ? "null" : byteToHex(buf, 0, buf.length);
	}

	public static String byteToHex(byte[] buf, int off, int len)
	{
		if(buf == null)
		{
			return "null";
		}
		StringBuilder sb = new StringBuilder(len * 2);
		for(int i = off; i < off + len; i++)
		{
			// The high nibble, then the low nibble, each index a digit; 0xAB gives "AB". The &
			// 0x0F undoes sign extension of negative bytes.
			sb.append(HEX[(buf[i] >> 4) & 0x0F]).append(HEX[buf[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String intToHex(int value)
	{
		// Always eight digits after the prefix, e.g. 258 gives "0x00000102".
		return "0x" + byteToHex(intToByte(value));
	}
}
