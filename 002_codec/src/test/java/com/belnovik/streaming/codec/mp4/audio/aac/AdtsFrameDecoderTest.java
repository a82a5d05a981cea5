/*
 * Feeds an ADTS AAC resource through AdtsFrameDecoder in an EmbeddedChannel, split into small
 * chunks or with a false sync word and garbage around it, and checks the frames that come out. The
 * public helpers are also used by FragmentedMp4Test as a source of AAC frames.
 */
package com.belnovik.streaming.codec.mp4.audio.aac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

public class AdtsFrameDecoderTest {
    /** sine.aac: ADTS AAC LC, 22050 Hz stereo, 34 frames. */
    public static byte[] resource(String name) throws Exception {
        try (InputStream in = AdtsFrameDecoderTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    public static List<AdtsFrame> decode(byte[] data, int chunk) {
        // Each call builds a fresh channel, so no decoder state carries over between calls; the
        // caller must release the frames returned.
        EmbeddedChannel channel = new EmbeddedChannel(new AdtsFrameDecoder());
        for (int i = 0; i < data.length; i += chunk) {
            channel.writeInbound(Unpooled.wrappedBuffer(data, i, Math.min(chunk, data.length - i)));
        }
        List<AdtsFrame> out = new ArrayList<>();
        for (Object msg; (msg = channel.readInbound()) != null; ) {
            out.add((AdtsFrame) msg);
        }
        return out;
    }

    @Test
    void decodesFramesFromChunks() throws Exception {
        byte[] aac = resource("sine.aac");
        // Chunks of 29 bytes are far smaller than a frame, so frames arrive split across many
        // writes.
        List<AdtsFrame> frames = decode(aac, 29);
        // The first frame only establishes synchronization.
        assertEquals(33, frames.size());
        int total = 0;
        for (AdtsFrame frame : frames) {
            assertEquals(22050, frame.samplingFrequency());
            assertEquals(2, frame.header.fixedHeader.channelConfiguration);
            // The frame length field counts the header too, and content() holds the whole frame,
            // header included.
            assertEquals(frame.header.variableHeader.frameLength, frame.content().readableBytes());
            total += frame.content().readableBytes();
            frame.release();
        }
        // Reads the 13-bit frame length from the first header: the low two bits of byte 3 become
        // bits 12 and 11, byte 4 becomes bits 10 to 3, and the top three bits of byte 5 become
        // bits 2 to 0. For example, 0x01, 0x20, 0x40 give 2048 + 256 + 2 = 2306. Adding the
        // dropped first frame to the emitted bytes must give the file length.
        assertEquals(aac.length, total + ((aac[3] & 0x3) << 11 | (aac[4] & 0xFF) << 3 | (aac[5] & 0xFF) >> 5));
    }

    @Test
    void recoversFromLostSync() throws Exception {
        byte[] aac = resource("sine.aac");
        int cut = 0;
        for (int i = 0; i < 10; i++) {
            // Adds up the same length field over ten frames to reach the offset of the eleventh.
            cut += (aac[cut + 3] & 0x3) << 11 | (aac[cut + 4] & 0xFF) << 3 | (aac[cut + 5] & 0xFF) >> 5;
        }
        // The seven leading bytes have a length field of (0x80 & 3) << 11 | 0 << 3 | 0x1F >> 5 =
        // 0, which is shorter than any header.
        ByteBuf data = Unpooled.buffer();
        // A sync word whose frame length is too short, then valid frames with garbage inside.
        data.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x00, 0x1F, (byte) 0xFC});
        data.writeBytes(aac, 0, cut).writeZero(300).writeBytes(aac, cut, aac.length - cut);
        // Two synchronizations at one dropped frame each give 34 - 2 = 32 frames.
        List<AdtsFrame> frames = decode(java.util.Arrays.copyOf(data.array(), data.writerIndex()), 1000);
        // One frame is dropped on each synchronization.
        assertEquals(32, frames.size());
        for (AdtsFrame frame : frames) {
            assertEquals(22050, frame.samplingFrequency());
            frame.release();
        }
    }
}
