/*
 * Runs a TestServer whose "relay.<mount>=<urls>" arguments make relay mount points, against the
 * scripted Upstream from RelayMountPointTest. Each test opens its listeners first and only then
 * counts down the upstream's gate, so every listener is already waiting when the upstream answers.
 * The first test checks that a redirect, an "ICY 200" status line and a chunked body are followed.
 * The second checks that a non-200 status or a non-audio type fails the attempt. The third checks
 * that the primary URL is preferred over the failover whenever it answers.
 */
package com.belnovik.streaming.mountpoint;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * How the relay's {@link DefaultRelayConnector} and {@link RelayController} treat the upstream's
 * answers. Listeners that ask before the upstream answers hear the stream from its start, or get
 * 503 when the attempt fails.
 */
class RelayConnectorTest {

    /**
     * Every reply shares this lower-case header, so the content type is always one the relay
     * accepts.
     */
    private static final String MP3 = "content-type: audio/mpeg\r\n";

    @Test
    void redirectIcyStatusLineAndChunkedBodyAreFollowed() throws Exception {
        byte[] sine = TestServer.resource("sine.mp3");
        try (RelayMountPointTest.Upstream upstream = new RelayMountPointTest.Upstream();
             TestServer server = new TestServer("relay./moved=" + upstream.url("/moved"),
                     "relay./chunked=" + upstream.url("/chunked"))) {
            // The 302 points the relay at /icy on the same upstream, and Content-Length 0 leaves
            // no body to read before following it.
            upstream.replies.put("/moved", out -> out.write(("HTTP/1.1 302 Found\r\nLocation: "
                    + upstream.url("/icy") + "\r\nContent-Length: 0\r\n\r\n").getBytes(ISO_8859_1)));
            upstream.replies.put("/icy", out -> {
                out.write(("ICY 200 OK\r\n" + MP3 + "\r\n").getBytes(ISO_8859_1));
                out.write(sine);
            });
            upstream.replies.put("/chunked", out -> {
                out.write(("HTTP/1.1 200 OK\r\n" + MP3 + "Transfer-Encoding: chunked\r\n\r\n").getBytes(ISO_8859_1));
                // The body goes out as chunks of at most 1000 bytes, each a hex size line, the
                // data and CRLF; a 2500-byte file would give sizes 3e8, 3e8 and 1f4.
                for (int at = 0; at < sine.length; at += 1000) {
                    int size = Math.min(1000, sine.length - at);
                    out.write((Integer.toHexString(size) + "\r\n").getBytes(ISO_8859_1));
                    out.write(sine, at, size);
                    out.write("\r\n".getBytes(ISO_8859_1));
                }
            });
            Socket moved = server.request("GET /moved HTTP/1.1");
            Socket chunked = server.request("GET /chunked HTTP/1.1");
            // The pause lets both requests reach the relay before the gate opens, so both are
            // listeners waiting on the first attempt.
            Thread.sleep(300);
            upstream.gate.countDown();

            // Both hear the upstream's frames from the third on (the decoder syncs on two).
            for (Socket listener : new Socket[] {moved, chunked}) {
                assertTrue(TestServer.readHead(listener.getInputStream()).startsWith("HTTP/1.1 200 OK"));
                // Both paths give the same slice, so neither the redirect reply nor the chunk size
                // lines reach the listener.
                assertArrayEquals(Arrays.copyOfRange(sine, 209, 5209), listener.getInputStream().readNBytes(5000));
                listener.close();
            }
        }
    }

    @Test
    void nonOkStatusOrUnsupportedContentTypeFailsTheAttempt() throws Exception {
        try (RelayMountPointTest.Upstream upstream = new RelayMountPointTest.Upstream();
             TestServer server = new TestServer("relay./missing=" + upstream.url("/missing"),
                     "relay./page=" + upstream.url("/page"))) {
            // The 404 still carries an audio type, so only the status fails it; /page answers 200
            // but text/html, so only the type fails it.
            upstream.replies.put("/missing", out -> out.write(
                    ("HTTP/1.1 404 Not Found\r\n" + MP3 + "\r\n").getBytes(ISO_8859_1)));
            upstream.replies.put("/page", out -> out.write(
                    "HTTP/1.1 200 OK\r\ncontent-type: text/html\r\n\r\n<html>".getBytes(ISO_8859_1)));
            Socket missing = server.request("GET /missing HTTP/1.1");
            Socket page = server.request("GET /page HTTP/1.1");
            Thread.sleep(300);
            upstream.gate.countDown();

            for (Socket listener : new Socket[] {missing, page}) {
                String head = TestServer.readHead(listener.getInputStream());
                assertTrue(head.startsWith("HTTP/1.1 503"), head);
                listener.close();
            }
        }
    }

    /**
     * The controller probes the primary 5 s (PRIMARY_DELAY) after connecting to a failover. This
     * test does not wait for that probe: it drops the failover, which replaces the pending probe
     * with an attempt at once, from the primary.
     */
    @Test
    void failoverIsUsedWhilePrimaryIsDownAndPrimaryIsTakenBack() throws Exception {
        // The port is found free and released, so the primary URL names a port with no listener
        // until Upstream(primaryPort) binds it.
        int primaryPort;
        try (ServerSocket free = new ServerSocket(0)) {
            primaryPort = free.getLocalPort();
        }
        // The relay value lists the primary first and the failover after a comma.
        try (RelayMountPointTest.Upstream failover = new RelayMountPointTest.Upstream();
             TestServer server = new TestServer(
                     "relay./relay=http://127.0.0.1:" + primaryPort + "/primary," + failover.url("/failover"))) {
            failover.replies.put("/failover", out -> out.write(
                    ("HTTP/1.0 200 OK\r\n" + MP3 + "icy-name: Failover\r\n\r\n").getBytes(ISO_8859_1)));
            failover.gate.countDown();
            // A request at the failover shows the relay went on after the primary refused the
            // connection.
            assertNotNull(failover.requests.poll(5, TimeUnit.SECONDS));
            assertTrue(listen(server).contains("icy-name: Failover"));

            try (RelayMountPointTest.Upstream primary = new RelayMountPointTest.Upstream(primaryPort)) {
                primary.replies.put("/primary", out -> out.write(
                        ("HTTP/1.0 200 OK\r\n" + MP3 + "icy-name: Primary\r\n\r\n").getBytes(ISO_8859_1)));
                primary.gate.countDown();
                // Closing the relay's connection to the failover is what sends the relay back to
                // the primary at once.
                failover.accepted.get(0).close();

                assertNotNull(primary.requests.poll(5, TimeUnit.SECONDS));
                // The icy-name copied into the response head shows which upstream the relay now
                // serves.
                assertTrue(listen(server).contains("icy-name: Primary"));
            }
        }
    }

    /**
     * Returns only the response head, and closes the listener right after reading it.
     */
    private static String listen(TestServer server) throws Exception {
        try (Socket listener = server.request("GET /relay HTTP/1.1")) {
            return TestServer.readHead(listener.getInputStream());
        }
    }
}
