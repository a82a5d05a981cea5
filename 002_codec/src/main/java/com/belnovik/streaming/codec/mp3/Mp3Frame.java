package com.belnovik.streaming.codec.mp3;

import com.belnovik.codec.PooledByteBufHolder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.Recycler;

/**
 * Frame wrapper around a pooled buffer. Instances are recycled, so every factory method resets
 * size to -1 until parseHeader succeeds.
 */
public class Mp3Frame extends PooledByteBufHolder<Mp3Frame> {

    public static final int HEADER_SIZE = 4;

    public static final int MIN_FRAME_SIZE = 26;

    public static final int MAX_FRAME_SIZE = 2881;

    private static final Recycler<Mp3Frame> RECYCLER = new Recycler<Mp3Frame>() {

        @Override
        protected Mp3Frame newObject(Recycler.Handle<Mp3Frame> handle) {
            return new Mp3Frame(handle);
        }
    };

    /**
     * Bitrate (bit/s) table according to the bitrate index and the version/layer column.
     */
    private static final int[][] BITRATE_INDEX = new int[][]{
            new int[]{-1, -1, -1, -1, -1},                   // 0000
            new int[]{32000, 32000, 32000, 32000, 8000},     // 0001
            new int[]{64000, 48000, 40000, 48000, 16000},    // 0010
            new int[]{96000, 56000, 48000, 56000, 24000},    // 0011
            new int[]{128000, 64000, 56000, 64000, 32000},   // 0100
            new int[]{160000, 80000, 64000, 80000, 40000},   // 0101
            new int[]{192000, 96000, 80000, 96000, 48000},   // 0110
            new int[]{224000, 112000, 96000, 112000, 56000}, // 0111
            new int[]{256000, 128000, 112000, 128000, 64000},// 1000
            new int[]{288000, 160000, 128000, 144000, 80000},// 1001
            new int[]{320000, 192000, 160000, 160000, 96000},// 1010
            new int[]{352000, 224000, 192000, 176000, 112000},// 1011
            new int[]{384000, 256000, 224000, 192000, 128000},// 1100
            new int[]{416000, 320000, 256000, 224000, 144000},// 1101
            new int[]{448000, 384000, 320000, 256000, 160000},// 1110
            new int[]{-1, -1, -1, -1, -1},                   // 1111
    };

    /**
     * Sample rate (Hz) table according to version and bits setting.
     */
    private static final int[][] SAMPLERATE_INDEX = new int[][]{
            new int[]{44100, 22050, 11025},       // 00b
            new int[]{48000, 24000, 12000},       // 01b
            new int[]{32000, 16000,  8000},       // 10b
            new int[]{-1, -1, -1}
    };

    /**
     * Bitrate index mapping according to version and layer.
     */
    private static final int[][] BITRATE_COL_INDEX = new int[][]{
            new int[]{0, 1, 2}, // Version 1
            new int[]{3, 4, 4}, // Version 2
            new int[]{3, 4, 4}  // Version 2.5
    };


    /**
     * Columns are indexed by layer - 1. Samples per frame are coefficient * 8, times 4 for Layer
     * I: 12*8*4 = 384, 144*8 = 1152, 72*8 = 576.
     */
    private static final int[][] COEFFICIENTS = new int[][]{
            new int[]{12, 144, 144}, // Version 1
            new int[]{12, 144, 72},  // Version 2
            new int[]{12, 144, 72}   // Version 2.5
    };

    /**
     * Layer II allowed modes per bitrate index: {single channel, other modes}.
     */
    private static final boolean[][] ALLOWED_MODES = {
            new boolean[] {true,  true},  //0000
            new boolean[] {true,  false}, //0001
            new boolean[] {true,  false}, //0010
            new boolean[] {true,  false}, //0011
            new boolean[] {true,  true},  //0100
            new boolean[] {true,  false}, //0101
            new boolean[] {true,  true},  //0110
            new boolean[] {true,  true},  //0111
            new boolean[] {true,  true},  //1000
            new boolean[] {true,  true},  //1001
            new boolean[] {true,  true},  //1010
            new boolean[] {false, true},  //1011
            new boolean[] {false, true},  //1100
            new boolean[] {false, true},  //1101
            new boolean[] {false, true},  //1110
    };

    /**
     * Scratch copy of the 4 header bytes, kept while the buffer capacity changes.
     */
    private byte[] header = new byte[HEADER_SIZE];

    /**
     * -1 means no header has been parsed yet. getSize throws until parseHeader succeeds.
     */
    protected int size = -1;

    private Mp3Frame(Recycler.Handle<Mp3Frame> handle) {
        super(RECYCLER, handle);
    }

    /**
     * Create instance of {@link Mp3Frame}.
     *
     * @return instance of frame
     */
    public static Mp3Frame newInstance(ByteBufAllocator alloc) {
        // A recycled instance may still carry the size of its previous frame, so it is reset here.
        Mp3Frame frame = newInstance(RECYCLER, alloc, MIN_FRAME_SIZE, MAX_FRAME_SIZE);
        frame.size = -1;
        return frame;
    }

    /**
     * Create instance of {@link Mp3Frame}.
     *
     * @return frame
     */
    public static Mp3Frame newInstance(ByteBuf buffer) {
        Mp3Frame frame = newInstance(RECYCLER, buffer);
        frame.size = -1;
        return frame;
    }

    /**
     * Determine if the first 4 bytes of the buffer are a valid mp3 header.
     * <p/>
     * On success the frame size is set and the buffer capacity is adjusted to it, keeping the header bytes.
     *
     * @return the flag whether or not the first 4 bytes are valid mp3 header
     */
    public boolean parseHeader() {
        // First 11 bits are set if frame sync.
        if (((buffer.getByte(0) & 0xff) << 8 | ((buffer.getByte(1) & 0xff) | 0x1f)) != 0xffff) {
            // The check passes only when byte 0 is 0xff and the top 3 bits of byte 1 are set.
            return false;
        }

        // MPEG version, layer, bitrate, sampling rate and mode.
        int version = getVersion();
        if (version == -1) {
            return false;
        }

        int layer = getLayer();
        if (layer == -1) {
            return false;
        }

        // Bitrate indexes 0000 and 1111 map to -1 in the table and are rejected here.
        if (getBitrate() < 0) {
            return false;
        }

        if (getSamplingRate() < 0) {
            return false;
        }

        // This must stay after the bitrate check: ALLOWED_MODES has no row for index 1111.
        // calculateSize also relies on version and layer already being valid.
        if (!isModeAllowed()) {
            return false;
        }

        // Header parameters.
        this.size = calculateSize();

        // Reject frame sizes outside the valid range.
        if (this.size < MIN_FRAME_SIZE || this.size > MAX_FRAME_SIZE) {
            // On rejection, size goes back to -1, so getSize throws.
            this.size = -1;
            return false;
        }

        // Resize the buffer to the frame size, preserving the header bytes.
        for (int i = 0; i != HEADER_SIZE; ++i) header[i] = buffer.getByte(i);
        // The header is copied out before the capacity change and written back after it, so the
        // frame buffer always starts with these 4 bytes.
        buffer.capacity(this.size);
        for (int i = 0; i != HEADER_SIZE; ++i) buffer.setByte(i, header[i]);

        return true;
    }

    /**
     * Get the version of the frame.
     * <p/>
     * <div>00 - V2.5 (2)</div>
     * <div>01 - reserved (-1)</div>
     * <div>10 - V2 (1)</div>
     * <div>11 - V1 (0)</div>
     *
     * @return version or -1
     */
    public int getVersion() {
        // The returned value is used directly as a row index: 0 = V1, 1 = V2, 2 = V2.5.
        switch ((buffer.getByte(1) & 0x18) >> 3) {
            case 0:
                return 2;
            case 1:
                return -1;
            case 2:
                return 1;
            case 3:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Layer bits:
     * <div>00 - reserved</div>
     * <div>01 - Layer III</div>
     * <div>10 - Layer II</div>
     * <div>11 - Layer I</div>
     *
     * @return layer
     */
    public int getLayer() {
        // The mask drops any sign extension from the byte. The returned layer is 1..3, and tables
        // index it as layer - 1.
        switch ((buffer.getByte(1) >> 1) & 3) {
            case 0:
                return -1;
            case 1:
                return 3;
            case 2:
                return 2;
            case 3:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Determine if CRC protection is applied to the file.
     *
     * @return whether or not CRC protection is applied to the file
     */
    public boolean isProtected() {
        return (buffer.getByte(1) & 1) == 0;
    }

    /**
     * Get the bitrate of the frame.
     *
     * @return int
     */
    public int getBitrate() {
        int version = getVersion();
        int layer = getLayer();
        // The 0x0F mask removes sign extension, so the index is always 0..15.
        int bitrateIndex = (buffer.getByte(2) >> 4) & 0x0F;

        if (version == -1 || layer == -1 || bitrateIndex < 0) {
            return -1;
        }

        // Example: V1 Layer III maps to column 2, so index 1001 gives 128000.
        return BITRATE_INDEX[bitrateIndex][BITRATE_COL_INDEX[version][layer - 1]];
    }

    /**
     * Get the sampling rate.
     *
     * @return int
     */
    public int getSamplingRate() {
        int version = getVersion();

        if (version == -1) {
            return -1;
        }

        // Sampling rate bits 11 select the -1 row.
        return SAMPLERATE_INDEX[(buffer.getByte(2) >> 2) & 3][version];
    }

    /**
     * Get the duration of frame in msec.
     *
     * @return float
     */
    public float getDuration() {
        // Example: 1152 samples at 44100 Hz gives about 26.12 ms.
        return 1000.0f / getSamplingRate() * getNumberSamples();
    }

    /**
     * Get the number of samples per frame.
     *
     * @return int
     */
    public int getNumberSamples() {
        int coefficient = COEFFICIENTS[getVersion()][getLayer() - 1];
        return coefficient * 8 * (getLayer() == 1 ? 4 : 1);
    }

    /**
     * Get the channel mode bits of the frame.
     *
     * @return the channel mode (0-3)
     */
    public int getMode() {
        return (buffer.getByte(3) >> 6) & 3;
    }

    /**
     * Determine if the frame is padded with one extra slot.
     *
     * @return whether or not frame is padded
     */
    public boolean isPadded() {
        return ((buffer.getByte(2) >> 1) & 1) == 1;
    }

    /**
     * Get the size of this frame in bytes.
     *
     * @return int
     */
    public int getSize() {
        // This covers both an unparsed frame (-1) and a zero size.
        if (this.size <= 0) {
            throw new IllegalStateException("Invalid frame state.");
        }
        return this.size;
    }

    public String toString() {
        return String.format("V:%1$s,L:%2$s,Fs:%3$s,bitrate:%4$s,mode:%5$s,size:%6$s",
                getVersion(), getLayer(), getSamplingRate(), getBitrate(), getMode(), size);
    }

    /**
     * Example: V1 Layer III at 128000 bit/s and 44100 Hz gives 144 * 128000 / 44100 = 417 bytes,
     * or 418 when padded. Integer division truncates before padding is added.
     */
    private int calculateSize() {
        int coefficient = COEFFICIENTS[getVersion()][getLayer() - 1];
        int bitrate = getBitrate();
        int samplingRate = getSamplingRate();

        // The calculation of the frame size is different in layer I MPEG audio, which uses 4 byte slots.
        return  ((coefficient * bitrate / samplingRate) + (this.isPadded() ? 1 : 0)) * (this.getLayer() == 1 ? 4 : 1);
    }

    private boolean isModeAllowed() {
        // Only MPEG-1 Layer II restricts channel mode by bitrate. Mode 3 selects the single
        // channel column.
        if (getLayer() == 2 && getVersion() == 0) {
            int bitrateIndex = (buffer.getByte(2) >> 4) & 0x0F;
            return ALLOWED_MODES[bitrateIndex][getMode() == 3 ? 0 : 1];
        }
        return true;
    }

    @Override
    protected Mp3Frame copyTo(Mp3Frame instance) {
        // Only size is carried over; the header scratch array is not copied.
        instance.size = this.size;
        return instance;
    }
}
