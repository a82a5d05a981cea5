/*
 * Holds one ADTS frame's bytes in a pooled buffer along with its parsed header, and derives
 * playback values from the header's sampling frequency index. Instances come from a Netty
 * Recycler. parseHeader must run once the buffer holds the 7 header bytes, and the derived getters
 * read the fields it fills.
 */
package com.belnovik.streaming.codec.mp4.audio.aac;

import com.belnovik.codec.BitBuffer;
import com.belnovik.codec.PooledByteBufHolder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.Recycler;

public class AdtsFrame extends PooledByteBufHolder<AdtsFrame> {
    public static final int MIN_FRAME_LENGTH = 7; //bytes
    public static final int MAX_FRAME_LENGTH = 8191; //bytes
    public static final int SAMPLES_PER_FRAME = 1024;

    /**
     * Indexed by the 4-bit sampling frequency index; indices 12 to 15 have no frequency and map to
     * -1, which both derived tables carry over.
     */
    private static final int[] SAMPLING_FREQUENCIES = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, -1, -1, -1, -1};
    private static final float[] DURATIONS = new float[SAMPLING_FREQUENCIES.length];
    private static final float[] BITRATE_FACTORS = new float[SAMPLING_FREQUENCIES.length];
    private static final Recycler<AdtsFrame> RECYCLER;

    static {
        // Duration is 1024000 / frequency, the milliseconds taken by 1024 samples, about 23.22 ms
        // at 44100 Hz. The bitrate factor is frequency / 128, because frameLength * 8 bits over
        // 1024/frequency seconds reduces to frameLength * frequency / 128.
        for (int i = 0, scale = 1024000; i < SAMPLING_FREQUENCIES.length; i++) {
            int frequency = SAMPLING_FREQUENCIES[i];
            DURATIONS[i] = frequency == -1 ? -1 : ((float) scale) / frequency;
            BITRATE_FACTORS[i] = frequency == -1 ? -1 : frequency / 128f;
        }

        RECYCLER = new Recycler<AdtsFrame>() {
            @Override
            protected AdtsFrame newObject(Recycler.Handle<AdtsFrame> handle) {
                return new AdtsFrame(handle);
            }
        };
    }

    public final AdtsHeader header = new AdtsHeader();

    private AdtsFrame(Recycler.Handle<AdtsFrame> handle) {
        super(RECYCLER, handle);
    }

    public static AdtsFrame newInstance(ByteBufAllocator alloc) {
        return newInstance(RECYCLER, alloc, MIN_FRAME_LENGTH, MAX_FRAME_LENGTH);
    }

    public static AdtsFrame newInstance(ByteBuf buffer) {
        return newInstance(RECYCLER, buffer);
    }

    public void parseHeader() {
        // Resetting to the mark after parsing leaves the header bytes readable, so content still
        // holds the whole frame.
        buffer.markReaderIndex();
        BitBuffer bitBuffer = BitBuffer.newInstance(buffer);

        try {
            header.parse(bitBuffer);
        } finally {
            bitBuffer.recycle();
            buffer.resetReaderIndex();
        }
    }

    public int samplingFrequency() {
        return SAMPLING_FREQUENCIES[header.fixedHeader.samplingFrequencyIndex];
    }

    public float duration() {
        return DURATIONS[header.fixedHeader.samplingFrequencyIndex];
    }

    public int bitrate() {
        float factor = bitrateFactor();
        // For example, a 372-byte frame at 44100 Hz gives 372 * 344.53, about 128166 bits per
        // second.
        return factor == -1 ? -1 : Math.round(header.variableHeader.frameLength * factor);
    }

    public float bitrateFactor() {
        return BITRATE_FACTORS[header.fixedHeader.samplingFrequencyIndex];
    }
}
