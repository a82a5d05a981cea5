package com.belnovik.streaming.codec.mp4.audio.aac;

import com.belnovik.codec.BitBuffer;
import com.belnovik.codec.CodecUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * A fixed header class for ADTS file structure.
 */
public class AdtsFixedHeader {
    /**
     * Sum of the field widths read by parse: 12+1+2+1+2+4+1+3+1+1 = 28 bits.
     */
    public static final int LENGTH = 28; //bits

    /**
     * Only the top 12 bits are set, covering the sync word. The low four bits of the second byte
     * hold id, layer and protectionAbsent, which vary between streams.
     */
    private static final ByteBuf SYNC_MASK = Unpooled.wrappedBuffer(new byte[]{(byte)0xff, (byte)0xf0});
    private static final String TO_STRING_FORMAT =
            "ADTS Fixed header {\n" +
            "\tsyncWord: %1$s\n" +
            "\tid: %2$s\n" +
            "\tlayer: %3$s\n" +
            "\tprotectionAbsent: %4$s\n" +
            "\tprofile: %5$s\n" +
            "\tsamplingFrequencyIndex: %6$s\n" +
            "\tprivateBit: %7$s\n" +
            "\tchannelConfiguration: %8$s\n" +
            "\toriginal: %9$s\n" +
            "\thome: %10$s\n" +
            "}";

    /* Required for decoding. We need to sync-word to find the beginning of each ADTS frame. */
    public short syncWord;

    /* 1-bit identification */
    public boolean id;

    /* 2-bit layer */
    public byte layer;

    /* 1-bit protection absence */
    public boolean protectionAbsent;

    /* 2-bit profile */
    public byte profile;

    /* 4-bit sampling frequency index */
    public short samplingFrequencyIndex;

    /* 1-bit private bit */
    public boolean privateBit;

    /* 3-bit channel configuration */
    public byte channelConfiguration;

    /* 1-bit original data */
    public boolean original;

    /* 1-bit home */
    public boolean home;

    /**
     * Looks only at the start of the buffer against SYNC_MASK. The frame length is not checked, so
     * callers still validate the parsed header.
     */
    public static boolean matchesSyncWord(ByteBuf buffer) {
        return CodecUtils.matchesPattern(buffer, SYNC_MASK);
    }

    /**
     * Fields are read in bitstream order. Reordering or resizing any read shifts every later field
     * and the variable header that follows.
     */
    protected void parse(BitBuffer buffer) {
        syncWord = (short) buffer.read(12);
        id = buffer.read();
        layer = (byte) buffer.read(2);
        protectionAbsent = buffer.read();
        profile = (byte) buffer.read(2);
        samplingFrequencyIndex = (short) buffer.read(4);
        privateBit = buffer.read();
        channelConfiguration = (byte) buffer.read(3);
        original = buffer.read();
        home = buffer.read();
    }

    @Override
    public String toString() {
        return String.format(TO_STRING_FORMAT,
                syncWord,
                id,
                layer,
                protectionAbsent,
                profile,
                samplingFrequencyIndex,
                privateBit,
                channelConfiguration,
                original,
                home);
    }
}
