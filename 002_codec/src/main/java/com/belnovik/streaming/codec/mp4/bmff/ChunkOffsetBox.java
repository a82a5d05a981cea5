package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Chunk offset box (stco) as defined in ISO/IEC 14496-12.
 * Always version 0. Does not support file sizes wider than 32 bits.
 */
public class ChunkOffsetBox extends FullBox {
    /** Box type code. */
    public static final int TYPE = BmffUtil.asInt("stco");
    /** Default box version, 0.*/
    public static final byte VERSION = 0;
    /** Defaults for no flag set. */
    public static final int FLAGS = 0;
    /** Entry count. */
    public long entryCount;
    /** Constructs a new chunk offset box with version 0 and flags 0. */
    public ChunkOffsetBox() {
        // Variable size, although setupSize always yields the same value.
        super(VARIABLE_SIZE, TYPE, VERSION, FLAGS);
    }
    @Override
    public void setupSize() {
        // 12-byte full box header plus the 4-byte entry count = 16, with no entries.
        this.size = FULL_EMPTY_SIZE + 4;
    }
    @Override
    protected void fullBoxGet(BitBuffer buffer) {
        // Masked to keep the 32-bit count unsigned. Only an empty table is accepted because
        // entries are not modelled.
        this.entryCount = buffer.read(32) & 0xffffffffL;
        if (this.entryCount != 0) {
            throw new UnsupportedOperationException("Chunk offset entries not supported.");
        }
    }
    @Override
    protected void fullBoxPut(BitBuffer buffer) {
        buffer.write((int) this.entryCount, 32);
        if (this.entryCount != 0) {
            throw new UnsupportedOperationException("Chunk offset entries not supported.");
        }
    }
}
