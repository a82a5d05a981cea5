/*
 * Reads and writes the decoder configuration fields and an optional slot for decoder specific
 * info. The 13 fixed bytes are 1 of object type, 1 holding the 6-bit stream type with the upstream
 * and reserved bits, 3 of buffer size, and 4 for each of the two bitrates.
 */
package com.belnovik.streaming.codec.mp4.systems;

import com.belnovik.codec.BitBuffer;

/**
 * DecoderConfigDescriptor of ISO/IEC 14496-1: 13 fixed bytes, then at most one decoder specific
 * info. A decoder specific info is read only into an instance already set in decSpecificInfo;
 * otherwise its bytes are skipped.
 */
public class DecoderConfigDescriptor extends BaseDescriptor {
    /**
     * Size of the fixed fields.
     */
    public static final int BASE_SIZE = 13;

    public enum ObjectType {
        AUDIO_ISO(0x40);

        public final int value;

        ObjectType(final int value) {
            this.value = value;
        }
    }

    public enum StreamType {
        AS(0x05);

        public final int value;

        StreamType(final int value) {
            this.value = value;
        }
    }

    /**
     * Base of the decoder specific information (tag DecSpecificInfo).
     */
    public abstract static class DecoderSpecificInfo extends BaseDescriptor {
        protected DecoderSpecificInfo() {
            super(Tag.DEC_SPECIFIC_INFO.value);
        }
    }

    public int objectTypeIndication;
    public int streamType;
    public boolean upStream;
    public int bufferSizeDB;
    public long maxBitrate;
    public long avgBitrate;

    /**
     * A one-slot array: the field is final, but callers fill or clear the slot, and both get and
     * put test it for null.
     */
    public final DecoderSpecificInfo[] decSpecificInfo = new DecoderSpecificInfo[1];

    public DecoderConfigDescriptor() {
        super(Tag.DECODER_CONFIG_DESC.value);
    }

    public void setObjectType(final ObjectType type) {
        this.objectTypeIndication = type.value;
    }

    public void setStreamType(final StreamType type) {
        this.streamType = type.value;
    }

    @Override
    protected void descriptorGet(final BitBuffer buf) {
        this.objectTypeIndication = buf.read(8);
        this.streamType = buf.read(6);
        this.upStream = buf.read();
        buf.read(); // reserved
        this.bufferSizeDB = buf.read(24);
        this.maxBitrate = buf.read(32) & 0xFFFFFFFFL;
        this.avgBitrate = buf.read(32) & 0xFFFFFFFFL;

        // Anything past the 13 fixed bytes is trailing content; with no slot set it is skipped
        // byte by byte, e.g. a sizeOfInstance of 20 skips 7 bytes.
        if (this.size.sizeOfInstance > BASE_SIZE) {
            // A set slot reads one descriptor of its own declared size; any bytes beyond it within
            // this descriptor are not skipped.
            if (this.decSpecificInfo[0] != null) {
                this.decSpecificInfo[0].get(buf);
            } else {
                for (long i = BASE_SIZE; i < this.size.sizeOfInstance; i++) {
                    buf.read(8);
                }
            }
        }
    }

    @Override
    protected void descriptorPut(final BitBuffer buf) {
        buf.write(this.objectTypeIndication, 8);
        buf.write(this.streamType, 6);
        buf.write(this.upStream);
        // The reserved bit is written as 1 and ignored when read.
        buf.write(true); // reserved
        buf.write(this.bufferSizeDB, 24);
        // The bitrates are kept unsigned in longs; the cast writes their low 32 bits.
        buf.write((int) this.maxBitrate, 32);
        buf.write((int) this.avgBitrate, 32);

        // sizeOfInstance is not updated here, so it must already include the info's fullSize.
        if (this.decSpecificInfo[0] != null) {
            this.decSpecificInfo[0].put(buf);
        }
    }
}
