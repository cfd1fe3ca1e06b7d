/*
 * Formats a byte array as a multi-line hex dump for logging, using ByteUtil for each hex cell.
 */
package ib.frame.util;

/**
 * 로그용 패킷 덤프
 */
public class LogUtil
{
	/**
	 * 한 줄에 16byte씩 offset, hex, ascii
	 */
	public static String getPacketDumpLog(byte[] buf)
	{
		if(buf == null)
		{
			return "[null]";
		}
		// The byte count header comes first; an empty array yields only "[0 bytes]".
		StringBuilder sb = new StringBuilder("[").append(buf.length).append(" bytes]");
		for(int off = 0; off < buf.length; off += 16)
		{
			int len = Math.min(16, buf.length - off);
			// Each row starts with its offset as four hex digits, so the second row of a 20-byte
			// array begins "0010: ".
			sb.append(System.lineSeparator()).append(String.format("%04X: ", off));
			for(int i = 0; i < 16; i++)
			{
				// Cells past the end of a short last row are padded with three spaces, keeping the
				// character column aligned; 20 bytes give 4 cells and 12 blanks in row two.
				sb.append(i < len ? ByteUtil.byteToHex(buf, off + i, 1) + " " : "   ");
			}
			for(int i = 0; i < len; i++)
			{
				char c = (char) (buf[off + i] & 0xFF);
				// Only printable ASCII 0x20 to 0x7E is shown as itself; every other byte prints as
				// '.'.
				sb.append(c >= 0x20 && c < 0x7F ? c : '.');
			}
		}
		return sb.toString();
	}
}
