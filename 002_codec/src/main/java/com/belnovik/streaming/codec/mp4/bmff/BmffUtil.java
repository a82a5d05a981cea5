/*
 * Packs four-character codes into ints and back, turns a millisecond time into seconds plus a
 * fixed offset, copies a preset 3x3 matrix, and reads and writes zero-terminated strings on a
 * BitBuffer for the box classes.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public final class BmffUtil {
    private BmffUtil() {
    }
    private static final long MAC_TIME_OFFSET = 2082844800L;
    private static final int[] UNITY_MATRIX = {0x00010000, 0, 0,
                    0, 0x00010000, 0,
                    0, 0, 0x40000000};
    public static int asInt(String string) {
        if (string.length() != 4) {
            throw new IllegalArgumentException("Invalid character count.");
        }
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // The first character lands in the top byte, so "abcd" gives 0x61626364.
            result |= (string.charAt(i)) << (32 - 8 * (i + 1));
        }
        return result;
    }
    public static String asString(int i) {
        String result = "";
        for (int j = 0; j < 4; j++) {
            // The mask drops sign bits that the arithmetic shift copies down from the top byte.
            result += (char) ((i >> (32 - 8 * (j + 1))) & 0xff);
        }
        return result;
    }
    public static long convertTime(long time) {
        // Division truncates, so 1500 becomes offset plus 1.
        return MAC_TIME_OFFSET + (time / 1000L);
    }
    public static void setupUnityMatrix(int[] matrix) {
        System.arraycopy(UNITY_MATRIX, 0, matrix, 0, 9);
    }
    public static String getString(BitBuffer buffer) {
        char c;
        String result = "";
        // The terminating zero byte is consumed but not added, so n characters span n+1 bytes, as
        // putString writes them.
        while ((c = (char) buffer.read(8)) != 0) {
            result += c;
        }
        return result;
    }
    public static void putString(String string, BitBuffer buffer) {
        for (int i = 0; i < string.length(); i++) {
            buffer.write(string.charAt(i), 8);
        }
        buffer.write(0, 8);
    }
}
