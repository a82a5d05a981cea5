package com.belnovik.streaming.codec.ogg;

import java.util.List;

/**
 * <code>OggUtil</code> class provides static utility methods
 * for Ogg CODEC classes.
 * 
 * @see OggPage
 * @see OggPacket
 */
public class OggUtil {
	
	/**
	 * Number of characters in each hex string group
	 */
	private static final int GROUP_LENGTH = 8;
	
	/**
	 * Number of hex string groups per line
	 */
	private static final int GROUPS_PER_LINE = 4;
	

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private OggUtil() {
	}
	
	/**
	 * Gets a hex string representation of this <em>byte</em> value.
	 * @param val the value to convert
	 * @return a hex string representation of the value, e.g. 0A
	 */
	public static String toHexString(byte val) {
		// The mask keeps two digits for negative bytes: (byte) -1 gives "ff", not "ffffffff".
		return formatHexString(Integer.toHexString(val & 0xFF), 2);
	}

	/**
	 * Gets a hex string representation of this <em>short</em> value.
	 * @param val the value to convert
	 * @return a hex string representation of the value, e.g. 0A01
	 */
	public static String toHexString(short val) {
		return formatHexString(Integer.toHexString(val & 0xFFFF), 4);
	}

	/**
	 * Gets a hex string representation of this <em>integer</em> value.
	 * @param val
	 * @return a hex string representation of the value, e.g. 0A012034
	 */
	public static String toHexString(int val) {
		return formatHexString(Integer.toHexString(val), 8);
	}
	
	/**
	 * Gets a hex string representation of this <em>long</em> value.
	 * @param val
	 * @return a hex string representation of the value, e.g. 0A012034 0BC10122
	 */
	public static String toHexString(long val) {
		return formatHexString(Long.toHexString(val), 16);
	}
	
	/**
	 * Gets a hex string representation of this <em>byte array</em>.
	 * @param array the byte array to render into a hex string
	 * @param offset an offset in the array
	 * @param length a length parameter; <b>offset + length</b> must not 
	 * exceed the array size
	 * @return a hex string representation of the array range
	 */
	public static String toHexString(byte[] array, int offset, int length) {
		StringBuilder result = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			result.append(toHexString(array[i]));
		}
		// Zero-pads to two digits per byte, so the groups line up with byte offsets.
		return formatHexString(result.toString(), length * 2);
	}
	
	/**
	 * Converts this <em>byte list</em> into tabulated 
	 * hex string representation.
	 * @param values the values to render into a hex string
	 * @return a hex string representation of the values
	 */
    public static String toHexString(List<Byte> values) {
        StringBuilder result = new StringBuilder();
        for (byte val : values) {
            result.append(toHexString(val));
        }
        return formatHexString(result.toString(), values.size() * 2);
    }
	
	/**
	 * Utility method for hex string rendering and formatting.
	 * @param hex an original hex string, e.g. <i>AF10BC</i>
	 * @param minLength <i>hex.length</i> is not allowed to fall 
	 * below this value
	 * @return a formatted hex string, e.g. <i>0000AF10 BC</i>
	 */
	public static String formatHexString(String hex, int minLength) {
		StringBuilder sb = new StringBuilder(hex);
		// Left-pads with zeros, e.g. "A" with minLength 2 becomes "0A". A longer string is never
		// cut.
		while (sb.length() < minLength) {
			sb.insert(0, "0");
		}
		if (sb.length() > GROUP_LENGTH) {
			int inserted = 0;
			// A separator is inserted every 8 characters, and idx++ steps past it. Every fourth
			// separator is a newline, so 16 digits give "0A012034 0BC10122" and 40 digits wrap
			// after the fourth group.
			for (int idx = GROUP_LENGTH; idx < sb.length(); idx += GROUP_LENGTH) {
				inserted++;
				sb.insert(idx, ((inserted % GROUPS_PER_LINE) == 0) ? "\n" : " ");
				idx++;
			}
		}
		return sb.toString().toUpperCase();
	}

}
