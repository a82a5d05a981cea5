/*
 * Drives the LocalConnector from the server context against the endpoint the server binds on the
 * Netty LocalAddress named by local.address. Both tests share one server through static fields set
 * in @BeforeAll and closed in @AfterAll, so each test closes the channels it opens. The first test
 * connects a local source to /live. It checks that an HTTP listener asking for Icy metadata and a
 * local target both receive the audio and the title. The second test walks the handshake failures;
 * each one surfaces as the cause of the future's ExecutionException.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.util.concurrent.Future;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Local sources and targets, connected through the context's LocalConnector to the endpoint that
 * the start binds on local.address.
 */
class LocalConnectorTest {

    private static TestServer server;
    private static LocalConnector connector;
    private static LocalAddress address;

    @BeforeAll
    static void start() throws Exception {
        // The local.address setting names the LocalAddress the server binds. The connector and the
        // address are then read back from the running server, so the tests connect to that same
        // endpoint.
        server = new TestServer("local.address=LocalConnectorTest");
        connector = server.server.getContext().getLocalConnector();
        address = server.server.localAddress();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void localSourceReachesHttpAndLocalTargets() throws Exception {
        // The future completes only after the handshake. The source declares MP3 as its media
        // type.
        LocalChannel source = connector.connectSource(address, URI.create("/live"), StreamingMediaType.MP3)
                .get(5, TimeUnit.SECONDS);

        try (Socket listener = server.request("GET /live HTTP/1.1", "Host: x", "Icy-MetaData: 1")) {
            InputStream in = listener.getInputStream();
            String head = TestServer.readHead(in);
            // Icy-MetaData: 1 asks for interleaved metadata. The head must announce a 16000-byte
            // interval, which the fixed-size read below relies on.
            assertTrue(head.startsWith("HTTP/1.1 200") && head.contains("icy-metaint: 16000"), head);

            Collector collector = new Collector();
            // The collector serves as the target's stream handler. Connecting it after the HTTP
            // listener shows one source feeding both kinds of target at once.
            LocalChannel target = connector.connectTarget(address, URI.create("/live"), collector)
                    .get(5, TimeUnit.SECONDS);
            // The target learns the media type the source declared, read from its channel through
            // mediaType.
            assertEquals(StreamingMediaType.MP3, LocalConnector.mediaType(target));

            // The title is sent before any audio, so the first metadata block already carries it.
            source.writeAndFlush(new MetadataUpdate.ShoutcastMetadataUpdate("Local Title"));
            byte[] mp3 = TestServer.resource("sine.mp3");
            // Three copies of the file give enough audio for both the HTTP listener and the
            // collector to fill a whole 16000-byte interval.
            for (int i = 0; i < 3; i++) {
                source.writeAndFlush(Unpooled.wrappedBuffer(mp3));
            }

            // Audio first, then the metadata block after 16000 audio bytes.
            byte[] heard = in.readNBytes(16_000 + 1 + 32);
            assertEquals(0xFF, heard[0] & 0xFF);
            assertEquals(0xE0, heard[1] & 0xE0);
            // Offset 16001 skips the 16000 audio bytes and the length byte.
            assertTrue(new String(heard, 16_001, 32, StandardCharsets.ISO_8859_1)
                    .startsWith("StreamTitle='Local Title';"));

            // The local target receives on a Netty thread, so the test polls its byte count for up
            // to five seconds instead of blocking on a read.
            long deadline = System.currentTimeMillis() + 5000;
            while (collector.bytes.size() < 16_000 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(collector.bytes.size() >= 16_000, "local target got " + collector.bytes.size());
            assertEquals(0xFF, collector.bytes.toByteArray()[0] & 0xFF);
            // The title reaches the local target as a user event rather than inside the byte
            // stream, so it is read from the metadata list.
            assertEquals("Local Title", collector.metadata.get(0).getMetadata());
            // sync waits until the channel has actually closed before the test moves on.
            target.close().sync();
        } finally {
            source.close().sync();
        }
    }

    @Test
    void handshakeBranches() throws Exception {
        // No mount point under the URI: the server answers MountError and closes.
        assertEquals("No mount point found for URI: /none", failure(
                connector.connectSource(address, URI.create("/none"), StreamingMediaType.MP3)));
        // A mount point without a source refuses targets before any handler is added.
        assertEquals("The requested mount point cannot accept targets.", failure(
                connector.connectTarget(address, URI.create("/aac"))));

        // A second source on a mount point that has one is rejected by the hub.
        LocalChannel first = connector.connectSource(address, URI.create("/aac"), StreamingMediaType.AAC)
                .get(5, TimeUnit.SECONDS);
        // The finally closes the first source even if the assertion fails, so that source does not
        // stay attached to /aac on the shared server.
        try {
            assertEquals("Source rejected.", failure(
                    connector.connectSource(address, URI.create("/aac"), StreamingMediaType.AAC)));
        } finally {
            first.close().sync();
        }

        // Nothing bound on the address: the connect itself fails the future.
        assertNotNull(failure(connector.connectTarget(new LocalAddress("LocalConnectorTest-none"),
                URI.create("/aac"))));
    }

    /**
     * Returns the message of the failed future's cause, such as "Source rejected.". A future that
     * neither fails nor completes within five seconds throws TimeoutException instead, which makes
     * assertThrows fail.
     */
    private static String failure(Future<LocalChannel> future) throws Exception {
        ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        return e.getCause().getMessage();
    }

    /** A stream handler that keeps the audio bytes and the metadata updates it receives. */
    private static class Collector extends ChannelHandlerAdapter {

        /**
         * Both fields are written on the channel's thread and read by the test thread.
         * ByteArrayOutputStream synchronizes its methods, and the copy-on-write list is safe to
         * read concurrently.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final CopyOnWriteArrayList<MetadataUpdate<?>> metadata = new CopyOnWriteArrayList<>();

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Every read is taken to be a ByteBuf. It is released after copying because this
            // handler is the last one to use it.
            ByteBuf buf = (ByteBuf) msg;
            buf.readBytes(bytes, buf.readableBytes());
            buf.release();
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            // Metadata arrives as user events, not reads, so it is kept apart from the audio
            // bytes.
            if (evt instanceof MetadataUpdate) {
                metadata.add((MetadataUpdate<?>) evt);
            }
        }
    }
}
