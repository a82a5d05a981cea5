/*
 * Runs Ogg Vorbis data through OggPageDecoder, OggSyncStateHandler and OggVorbisStreamHandler in
 * an EmbeddedChannel. The first message out is a HeaderUpdate carrying the decoded setup and the
 * three header packets, followed by audio packets with granule positions. The tests also re-encode
 * packets with OggStreamEncoder and decode them again to compare bytes, chain two streams, corrupt
 * or truncate input, drop a page, and check buffer release with an allocator that records every
 * buffer it hands out. The decode helper writes the whole input in one buffer and drains every
 * inbound message.
 */
package com.belnovik.streaming.codec.vorbis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.codec.ogg.OggPacket;
import com.belnovik.streaming.codec.ogg.OggPageDecoder;
import com.belnovik.streaming.codec.ogg.OggStreamEncoder;
import com.belnovik.streaming.codec.ogg.OggSyncStateHandler;
import com.belnovik.streaming.codec.vorbis.util.VorbisMath;

import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives a real Ogg Vorbis file (oggenc, 1.2 s of 32 kHz stereo, block sizes 512/4096, TITLE and
 * ARTIST set) through the handlers in the order the broadcast pipeline installs them.
 */
class OggVorbisStreamHandlerTest {

    /** 1.2 s at 32000 Hz, the granule position of the file's last page. */
    private static final long FILE_SAMPLES = 38400;

    @Test
    void decodesHeadersCountsSamplesAndReencodes() throws Exception {
        List<Object> out = decode(load(), new OggPageDecoder(), new OggSyncStateHandler(),
                new OggVorbisStreamHandler());

        // assertInstanceOf returns its argument cast to HeaderUpdate, so the fields can be read
        // directly.
        OggVorbisStreamHandler.HeaderUpdate update = assertInstanceOf(OggVorbisStreamHandler.HeaderUpdate.class,
                out.get(0));
        VorbisIdHeader id = update.vorbisSetup.getIdentificationHeader();
        assertEquals(2, id.getAudioChannels());
        assertEquals(32000, id.getAudioSampleRate());
        assertEquals(36000, id.getBitrateNominal());
        assertEquals(512, id.getBlockSizeZero());
        assertEquals(4096, id.getBlockSizeOne());
        // oggenc writes the keys in lower case; the lookup ignores case.
        assertEquals("Test Title", update.vorbisSetup.getCommentHeader().getFirstComment("TITLE"));
        assertEquals("Test Artist", update.vorbisSetup.getCommentHeader().getFirstComment("ARTIST"));

        // The first audio packet yields no samples; the running count never falls and ends within
        // one long block past the file's length, which the encoder trimmed on its last page.
        List<OggPacket> audio = new ArrayList<>();
        // Everything after the HeaderUpdate is an audio packet, and the cast fails if any other
        // message comes out.
        for (Object msg : out.subList(1, out.size())) {
            audio.add((OggPacket) msg);
        }
        assertEquals(0, audio.get(0).getAbsoluteGranulePosition());
        for (int i = 1; i < audio.size(); i++) {
            assertTrue(audio.get(i).getAbsoluteGranulePosition() >= audio.get(i - 1).getAbsoluteGranulePosition());
        }
        OggPacket last = audio.get(audio.size() - 1);
        assertTrue(last.isLastPacket());
        long samples = last.getAbsoluteGranulePosition();
        // Accepts from 38400 up to 42495, one 4096-sample long block past the file length.
        assertTrue(samples >= FILE_SAMPLES && samples < FILE_SAMPLES + 4096, "samples " + samples);

        // Encode as OggVorbisBroadcastHandler does, then demultiplex the pages again.
        List<OggPacket> packets = new ArrayList<>(List.of(update.headerPackets));
        packets.addAll(audio);
        // The bytes are copied out before the packets are handed to the encoder, so the comparison
        // does not rely on the packets afterwards.
        List<byte[]> expected = new ArrayList<>();
        for (OggPacket packet : packets) {
            expected.add(bytes(packet.content()));
        }
        OggStreamEncoder encoder = new OggStreamEncoder(UnpooledByteBufAllocator.DEFAULT);
        // The second argument is true for the identification header and for every audio packet,
        // and false for the comment and setup headers. flushStream, with the stream's serial
        // number, comes before any audio packet is added.
        encoder.addPacket(packets.get(0), true);
        encoder.addPacket(packets.get(1), false);
        encoder.addPacket(packets.get(2), false);
        encoder.flushStream(last.getStreamSerialNumber());
        for (OggPacket packet : audio) {
            encoder.addPacket(packet, true);
        }
        // getOutput is read before close.
        byte[] encoded = bytes(encoder.getOutput());
        encoder.close();

        List<Object> again = decode(encoded, new OggPageDecoder(), new OggSyncStateHandler());
        // An equal count means no packet was merged, split or lost by re-encoding; the loop then
        // compares each packet byte for byte.
        assertEquals(expected.size(), again.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(expected.get(i), bytes(((OggPacket) again.get(i)).content()), "packet " + i);
        }
        OggPacket lastAgain = (OggPacket) again.get(again.size() - 1);
        assertTrue(lastAgain.isLastPacket());
        // The final granule position survives re-encoding unchanged.
        assertEquals(samples, lastAgain.getAbsoluteGranulePosition());
    }

    /**
     * A chained file (two logical streams back to back) starts a new header set after the first
     * stream's last packet, and counts the second stream's samples from 0 again.
     */
    @Test
    void chainedStreamGivesSecondHeaderUpdate() throws Exception {
        byte[] file = load();
        // Both halves are byte-for-byte copies, so the two streams share the same serial number
        // and content.
        byte[] chained = new byte[2 * file.length];
        System.arraycopy(file, 0, chained, 0, file.length);
        System.arraycopy(file, 0, chained, file.length, file.length);

        List<Object> out = decode(chained, new OggPageDecoder(), new OggSyncStateHandler(),
                new OggVorbisStreamHandler());
        // Both halves emit the same number of messages, so the second HeaderUpdate sits exactly at
        // half.
        int half = out.size() / 2;
        assertInstanceOf(OggVorbisStreamHandler.HeaderUpdate.class, out.get(0));
        assertInstanceOf(OggVorbisStreamHandler.HeaderUpdate.class, out.get(half));
        assertTrue(((OggPacket) out.get(half - 1)).isLastPacket());
        // The second stream's last granule equals the first's, which only holds if counting
        // restarted at 0.
        assertEquals(((OggPacket) out.get(half - 1)).getAbsoluteGranulePosition(),
                ((OggPacket) out.get(out.size() - 1)).getAbsoluteGranulePosition());
    }

    @Test
    void rejectsCorruptPageAndTruncatedHeaders() throws Exception {
        byte[] file = load();
        // The audio page (the third and last) with one body byte changed fails its checksum and is
        // dropped: the headers still come through, no audio does.
        byte[] corrupt = file.clone();
        // The last byte of the file is in the body of the final, audio page.
        corrupt[corrupt.length - 1] ^= 0x01;
        List<Object> out = decode(corrupt, new OggPageDecoder(), new OggSyncStateHandler(),
                new OggVorbisStreamHandler());
        // Only the HeaderUpdate is left, because every audio packet was on the dropped page.
        assertEquals(1, out.size());
        assertInstanceOf(OggVorbisStreamHandler.HeaderUpdate.class, out.get(0));

        OggPacket[] headers = ((OggVorbisStreamHandler.HeaderUpdate) out.get(0)).headerPackets;
        // Setup header cut in half: reading runs past the end of the packet.
        ByteBuf setup = headers[2].content();
        assertThrows(VorbisException.class,
                () -> VorbisPacketCoder.decodeSetupHeader(setup.slice(0, setup.readableBytes() / 2), 2));
        // Comment header cut inside the vendor string: its length points past the end.
        assertThrows(VorbisException.class,
                () -> VorbisPacketCoder.decodeCommentHeader(headers[1].content().slice(0, 20)));
    }

    /** A page of an unknown version is skipped, and the pages after it decode. */
    @Test
    void resyncsAfterPageOfUnknownVersion() throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel(new OggPageDecoder(), new OggSyncStateHandler());
        // Five bytes, the capture pattern and then version 1, make the decoder throw; the same
        // channel still accepts the whole file afterwards.
        assertThrows(DecoderException.class,
                () -> channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {'O', 'g', 'g', 'S', 1})));
        channel.writeInbound(Unpooled.wrappedBuffer(load()));
        // The first packet of the file comes through after the failed page.
        assertInstanceOf(OggPacket.class, channel.readInbound());
    }

    /**
     * Packets larger than the room left on a 300-byte page, the last one included, go on over
     * continued pages; a lost page costs only the packet it held a part of; every buffer is
     * released once the stream has ended or the channel has closed.
     */
    @Test
    void packetsSpanPagesThroughEncoderAndSyncState() throws Exception {
        TrackingAllocator alloc = new TrackingAllocator();
        // Pages are limited to 300 bytes, so each 600-byte packet has to go on over continued
        // pages.
        OggStreamEncoder encoder = new OggStreamEncoder(300, alloc);
        // Packet sizes are 1, 600, 10 and 600 bytes; only packet 0 is marked as a header and only
        // packet 3 as the last.
        byte[][] contents = {new byte[1], new byte[600], "ten bytes!".getBytes(), new byte[600]};
        int[] ends = new int[contents.length];
        for (int i = 0; i < contents.length; i++) {
            OggPacket packet = OggPacket.newInstance(alloc);
            packet.content().writeBytes(contents[i]);
            packet.setHeaderPacket(i == 0);
            packet.setLastPacket(i == contents.length - 1);
            // The returned value is used below as the byte offset in the output up to which pages
            // exist after that packet was added.
            ends[i] = encoder.addPacket(packet, true);
        }
        byte[] encoded = bytes(encoder.getOutput());
        encoder.close();
        // Closing the encoder must have released every packet and page buffer taken from alloc.
        assertTrue(alloc.allReleased());

        List<Object> out = decode(encoded, new OggPageDecoder(), new OggSyncStateHandler());
        assertEquals(contents.length, out.size());
        for (int i = 0; i < contents.length; i++) {
            assertArrayEquals(contents[i], bytes(((OggPacket) out.get(i)).content()), "packet " + i);
        }

        // Without its second page, which holds the first 510 bytes of packet 1.
        byte[] lossy = new byte[encoded.length - (ends[1] - ends[0])];
        // Copies the output up to ends[0] and from ends[1] onward, leaving out the bytes between
        // them.
        System.arraycopy(encoded, 0, lossy, 0, ends[0]);
        System.arraycopy(encoded, ends[1], lossy, ends[0], encoded.length - ends[1]);
        out = decode(lossy, new OggPageDecoder(), new OggSyncStateHandler());
        // Packets 0, 2 and 3 survive, so packet 2 is at index 1 and packet 3 at index 2.
        assertEquals(3, out.size());
        assertArrayEquals(contents[2], bytes(((OggPacket) out.get(1)).content()));
        assertArrayEquals(contents[3], bytes(((OggPacket) out.get(2)).content()));

        // Closed while packet 1 spans its first two pages.
        EmbeddedChannel channel = new EmbeddedChannel(new OggPageDecoder(), new OggSyncStateHandler());
        TrackingAllocator channelAlloc = new TrackingAllocator();
        // Buffers the handlers take from the channel's allocator are now recorded, while the input
        // itself is wrapped separately.
        channel.config().setAllocator(channelAlloc);
        // Only packet 0 is complete in these bytes, and packet 1 is partly assembled when finish
        // closes the channel.
        channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOf(encoded, ends[1])));
        ((OggPacket) channel.readInbound()).release();
        channel.finish();
        assertTrue(channelAlloc.allReleased());
    }

    /** 1000 entries in three dimensions give ten lookup values, as 10^3 is 1000. */
    @Test
    void lookupValuesOfExactPower() {
        // The result is the largest r with r^3 <= 1000; 10^3 equals 1000 exactly, and 11^3 = 1331
        // is too large.
        assertEquals(10, VorbisMath.lookupOneValues(1000, 3));
    }

    private static List<Object> decode(byte[] data, ChannelHandler... handlers) {
        EmbeddedChannel channel = new EmbeddedChannel(handlers);
        // The whole input goes in as one buffer, so any splitting happens inside the decoders.
        channel.writeInbound(Unpooled.wrappedBuffer(data));
        List<Object> out = new ArrayList<>();
        for (Object msg; (msg = channel.readInbound()) != null; ) {
            out.add(msg);
        }
        return out;
    }

    private static byte[] bytes(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        // getBytes leaves the reader index where it was, so the same content can be read again
        // later.
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }

    private static byte[] load() throws Exception {
        try (InputStream in = OggVorbisStreamHandlerTest.class.getResourceAsStream("/tone.ogg")) {
            return in.readAllBytes();
        }
    }

    /** Hands out heap buffers and keeps them, so a test can check that all were released. */
    private static final class TrackingAllocator extends AbstractByteBufAllocator {
        /**
         * Every buffer handed out is kept here for the allocator's whole life, so allReleased can
         * check each one.
         */
        private final List<ByteBuf> buffers = new ArrayList<>();

        @Override
        protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
            ByteBuf buf = Unpooled.buffer(initialCapacity, maxCapacity);
            buffers.add(buf);
            return buf;
        }

        @Override
        protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
            // Direct requests are served as heap buffers so that they are recorded too.
            return newHeapBuffer(initialCapacity, maxCapacity);
        }

        @Override
        public boolean isDirectBufferPooled() {
            return false;
        }

        boolean allReleased() {
            // A reference count of 0 means fully released; with no buffers at all the check is
            // true.
            return buffers.stream().allMatch(buf -> buf.refCnt() == 0);
        }
    }
}
