/*
 * Static helpers for Netty ByteBufs: a bit-mask prefix test, and a hex dump of the readable bytes
 * that can be limited to a number of lines.
 */
package com.belnovik.codec;

import io.netty.buffer.ByteBuf;

/**
 * Buffer helpers shared by the codecs.
 */
public final class CodecUtils {
    private CodecUtils() {
    }

    /**
     * Checks that every bit set in the pattern is set at the start of the buffer. Both buffers are
     * read by absolute index from 0, so neither index moves and the buffer's writer index is
     * ignored.
     */
    public static boolean matchesPattern(ByteBuf buffer, ByteBuf pattern) {
        for (int i = 0; i < pattern.readableBytes(); i++) {
            // Mask 0x0C matches byte 0x1E because 0x1E & 0x0C is 0x0C; extra set bits in the
            // buffer are allowed.
            int mask = pattern.getByte(i) & 0xFF;
            if ((buffer.getByte(i) & mask) != mask) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hex dump of the readable bytes.
     *
     * @param bytesPerLine bytes on each line
     * @param maxLines lines at most; further bytes are left out
     */
    public static String formatBuffer(ByteBuf buf, int bytesPerLine, int maxLines) {
        StringBuilder sb = new StringBuilder();
        // The product is taken as a long because printBufferHex passes Integer.MAX_VALUE lines,
        // which would overflow an int; Math.min then caps end at the writer index.
        int end = (int) Math.min(buf.writerIndex(), buf.readerIndex() + (long) bytesPerLine * maxLines);
        for (int i = buf.readerIndex(); i < end; i++) {
            if (i > buf.readerIndex()) {
                // A newline starts each group of bytesPerLine bytes and a space separates the
                // others; nothing precedes the first byte.
                sb.append((i - buf.readerIndex()) % bytesPerLine == 0 ? '\n' : ' ');
            }
            sb.append(String.format("%02x", buf.getByte(i) & 0xFF));
        }
        if (end < buf.writerIndex()) {
            sb.append(" ...");
        }
        return sb.toString();
    }

    /**
     * Prints a hex dump of the readable bytes to stdout.
     *
     * @param bytesPerLine bytes on each line
     */
    public static void printBufferHex(ByteBuf buf, int bytesPerLine) {
        System.out.println(formatBuffer(buf, bytesPerLine, Integer.MAX_VALUE));
    }
}
