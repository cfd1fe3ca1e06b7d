package ib.pdu.ita;

import ib.frame.util.ByteUtil;

/**
 * One protocol field: a tag, the declared length and the value bytes. The declared length is what
 * goes on the wire; encoders pad a shorter value with zeros and cut a longer one to it.
 */
public class IBField {

	private int tag;
	private int len;
	private byte[] value;

	public IBField(int tag, int len, byte[] value) {
		this.tag = tag;
		this.len = len;
		this.value = value;
	}

	public int getTag() {
		return tag;
	}

	public int getLen() {
		return len;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * The first 4 value bytes as an int (fields of TV width 4).
	 */
	public int getInt() {
		return ByteUtil.getInt(value, 0);
	}

	/**
	 * The first 2 value bytes as a short (fields of TV width 2).
	 */
	public short getShort() {
		return ByteUtil.getShort(value, 0);
	}

	public String getHex() {
		return ByteUtil.byteToHex(value, 0, valueLen());
	}

	/**
	 * The value as text in the platform charset, the one String.getBytes() used to build it.
	 * 
	 * @param cut true cuts at the first NUL, false keeps every NUL
	 */
	public String getString(boolean cut) {
		// Never reads past the declared length or past the array, whichever ends first.
		int n = valueLen();
		if (cut) {
			for (int i = 0; i < n; i++) {
				if (value[i] == 0) {
					n = i;
					break;
				}
			}
		}
		return new String(value, 0, n);
	}

	/** tag(4) + length(w) + value */
	public int getTLVLength(int w) {
		// Uses the declared len, not the array length, as encode writes exactly len value bytes.
		// Example: len 5, w 2 gives 4 + 2 + 5 = 11.
		return 4 + w + len;
	}

	/** length(w) + value */
	public int getLVLength(int w) {
		return w + len;
	}

	/** tag(4) + value of the fixed width len */
	public int getTVLength() {
		return 4 + len;
	}

	/**
	 * The value bytes that fall within the declared length.
	 */
	private int valueLen() {
		// A null value counts as 0 bytes, so getString returns "" instead of failing.
		if (value == null) return 0;
		return Math.min(len, value.length);
	}

	@Override
	public String toString() {
		// getString(false) keeps embedded NULs visible in the log text.
		return "IBField[tag=" + tag + ", len=" + len + ", value=" + getString(false) + "]";
	}
}
