/*
 * Reads the 28 bits that follow the fixed header, in stream order; with the fixed header's 28 bits
 * they make up the 7 header bytes. The decoder relies on frameLength, which counts the whole frame
 * including those 7 bytes.
 */
package com.belnovik.streaming.codec.mp4.audio.aac;

import com.belnovik.codec.BitBuffer;

public class AdtsVariableHeader {
    public static final int LENGTH = 28; //bits

    private static final String TO_STRING_FORMAT =
            "ADTS Variable header {\n" +
            "\tcopyright: %1$s\n" +
            "\tcopyrightStart: %2$s\n" +
            "\tframeLength: %3$s\n" +
            "\tbufferFullness: %4$s\n" +
            "\tdataBlockCount: %5$s\n" +
            "}";

    /* 1-bit copyright */
    public boolean copyright;

    /* 1-bit copyright start */
    public boolean copyrightStart;

    /* 13-bit frame length */
    public short frameLength;

    /* 11-bit buffer fullness */
    public short bufferFullness;

    /* 2-bit data block count */
    public byte dataBlockCount;

    protected void parse(BitBuffer buffer) {
        copyright = buffer.read();
        copyrightStart = buffer.read();
        // Thirteen bits allow at most 8191, which fits a short without turning negative.
        frameLength = (short) buffer.read(13);
        bufferFullness = (short) buffer.read(11);
        dataBlockCount = (byte) buffer.read(2);
    }

    @Override
    public String toString() {
        return String.format(TO_STRING_FORMAT,
                copyright,
                copyrightStart,
                frameLength,
                bufferFullness,
                dataBlockCount);
    }
}
