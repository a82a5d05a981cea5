package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

import io.netty.buffer.ByteBuf;

/**
 * Media Data Box (mdat).
 */
public class MediaDataBox extends Box {
    /** Number of bytes of the data. */
    public long dataSize;

    /** Constructs a new media data box. */
    public MediaDataBox() {
        super(Type.MEDIA_DATA.value);
    }

    @Override
    public void setupSize() {
        // Covers the header plus a payload written elsewhere: dataSize 1000 gives 1008.
        this.size = EMPTY_SIZE + this.dataSize;
    }

    @Override
    protected void getRest(BitBuffer buffer) {
        // The data payload is not read by this box.
    }

    @Override
    protected void putRest(BitBuffer buffer) {
        // The data payload is not written by this box.
    }

    /**
     * Copies payload bytes from src to out, at most what remains of this box and what src holds.
     * Call after put(BitBuffer) has written the header.
     */
    public void put(ByteBuf src, ByteBuf out) {
        int length = (int) Math.min(remaining(), src.readableBytes());
        out.writeBytes(src, length);
        handled += length;
    }
}
