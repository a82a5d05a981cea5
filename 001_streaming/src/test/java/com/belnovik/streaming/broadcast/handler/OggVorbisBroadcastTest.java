/*
 * Checks the Ogg Vorbis broadcast end to end and at handler level. The socket tests push Ogg files
 * through a real source connection. Each listener's bytes are parsed back into packets with the
 * same OggPageDecoder and OggSyncStateHandler and compared with the file's packets. The
 * embedded-channel test wires those handlers to OggVorbisBroadcastHandler and inspects the
 * HeaderUpdate messages between them. Metadata is checked through the MetadataEvents that
 * TestServer collects.
 */
package com.belnovik.streaming.broadcast.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.codec.ogg.OggPacket;
import com.belnovik.streaming.codec.ogg.OggPageDecoder;
import com.belnovik.streaming.codec.ogg.OggSyncStateHandler;
import com.belnovik.streaming.codec.vorbis.OggVorbisStreamHandler;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An Icecast source sends tone.ogg twice to /ogg, which makes a chained Ogg stream of two logical
 * streams with the same serial number. One listener is there from the start, another joins
 * between the two streams.
 */
class OggVorbisBroadcastTest {

    @Test
    void listenersGetOwnOggStreamsAndMetadataIsPublished() throws Exception {
        byte[] tone = TestServer.resource("tone.ogg");
        // The expected packet sequence of one logical stream, parsed from the file itself.
        List<OggPacket> sent = packets(tone);
        try (TestServer server = new TestServer();
             Socket source = server.request("SOURCE /ogg ICE/1.0",
                     "Authorization: Basic " + TestServer.CREDENTIALS, "Content-Type: application/ogg")) {
            String sourceHead = TestServer.readHead(source.getInputStream());
            // (?s) lets .* cross line breaks, so the pattern can match a whole head. Only the 200
            // status is checked, not the protocol token.
            assertTrue(sourceHead.matches("(?s)\\S+ 200 .*"), sourceHead);
            OutputStream sourceOut = source.getOutputStream();

            try (Socket first = listen(server)) {
                // Written only after the first listener is attached, so that listener receives the
                // whole logical stream, header packets included.
                sourceOut.write(tone);
                // Blocks until one packet marked last arrives, which is the end of the file's
                // logical stream.
                List<OggPacket> firstStream = receive(first.getInputStream(), 1);
                assertPackets(sent, firstStream);
                OggPacket firstLast = firstStream.get(firstStream.size() - 1);
                // Counted from 0: the last granule is the file's 1.2 s at 32 kHz, plus at most the
                // one long block that the encoder trimmed on its last page.
                long samples = firstLast.getAbsoluteGranulePosition();
                assertTrue(samples >= 38400 && samples < 38400 + 4096, "samples " + samples);

                try (Socket late = listen(server)) {
                    // The second copy starts a new logical stream with the same serial number, and
                    // both listeners read it next.
                    sourceOut.write(tone);
                    // The first listener gets the new headers of the second logical stream.
                    assertPackets(sent, receive(first.getInputStream(), 1));
                    // The late listener's stream starts with the headers, and its granules count
                    // from 0 as the first listener's did.
                    List<OggPacket> lateStream = receive(late.getInputStream(), 1);
                    assertPackets(sent, lateStream);
                    assertEquals(samples, lateStream.get(lateStream.size() - 1).getAbsoluteGranulePosition());
                }
            }
            // The stream's comments became the mount's metadata, once per logical stream.
            List<String> metadata = new ArrayList<>();
            // Scanned after the sockets close. Only MetadataEvents count, in the order the bus
            // received them.
            for (StreamingContext.Event event : server.events) {
                if (event instanceof StreamingContext.Event.MetadataEvent) {
                    StreamingContext.Event.MetadataEvent metadataEvent = (StreamingContext.Event.MetadataEvent) event;
                    MetadataUtil.StreamMetadata meta = MetadataUtil.metadataFor(metadataEvent.metadata);
                    metadata.add(metadataEvent.uri.getPath() + " " + meta.artist + " - " + meta.title);
                }
            }
            // Two equal entries, one for each copy of tone.ogg, since both copies carry the same
            // comments.
            assertEquals(List.of("/ogg Test Artist - Test Title", "/ogg Test Artist - Test Title"), metadata);
        }
    }

    /**
     * A listener that joins within the first logical stream counts that stream from where it
     * joined, and the next stream the same as a listener that was there from the start.
     * tone-pages.ogg is tone.ogg with a page for every 0.1 s of audio.
     */
    @Test
    void listenerJoiningMidStreamGetsTheNextStreamsGranules() throws Exception {
        byte[] paged = TestServer.resource("tone-pages.ogg");
        try (TestServer server = new TestServer()) {
            // Without a burst, a listener's first packet is the next one the source sends.
            server.server.getContext().getMountPoint(URI.create("/ogg")).setBurstTime(0);
            try (Socket source = server.request("SOURCE /ogg ICE/1.0",
                    "Authorization: Basic " + TestServer.CREDENTIALS, "Content-Type: application/ogg")) {
                TestServer.readHead(source.getInputStream());
                try (Socket first = listen(server)) {
                    // The headers and the first four audio pages, up to granule 14208.
                    source.getOutputStream().write(paged, 0, 5002);
                    // Gives the server time to broadcast those pages, so the middle listener joins
                    // after them.
                    Thread.sleep(500);
                    try (Socket middle = listen(server)) {
                        source.getOutputStream().write(paged, 5002, paged.length - 5002);
                        // The rest of the first logical stream, then a whole second one, so each
                        // listener sees two packets marked last.
                        source.getOutputStream().write(TestServer.resource("tone.ogg"));
                        List<OggPacket> fromStart = receive(first.getInputStream(), 2);
                        List<OggPacket> fromMiddle = receive(middle.getInputStream(), 2);
                        // The middle listener gets fewer packets, because it never received the
                        // audio sent before it joined.
                        assertTrue(fromMiddle.size() < fromStart.size());
                        // Compares the last packet of the second logical stream, where both
                        // listeners must report the same granule.
                        assertEquals(fromStart.get(fromStart.size() - 1).getAbsoluteGranulePosition(),
                                fromMiddle.get(fromMiddle.size() - 1).getAbsoluteGranulePosition());
                    }
                }
            }
        }
    }

    /** A new logical stream's header update releases the header packets of the one before. */
    @Test
    void headersOfTheEarlierStreamAreReleased() throws Exception {
        List<OggVorbisStreamHandler.HeaderUpdate> updates = new ArrayList<>();
        // An embedded channel runs the handlers on the calling thread, so each writeInbound has
        // been fully processed when it returns.
        EmbeddedChannel channel = new EmbeddedChannel(new OggPageDecoder(), new OggSyncStateHandler(),
                new OggVorbisStreamHandler(), new ChannelHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        if (msg instanceof OggVorbisStreamHandler.HeaderUpdate) {
                            updates.add((OggVorbisStreamHandler.HeaderUpdate) msg);
                        }
                        ctx.fireChannelRead(msg);
                    }
                }, new OggVorbisBroadcastHandler(List.of()));
        channel.writeInbound(Unpooled.wrappedBuffer(TestServer.resource("tone.ogg")));
        channel.writeInbound(Unpooled.wrappedBuffer(TestServer.resource("tone.ogg")));
        // One HeaderUpdate per logical stream, because the file is written twice.
        assertEquals(2, updates.size());
        // The program's release helper clears each packet that it releases.
        assertArrayEquals(new OggPacket[3], updates.get(0).headerPackets);
        // The second stream's headers are still current, so each is still held once.
        assertEquals(1, updates.get(1).headerPackets[0].refCnt());
        channel.finish();
    }

    private static Socket listen(TestServer server) throws Exception {
        // A bare HTTP/1.0 request for the mount, with no headers.
        Socket listener = server.request("GET /ogg HTTP/1.0");
        String head = TestServer.readHead(listener.getInputStream());
        // After readHead, the socket's stream is positioned at the first Ogg byte, which receive
        // parses.
        assertTrue(head.matches("(?s)\\S+ 200 .*"), head);
        assertTrue(head.contains("application/ogg"), head);
        return listener;
    }

    /** Demultiplexes Ogg bytes into packets with the codec part's handlers. */
    private static List<OggPacket> packets(byte[] ogg) {
        // No socket is involved: the whole file goes in one write, so every packet is ready for
        // readInbound at once.
        EmbeddedChannel channel = new EmbeddedChannel(new OggPageDecoder(), new OggSyncStateHandler());
        channel.writeInbound(Unpooled.wrappedBuffer(ogg));
        List<OggPacket> out = new ArrayList<>();
        // readInbound returns null once no decoded packet remains.
        for (Object msg; (msg = channel.readInbound()) != null; ) {
            out.add((OggPacket) msg);
        }
        return out;
    }

    /** Reads from a listener until the given number of logical streams has ended. */
    private static List<OggPacket> receive(InputStream in, int streams) throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel(new OggPageDecoder(), new OggSyncStateHandler());
        List<OggPacket> out = new ArrayList<>();
        byte[] buffer = new byte[4096];
        while (streams > 0) {
            // Blocks for up to the 5 s socket timeout. A return of -1 means the server closed the
            // listener, which fails the assertion.
            int n = in.read(buffer);
            assertTrue(n > 0, "listener stream ended");
            // copiedBuffer copies the bytes, so the 4096-byte array can be reused for the next
            // read.
            channel.writeInbound(Unpooled.copiedBuffer(buffer, 0, n));
            for (Object msg; (msg = channel.readInbound()) != null; ) {
                out.add((OggPacket) msg);
                // Each packet marked last ends one logical stream. Packets decoded from the same
                // chunk after the count reaches zero are still collected before the outer loop
                // stops.
                streams -= ((OggPacket) msg).isLastPacket() ? 1 : 0;
            }
        }
        return out;
    }

    /** Same packets, with the first one on a BOS page and the last one on an EOS page. */
    private static void assertPackets(List<OggPacket> expected, List<OggPacket> actual) {
        // Packet contents are compared byte for byte, in order. Page boundaries and granules are
        // not compared here.
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(bytes(expected.get(i).content()), bytes(actual.get(i).content()), "packet " + i);
        }
        assertTrue(actual.get(0).isHeaderPacket());
        assertTrue(actual.get(actual.size() - 1).isLastPacket());
    }

    private static byte[] bytes(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        // getBytes with an explicit index leaves the reader index unchanged, so the packet stays
        // readable.
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }
}
