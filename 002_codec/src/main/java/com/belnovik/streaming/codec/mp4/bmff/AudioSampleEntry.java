package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * ISO base media file format audio sample entry box base class.
 * <p>
 * This is an abstract class. It must be derived and the abstract methods
 * implemented and the size field set correctly.
 *
 */
public abstract class AudioSampleEntry extends SampleDescriptionBox.SampleEntry {

    /** Base audio sample entry size. */
    public static final int AUDIO_BASE_SIZE = BASE_SIZE + 20;

    /** Default number of channels (stereo - value 2). */
    public static final short CHANNEL_COUNT_DEFAULT = 2;

    /** Default number of bits per channel (16 bits). */
    public static final short SAMPLE_SIZE_DEFAULT = 16;

    /** Number of audio channels. */
    public short channelCount;
    /** The number of bits per sample within each audio channel. */
    public short sampleSize;
    /**
     * Read and written as a raw 16-bit value; the constructor sets it to 0.
     */
    public short predefined;
    /** Fixed point 16.16 value of the stream sample rate. */
    public int sampleRate;

    /**
     * Defaults to stereo at 16 bits per sample; sampleRate stays 0 until it is set or read.
     */
    protected AudioSampleEntry(long fixedSize, int codingName) {
        super(fixedSize, codingName);
        this.channelCount = CHANNEL_COUNT_DEFAULT;
        this.sampleSize = SAMPLE_SIZE_DEFAULT;
        this.predefined = 0;
    }

    @Override
    protected void sampleEntryGet(BitBuffer buffer) {
        // Two 32-bit reserved words come before the channel count. Any nonzero word stops parsing.
        if (buffer.read(32) != 0) {  // 0 all reserved bytes
            throw new RuntimeException("Unexpected reserved bits.");
        }
        if (buffer.read(32) != 0) {
            throw new RuntimeException("Unexpected reserved bits.");
        }

        // The short casts keep the 16-bit pattern, so stored values above 32767 read back as
        // negative.
        this.channelCount = (short) buffer.read(16);
        this.sampleSize = (short) buffer.read(16);
        this.predefined = (short) buffer.read(16);
        if (buffer.read(16) != 0) {
            throw new RuntimeException("Unexpected reserved bits.");
        }
        // Raw 16.16 value: 44100 Hz is 44100 << 16 = 0xAC440000, which is negative as an int.
        this.sampleRate = buffer.read(32);
        // Subclass fields follow the 20 base bytes (8 reserved, 4 x 2 shorts, 4 rate), hence
        // AUDIO_BASE_SIZE = BASE_SIZE + 20.
        audioSampleEntryGet(buffer);
    }

    protected abstract void audioSampleEntryGet(BitBuffer buffer);

    @Override
    protected void sampleEntryPut(BitBuffer buffer) {
        // 0 all reserved bytes
        buffer.write(0, 32);
        buffer.write(0, 32);

        // Field order must mirror sampleEntryGet exactly, including the zero word between
        // predefined and sampleRate.
        buffer.write(this.channelCount, 16);
        buffer.write(this.sampleSize, 16);
        buffer.write(this.predefined, 16);
        buffer.write(0, 16);
        buffer.write(this.sampleRate, 32);

        audioSampleEntryPut(buffer);
    }

    protected abstract void audioSampleEntryPut(BitBuffer buffer);

    /**
     * Entry with no extra fields. setupSize leaves size unchanged, so the caller must set it
     * before packing.
     */
    public static AudioSampleEntry make(int codingName) {
        return new AudioSampleEntry(VARIABLE_SIZE, codingName) {
            @Override
            public void setupSize() {
            }

            @Override
            protected void audioSampleEntryGet(BitBuffer buffer) {
            }

            @Override
            protected void audioSampleEntryPut(BitBuffer buffer) {
            }
        };
    }
}
