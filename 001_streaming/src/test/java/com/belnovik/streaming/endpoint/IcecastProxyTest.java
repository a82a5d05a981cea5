/*
 * Runs a TestServer whose proxy ports forward to its own Icecast and Shoutcast ports. Sources, PUT
 * uploads and admin calls made through the proxy must act on the real mounts, and plain requests
 * are answered by the proxy itself. Listeners always connect to the direct Icecast port, so audio
 * heard there shows that the proxied source reached the context. The static package-private
 * helpers build the server, send request heads and check that audio is heard.
 */
package com.belnovik.streaming.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Icecast sources, admin and plain requests sent to the Icecast proxy port, which forwards them to
 * the same server's own Icecast port.
 */
class IcecastProxyTest {

    /**
     * Binds port 0 to get a port from the OS, then closes the socket and returns that port number.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A server whose proxies target its own Icecast and Shoutcast ports (or closed ones). */
    static TestServer proxiedServer(boolean targetUp, String... extra) throws Exception {
        // Fixed ports instead of 0, because the proxy targets must be written into the settings
        // before the server starts.
        int icecast = freePort();
        int shoutcast = freePort();
        // When the target is down, both proxies point at a probed port that nothing listens on.
        int down = targetUp ? 0 : freePort();
        String[] settings = {"icecast.port=" + icecast, "shoutcast.port=" + shoutcast,
                "proxy.icecast.port=0", "proxy.icecast.target=127.0.0.1:" + (targetUp ? icecast : down),
                "proxy.shoutcast.port=0", "proxy.shoutcast.target=127.0.0.1:" + (targetUp ? shoutcast : down),
                "mount./put=source:hackme"};
        // Extra settings come after the defaults, and TestServer applies them in order, so an
        // extra setting replaces a default with the same key.
        String[] all = new String[settings.length + extra.length];
        System.arraycopy(settings, 0, all, 0, settings.length);
        System.arraycopy(extra, 0, all, settings.length, extra.length);
        return new TestServer(all);
    }

    /** Sends a request head (the blank line is added) to the given port setting. */
    static Socket request(TestServer server, String setting, String... lines) throws IOException {
        Socket socket = server.connect(setting);
        socket.getOutputStream().write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    /** Sends audio the way a source speaks. */
    interface Feed {
        void write(byte[] audio) throws IOException;
    }

    /** Connects a listener to the target's mount and checks that the source's audio reaches it. */
    static void assertHeard(TestServer server, String mount, Feed source) throws Exception {
        byte[] audio = TestServer.resource("sine.mp3");
        // Audio is sent once before the listener connects and once after its response head has
        // been read.
        source.write(audio);
        try (Socket listener = server.request("GET " + mount + " HTTP/1.0")) {
            // The listener uses the server's direct Icecast port, not the proxy.
            assertTrue(TestServer.readHead(listener.getInputStream()).startsWith("HTTP/1.0 200"));
            InputStream in = listener.getInputStream();
            source.write(audio);
            // readNBytes blocks until 1000 bytes arrive or the stream ends, so a shorter array
            // means the stream ended early.
            byte[] heard = in.readNBytes(1000);
            assertEquals(1000, heard.length);
            assertEquals(0xFF, heard[0] & 0xFF, "an MP3 frame sync");
        }
    }

    @Test
    void sourceThroughProxyReachesTargetListenersAndAdminIsForwarded() throws Exception {
        try (TestServer server = proxiedServer(true);
             Socket source = request(server, "proxy.icecast.port", "SOURCE /live ICE/1.0",
                     "Authorization: Basic " + TestServer.CREDENTIALS, "Content-Type: audio/mpeg");
             Socket put = request(server, "proxy.icecast.port", "PUT /put HTTP/1.1", "Host: x",
                     "Authorization: Basic " + TestServer.CREDENTIALS, "Content-Type: audio/mpeg",
                     "Expect: 100-continue")) {
            String sourceHead = TestServer.readHead(source.getInputStream());
            assertTrue(sourceHead.startsWith("ICE/1.0 200"), sourceHead);
            // The method reference makes each feed write go straight to the source socket.
            assertHeard(server, "/live", source.getOutputStream()::write);

            String head = TestServer.readHead(put.getInputStream());
            // Expect: 100-continue brings an interim 100 head before the final 200, and both heads
            // are read in order.
            assertTrue(head.startsWith("HTTP/1.1 100"), head);
            assertTrue(TestServer.readHead(put.getInputStream()).startsWith("HTTP/1.1 200"));
            assertHeard(server, "/put", put.getOutputStream()::write);

            try (Socket admin = request(server, "proxy.icecast.port",
                    "GET /admin/metadata?mount=/live&mode=updinfo&song=Proxied+Song HTTP/1.0",
                    "Authorization: Basic " + TestServer.CREDENTIALS)) {
                // Only the 200 status of the admin call made through the proxy is checked, not the
                // song it set.
                assertTrue(TestServer.readHead(admin.getInputStream()).startsWith("HTTP/1.0 200"));
            }
        }
    }

    @Test
    void plainRequestsAreAnsweredByTheProxy() throws Exception {
        try (TestServer server = proxiedServer(true)) {
            // Each case pairs a request line with the expected status prefix. GET /other expects
            // an HTTP/1.0 400 even though the request uses HTTP/1.1.
            String[][] cases = {{"GET / HTTP/1.1", "HTTP/1.1 200"}, {"HEAD / HTTP/1.1", "HTTP/1.1 200"},
                    {"GET /other HTTP/1.1", "HTTP/1.0 400"}};
            for (String[] c : cases) {
                // Opens a new connection for each case and closes it after the head is read.
                try (Socket socket = request(server, "proxy.icecast.port", c[0])) {
                    String head = TestServer.readHead(socket.getInputStream());
                    assertTrue(head.startsWith(c[1]), c[0] + " -> " + head);
                }
            }
        }
    }
}
