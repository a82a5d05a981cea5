/*
 * Reads and writes bit fields over a ByteBuf, keeping one partial byte for each direction in its
 * own fields. Callers take an instance with newInstance, may switch the order, and must call
 * recycle when done. The ByteBuf stays owned by the caller throughout.
 */
package com.belnovik.codec;

import java.nio.ByteOrder;

import io.netty.buffer.ByteBuf;
import io.netty.util.Recycler;

/**
 * Bit level reader and writer over a {@link ByteBuf}.
 * <p/>
 * Reads consume the reader index of the buffer one byte at a time, fetching a byte only when its
 * first bit is needed. Writes append at the writer index, and a byte is written as soon as its 8th
 * bit is set. Read and write positions are independent.
 * <p/>
 * In {@link ByteOrder#BIG_ENDIAN} order (the default) bits are taken from the most significant bit
 * of each byte downward and the first bit is the most significant bit of a value. In
 * {@link ByteOrder#LITTLE_ENDIAN} order (Vorbis bit packing) bits are taken from the least
 * significant bit upward and the first bit is bit 0 of a value.
 * <p/>
 * Instances are pooled; the wrapped buffer is neither retained nor released.
 */
public final class BitBuffer {
    /**
     * Netty's pool; newObject runs only when no recycled instance is free.
     */
    private static final Recycler<BitBuffer> RECYCLER = new Recycler<BitBuffer>() {
        @Override
        protected BitBuffer newObject(Recycler.Handle<BitBuffer> handle) {
            return new BitBuffer(handle);
        }
    };

    private final Recycler.Handle<BitBuffer> handle;
    private ByteBuf buffer;
    private boolean littleEndian;
    /**
     * Byte being read and the number of its bits already consumed; 0 means no byte is pending.
     */
    private int readByte;
    private int readBits;
    /**
     * Byte being written and the number of its bits already set; 0 means no byte is pending.
     */
    private int writeByte;
    private int writeBits;

    private BitBuffer(Recycler.Handle<BitBuffer> handle) {
        this.handle = handle;
    }

    /**
     * Take an instance from the pool, wrapping the given buffer in big-endian order.
     *
     * @param buf buffer to read from and write to, not retained
     * @return bit buffer
     */
    public static BitBuffer newInstance(ByteBuf buf) {
        BitBuffer bitBuffer = RECYCLER.get();
        bitBuffer.buffer = buf;
        bitBuffer.littleEndian = false;
        // A recycled instance may still hold bits from its last use, so they are dropped here.
        bitBuffer.resetBits();
        return bitBuffer;
    }

    public BitBuffer order(ByteOrder order) {
        this.littleEndian = order == ByteOrder.LITTLE_ENDIAN;
        return this;
    }

    public boolean read() {
        if (readBits == 0) {
            // A byte is fetched only when the last one is used up; on an empty ByteBuf Netty's
            // readByte throws IndexOutOfBoundsException.
            readByte = buffer.readByte() & 0xFF;
        }
        // For byte 0xB4 (10110100) the first bit read is 1 in big-endian order (bit 7) and 0 in
        // little-endian order (bit 0).
        int bit = littleEndian ? (readByte >> readBits) & 1 : (readByte >> (7 - readBits)) & 1;
        // The mask wraps 8 back to 0, marking the byte as used up so the next read fetches
        // another.
        readBits = (readBits + 1) & 7;
        return bit == 1;
    }

    /**
     * Read up to 32 bits. Values narrower than 32 bits are zero-extended; read(0) returns 0.
     *
     * @param bits number of bits
     * @return value
     */
    public int read(int bits) {
        int value = 0;
        for (int i = 0; i < bits; i++) {
            int bit = read() ? 1 : 0;
            if (littleEndian) {
                // Reading bits 1, 1, 0 gives 6 in big-endian order and 3 in little-endian order.
                value |= bit << i;
            } else {
                value = (value << 1) | bit;
            }
        }
        return value;
    }

    public void read(byte[] dst) {
        for (int i = 0; i < dst.length; i++) {
            // Bytes go through the bit path, so they are read correctly even when the position is
            // not on a byte boundary.
            dst[i] = (byte) read(8);
        }
    }

    public void write(boolean bit) {
        if (bit) {
            // Little-endian fills a byte from bit 0 upward, big-endian from 0x80 downward; a zero
            // bit only moves the count.
            writeByte |= littleEndian ? 1 << writeBits : 0x80 >> writeBits;
        }
        if (++writeBits == 8) {
            buffer.writeByte(writeByte);
            writeByte = 0;
            writeBits = 0;
        }
    }

    /**
     * Write the low bits of the value; higher bits are ignored.
     *
     * @param value value
     * @param bits number of bits, up to 32
     */
    public void write(int value, int bits) {
        for (int i = 0; i < bits; i++) {
            // The unsigned shift keeps the sign bit from spreading, so write(5, 3) in big-endian
            // order sets bits 1, 0, 1.
            write(((value >>> (littleEndian ? i : bits - 1 - i)) & 1) == 1);
        }
    }

    public void write(byte[] src) {
        for (byte b : src) {
            write(b, 8);
        }
    }

    /**
     * @return number of bits left to read
     */
    public int readableBits() {
        // With 3 bytes unread and 2 bits used of the current byte, this gives 24 + 6 = 30.
        return buffer.readableBytes() * 8 + (readBits == 0 ? 0 : 8 - readBits);
    }

    /**
     * Drop the unread rest of a partly read byte.
     */
    public BitBuffer readAlign() {
        // readByte keeps its old value, but it is reloaded before any further bit is read.
        readBits = 0;
        return this;
    }

    /**
     * Pad a partly written byte with zero bits and write it.
     */
    public BitBuffer writeAlign() {
        // After big-endian bits 1, 1, 1, this writes 0xE0.
        if (writeBits != 0) {
            buffer.writeByte(writeByte);
            writeByte = 0;
            writeBits = 0;
        }
        return this;
    }

    /**
     * Clear the wrapped buffer and drop pending bits.
     */
    public void clear() {
        // Clearing resets both indices of the ByteBuf, so any pending bits would no longer belong
        // to it.
        buffer.clear();
        resetBits();
    }

    public ByteBuf getBuffer() {
        return buffer;
    }

    /**
     * Return this instance to the pool. The wrapped buffer is not released.
     */
    public void recycle() {
        // The reference is dropped so the pooled instance does not keep the caller's buffer
        // reachable.
        buffer = null;
        handle.recycle(this);
    }

    private void resetBits() {
        readByte = 0;
        readBits = 0;
        writeByte = 0;
        writeBits = 0;
    }
}
