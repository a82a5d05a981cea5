package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * ISO base media file format media header box (mdhd).
 */
public class MediaHeaderBox extends FullBox {
    /** Box size, when version is 0. */
    public static final int SIZE_0 = FULL_EMPTY_SIZE + 4 * 4 + 4;
    /** Box size, when version is 1. */
    public static final int SIZE_1 = FULL_EMPTY_SIZE + 8 * 3 + 4 + 4;
    /** Box version 0. */
    public static final byte VERSION_0 = 0;
    /** Box version 1. */
    public static final byte VERSION_1 = 1;
    /** Defaults for no flag set. */
    public static final int FLAGS = 0;
    /** Default language value. */
    public static final String LANGUAGE_UNDETERMINED = "und";
    /**
     * Letters are stored as char minus 0x60, so 'a'..'z' map to 1..26 and fit in 5 bits.
     */
    private static final byte LANGUAGE_OFFSET = 0x60;
    /** Seconds since midnight 1904-01-01. */
    public long creationTime;
    /** Seconds since midnight 1904-01-01. */
    public long modificationTime;
    /** Number of time units per seconds. */
    public long timescale;
    /** Duration in time units. */
    public long duration;
    /** Packed ISO-639-2/T languages code. */
    public final byte[] language = new byte[3];
    /** Pre-defined content. */
    public short predefined;

    public MediaHeaderBox(byte version) {
        // VERSION_1 is passed as the highest accepted version so both 0 and 1 pass validation. The
        // requested version is applied below.
        super(VARIABLE_SIZE, Box.Type.MEDIA_HEADER.value, MediaHeaderBox.VERSION_1, FLAGS);
        if (version != VERSION_0 && version != VERSION_1) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        // SIZE_0 = 12 + 16 + 4 = 32; SIZE_1 = 12 + 24 + 4 + 4 = 44.
        this.size = (version == VERSION_0 ? SIZE_0 : SIZE_1);
        this.version = version;
        // "und" is stored as 21, 14, 4.
        setupLanguage(LANGUAGE_UNDETERMINED);
        this.predefined = 0;
    }
    @Override
    public void setupSize() {
        // Size follows the version, so call this again after changing version.
        this.size = (this.version == VERSION_0 ? SIZE_0 : SIZE_1);
    }

    /**
     * Sets up the language code.
     * Only use lower case characters.
     *
     * @param languageCode
     *            the language three letter ISO 639-2/T code
     * @throws IllegalArgumentException if the string length is not 3
     */
    public void setupLanguage(String languageCode) {
        if (languageCode.length() != 3) {
            throw new IllegalArgumentException(
                    "Expected a three-letter language code.");
        }
        for (int i = 0; i < 3; i++) {
            // Only lower-case letters land in the 5-bit range 1..26.
            this.language[i] = (byte) (languageCode.charAt(i)
                    - LANGUAGE_OFFSET);
        }
    }

    @Override
    protected void fullBoxGet(BitBuffer buffer) {
        // The version was read by FullBox before this body, so it selects the 64- or 32-bit time
        // layout.
        if (this.version == VERSION_1) {
            this.creationTime = buffer.read(32);
            this.creationTime = this.creationTime << 32 | (buffer.read(32) & 0xffffffffL);
            this.modificationTime = buffer.read(32);
            this.modificationTime = this.modificationTime << 32 | (buffer.read(32) & 0xffffffffL);
            this.timescale = buffer.read(32) & 0xffffffffL;
            // timescale is 32 bits in both versions.
            this.duration = buffer.read(32);
            this.duration = this.duration << 32 | (buffer.read(32) & 0xffffffffL);
        } else {
            this.creationTime = buffer.read(32) & 0xffffffffL;
            this.modificationTime = buffer.read(32) & 0xffffffffL;
            this.timescale = buffer.read(32) & 0xffffffffL;
            this.duration = buffer.read(32) & 0xffffffffL;
        }

        // One zero pad bit and three 5-bit letters fill 16 bits before pre_defined.
        if (buffer.read()) { // 0 reserved padding bit
            throw new RuntimeException("Unexpected padding bit.");
        }
        for (int i = 0; i < this.language.length; i++) {
            this.language[i] = (byte) buffer.read(5);
        }

        this.predefined = (short) buffer.read(16);
    }

    @Override
    protected void fullBoxPut(BitBuffer buffer) {
        if (this.version == VERSION_1) {
            // High word first, as the stream is big-endian.
            buffer.write((int) (this.creationTime >>> 32), 32);
            buffer.write((int) this.creationTime, 32);
            buffer.write((int) (this.modificationTime >>> 32), 32);
            buffer.write((int) this.modificationTime, 32);
            buffer.write((int) this.timescale, 32);
            buffer.write((int) (this.duration >>> 32), 32);
            buffer.write((int) this.duration, 32);
        } else {
            buffer.write((int) this.creationTime, 32);
            buffer.write((int) this.modificationTime, 32);
            buffer.write((int) this.timescale, 32);
            buffer.write((int) this.duration, 32);
        }

        // 1 pad bit + 15 language bits = 16 bits, keeping pre_defined byte-aligned.
        buffer.write(false); // 0 reserved padding bit
        for (byte letter : this.language) {
            buffer.write(letter, 5);
        }

        buffer.write(this.predefined, 16);
    }
}
