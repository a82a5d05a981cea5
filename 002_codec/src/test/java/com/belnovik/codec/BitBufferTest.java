/*
 * Exercises BitBuffer over Netty buffers in one test. It covers big-endian and little-endian bit
 * order across byte boundaries, the state of an instance after recycle, masked writes that reach
 * the buffer a whole byte at a time, write alignment, byte-array writes, clear, and little-endian
 * packing of writes.
 */
package com.belnovik.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteOrder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class BitBufferTest {

    @Test
    void bitOrdersAndByteBoundaries() {
        // Big-endian: MSB first, a 12-bit value spans a byte boundary.
        ByteBuf buf = Unpooled.wrappedBuffer(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x80});
        BitBuffer bits = BitBuffer.newInstance(buf);
        assertEquals(0, bits.read(0));
        // 0xFF then 0xF1 give 1111 1111 1111 as the first twelve bits, so the result is 0xFFF.
        assertEquals(0xFFF, bits.read(12));
        // 24 bits in the three bytes, minus the 12 read, leaves 12.
        assertEquals(12, bits.readableBits());
        assertEquals(2, buf.readerIndex(), "only the bytes being read are fetched");
        // The next four bits are the low nibble of 0xF1, 0001, so the result is 1.
        assertEquals(1, bits.read(4));
        // The third byte is 0x80, so its first bit is 1.
        assertTrue(bits.readAlign().read());
        // Reading all 32 bits of 0xFFFFFFFF fills an int, which is -1, so the top bit comes back
        // as the sign.
        assertEquals(-1, BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[]{-1, -1, -1, -1})).read(32));
        bits.recycle();

        // Little-endian (Vorbis): LSB first, the first bit read is bit 0 of the value.
        buf = Unpooled.wrappedBuffer(new byte[]{(byte) 0b1011_0110, (byte) 0b0000_0011});
        bits = BitBuffer.newInstance(buf).order(ByteOrder.LITTLE_ENDIAN);
        assertFalse(bits.read());
        // Bits 1 to 3 of 1011_0110 are 1, 1, 0, taken as value bits 0 to 2, which gives 0b011.
        assertEquals(0b011, bits.read(3));
        // Bits 4 to 7 (1, 1, 0, 1) and bits 0 and 1 of the next byte (1, 1) fill value bits 0 to
        // 5, which gives 0b11_1011.
        assertEquals(0b11_1011, bits.read(6));
        bits.recycle();
        // A recycled instance comes back big-endian with no pending bits.
        bits = BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[]{(byte) 0x80}));
        assertTrue(bits.read());
        bits.recycle();

        // Writes mask to the width, a byte reaches the buffer on its 8th bit, reads see it at once.
        ByteBuf out = Unpooled.buffer();
        bits = BitBuffer.newInstance(out);
        // -1 masked to three bits writes 111. The zero-width write adds nothing. 0x2 in six bits
        // adds 000010. That makes nine bits, so one full byte, 1110_0001 (0xE1), is in the buffer
        // and one bit is still pending.
        bits.write(-1, 3);
        bits.write(0, 0);
        bits.write(0x2, 6);
        assertEquals(1, out.writerIndex());
        assertEquals(0xE1, bits.read(8));
        // Pads the pending ninth bit to a full byte, which becomes the 0x00 between 0xE1 and 0x12.
        bits.writeAlign();
        bits.write(new byte[]{0x12});
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x00, 0x12}, java.util.Arrays.copyOf(out.array(), 3));
        bits.clear();
        assertEquals(0, out.writerIndex());
        // Little-endian packing puts 101 in bits 0 to 2 and 11111 in bits 3 to 7, which gives
        // 1111_1101, or 0xFD.
        bits.order(ByteOrder.LITTLE_ENDIAN).write(0b101, 3);
        bits.write(0b11111, 5);
        assertEquals(0xFD, out.getByte(0) & 0xFF);
        bits.recycle();
    }
}
