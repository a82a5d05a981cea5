/*
 * Reads and writes a variable-length unsigned size in which each byte holds a continuation flag in
 * its top bit and seven value bits, with the most significant group first. bytesRequired picks the
 * byte count for put, and get rebuilds the value seven bits at a time. main round-trips a rising
 * series of sizes through put and get and checks each result.
 */
package com.belnovik.streaming.codec.mp4.systems;

import com.belnovik.codec.BitBuffer;
import com.belnovik.codec.CodecUtils;

import io.netty.buffer.Unpooled;

public class ExpandableSize {
    /**
     * Nine groups of seven bits give 63 bits, the most a non-negative long can hold.
     */
    public static final int MAX_SIZE_BYTES = 9;

    private static final long HIGHEST_LONG_BIT = Long.MIN_VALUE;

    public long sizeOfInstance;

    public void get(final BitBuffer buf) {
        boolean nextByte = buf.read();//sizeOfInstanceIsNextByte
        this.sizeOfInstance = buf.read(7);

        int bytes = 1;

        while (nextByte) {
            // Throws once nine bytes have been read and the ninth still flags another byte.
            if (bytes == MAX_SIZE_BYTES) {
                throw new RuntimeException("Expandable size too large.");
            }

            nextByte = buf.read();//sizeOfInstanceIsNextByte
            this.sizeOfInstance <<= 7;
            this.sizeOfInstance |= buf.read(7);

            bytes++;
        }
    }

    public void put(final BitBuffer buf) {
        // Zero is written as a single 0x00 byte because bytesRequired returns 0 for it, which
        // would otherwise emit nothing.
        if (this.sizeOfInstance == 0) {
            buf.write(0, 8);
        } else {
            final int bytes = bytesRequired(this.sizeOfInstance);
            if (bytes == -1) {
                throw new RuntimeException("Unsupported expandable size.");
            }

            buf.write(bytes > 1); //sizeOfInstanceIsNextByte
            // For a size of 200, bytesRequired gives 2, so this writes flag 1 with 200 >> 7 = 1
            // (0x81), and the loop then writes flag 0 with 200 & 0x7F = 72 (0x48).
            buf.write(((int) (this.sizeOfInstance >> ((bytes - 1) * 7))) & 0x7F, 7);

            int bytesRemaining = bytes - 1;

            while (bytesRemaining > 0) {
                buf.write(bytesRemaining > 1); //sizeOfInstanceIsNextByte
                buf.write(((int) (this.sizeOfInstance >> ((bytesRemaining - 1) * 7))) & 0x7F, 7);

                bytesRemaining--;
            }
        }
    }

    public static int bytesRequired(final long size) {
        long highestOneBit = Long.highestOneBit(size);
        // A negative size has its sign bit set and cannot be encoded, so -1 tells put to throw.
        if (highestOneBit == HIGHEST_LONG_BIT) {
            return -1;
        }

        int bits = 0;

        while (highestOneBit != 0) {
            highestOneBit >>>= 1;
            bits++;
        }

        // Rounds the bit count up to a multiple of 7; bits + bits / 7 is then eight bits per
        // group, so dividing by 8 gives the group count, e.g. 8 bits becomes 14 and (14 + 2) / 8 =
        // 2.
        if ((bits % 7) != 0) {
            bits += 7 - (bits % 7);
        }

        return (bits + (bits / 7)) / 8;
    }

    public static void main(final String... args) {
        BitBuffer buf = BitBuffer.newInstance(Unpooled.buffer(9, 9));

        ExpandableSize exp;
        exp = new ExpandableSize();

        long next = 1;
        while (next < 0x3FFFFFFFFFFFFFFFL) {
            exp.sizeOfInstance = next;

            buf.clear();
            exp.put(buf);

            CodecUtils.printBufferHex(buf.getBuffer(), 12);

            exp.get(buf);

            if (exp.sizeOfInstance != next) {
                throw new RuntimeException("Failed at: " + next);
            }

            next = 1 + Math.round(next * 1.001D);
        }
    }
}
