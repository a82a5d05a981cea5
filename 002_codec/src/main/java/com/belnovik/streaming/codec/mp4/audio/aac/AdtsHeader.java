package com.belnovik.streaming.codec.mp4.audio.aac;

import com.belnovik.codec.BitBuffer;

/**
 * ADTS header consists of a fixed-variable header that contains parameters such as
 * sampling frequency, profile, number of channels and some switches.
 */
public class AdtsHeader {
    /**
     * Fixed plus variable header: 28 + 28 = 56 bits = 7 bytes.
     */
    public static final int LENGTH = 7; //bytes

    private static final String TO_STRING_FORMAT =
            "ADTS header {\n" +
            "\tfixedHeader: %1$s\n" +
            "\tvariableHeader: %2$s\n" +
            "}";

    /* Holds the fixed header fields. */
    public final AdtsFixedHeader fixedHeader = new AdtsFixedHeader();

    /* Holds the variable header fields. */
    public final AdtsVariableHeader variableHeader = new AdtsVariableHeader();

    protected void parse(BitBuffer buffer) {
        // The variable header starts right after the fixed header's 28 bits, so this order is
        // required.
        fixedHeader.parse(buffer);
        variableHeader.parse(buffer);
    }

    @Override
    public String toString() {
        // Indents the nested headers' lines one extra tab.
        return String.format(TO_STRING_FORMAT,
                fixedHeader.toString().replace("\n", "\n\t"),
                variableHeader.toString().replace("\n", "\n\t"));
    }
}
