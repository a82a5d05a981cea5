/*
 * Feeds an MPEG audio resource through Mp3FrameDecoder in an EmbeddedChannel, split into small
 * chunks or with garbage added, and checks how many frames come out and what their headers hold.
 * The helpers load a classpath resource, write it as wrapped slices of a fixed chunk size, and
 * then drain every inbound message.
 */
package com.belnovik.streaming.codec.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

class Mp3FrameDecoderTest {
    /** sine.mp3: MPEG-2 Layer III, 22050 Hz, 32 kbit/s, 60 frames of 104 or 105 bytes. */
    static byte[] resource(String name) throws Exception {
        try (InputStream in = Mp3FrameDecoderTest.class.getResourceAsStream("/" + name)) {
            // getResourceAsStream returns null for a missing resource, and readAllBytes then
            // throws NullPointerException.
            return in.readAllBytes();
        }
    }

    static List<Object> decode(EmbeddedChannel channel, byte[] data, int chunk) {
        for (int i = 0; i < data.length; i += chunk) {
            // Math.min shortens the last slice; for example, 100 bytes in chunks of 37 go in as
            // 37, 37 and 26.
            channel.writeInbound(Unpooled.wrappedBuffer(data, i, Math.min(chunk, data.length - i)));
        }
        List<Object> out = new ArrayList<>();
        for (Object msg; (msg = channel.readInbound()) != null; ) {
            out.add(msg);
        }
        return out;
    }

    @Test
    void decodesFramesFromChunks() throws Exception {
        // Chunks of 37 bytes are smaller than a 104-byte frame, so every frame has to be put
        // together from three or more writes.
        List<Object> frames = decode(new EmbeddedChannel(new Mp3FrameDecoder()), resource("sine.mp3"), 37);
        // The first two frames only establish synchronization.
        assertEquals(58, frames.size());
        for (Object msg : frames) {
            Mp3Frame frame = (Mp3Frame) msg;
            assertEquals(32000, frame.getBitrate());
            assertEquals(22050, frame.getSamplingRate());
            // A padded frame is one byte longer than an unpadded one.
            assertEquals(frame.isPadded() ? 105 : 104, frame.getSize());
            assertEquals(frame.getSize(), frame.content().readableBytes());
            frame.release();
        }
    }

    @Test
    void recoversFromLostSync() throws Exception {
        byte[] mp3 = resource("sine.mp3");
        // Garbage after the 10th frame, and before the first.
        int cut = 0;
        for (int i = 0; i < 10; i++) {
            // Bit 0x02 of header byte 2 is the padding flag, so this walks ten frames of 104 or
            // 105 bytes to the offset of the eleventh.
            cut += (mp3[cut + 2] & 0x02) != 0 ? 105 : 104;
        }
        ByteBuf data = Unpooled.buffer();
        // Five bytes of garbage go ahead of the first real frame, and 300 zero bytes go at the
        // cut.
        data.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x01, 0x00, 0x00});
        data.writeBytes(mp3, 0, cut).writeZero(300).writeBytes(mp3, cut, mp3.length - cut);
        // Two synchronizations at two dropped frames each give 60 - 4 = 56 frames.
        List<Object> frames = decode(new EmbeddedChannel(new Mp3FrameDecoder()), java.util.Arrays.copyOf(data.array(), data.writerIndex()), 1000);
        // Two frames are dropped on each synchronization.
        assertEquals(56, frames.size());
        for (Object msg : frames) {
            Mp3Frame frame = (Mp3Frame) msg;
            // Every frame that comes out must still parse as a header, so none was built from the
            // garbage.
            assertTrue(frame.parseHeader());
            assertEquals(32000, frame.getBitrate());
            frame.release();
        }
    }
}
