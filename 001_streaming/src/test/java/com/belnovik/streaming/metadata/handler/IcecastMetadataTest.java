/*
 * Tests that a metadata update sent to /admin/metadata with mode updinfo reaches a listener that
 * asked with Icy-MetaData: 1, as the block that follows every 16000 audio bytes. It also tests
 * that malformed, unknown-mount, unauthorized and source-less updates get the expected status. The
 * public helpers are for other tests too: source opens an authorized MP3 SOURCE connection on
 * /live, and status sends one GET and returns only the status line.
 */
package com.belnovik.streaming.metadata.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * An Icecast metadata update reaches a listener that asked for Shoutcast metadata.
 */
public class IcecastMetadataTest {

    /**
     * The header carries TestServer.CREDENTIALS and is accepted both by SOURCE and by the admin
     * update.
     */
    public static final String AUTH = "Authorization: Basic " + TestServer.CREDENTIALS;

    /** Connects an MP3 source to /live and waits for its 200. */
    public static Socket source(TestServer server) throws IOException {
        Socket source = server.request("SOURCE /live ICE/1.0", AUTH, "Content-Type: audio/mpeg");
        String head = TestServer.readHead(source.getInputStream());
        // The socket is returned open, because the source stays on /live only while its connection
        // lasts.
        assertTrue(head.startsWith("ICE/1.0 200"), head);
        return source;
    }

    public static String status(TestServer server, String uri, String... headers) throws IOException {
        String[] lines = new String[headers.length + 1];
        lines[0] = "GET " + uri + " HTTP/1.1";
        System.arraycopy(headers, 0, lines, 1, headers.length);
        try (Socket socket = server.request(lines)) {
            // The split limit of 2 keeps only the status line; the socket closes once the head is
            // read, so every call is a separate connection.
            return TestServer.readHead(socket.getInputStream()).split("\r\n", 2)[0];
        }
    }

    @Test
    void updateReachesListenerEveryMetaint() throws Exception {
        try (TestServer server = new TestServer(); Socket source = source(server);
             Socket listener = server.request("GET /live HTTP/1.1", "Icy-MetaData: 1")) {
            InputStream in = listener.getInputStream();
            String head = TestServer.readHead(in);
            // This interval of 16000 is the count that skipNBytes relies on below.
            assertTrue(head.toLowerCase().contains("icy-metaint: 16000"), head);

            // The update is sent before any audio, so the server must keep the title and hand it
            // out with later blocks.
            assertEquals("HTTP/1.1 200 OK",
                    status(server, "/admin/metadata?mount=/live&mode=updinfo&song=Artist+-+Title", AUTH));

            byte[] mp3 = TestServer.resource("sine.mp3");
            OutputStream out = source.getOutputStream();
            // This writes at least four intervals of audio: with a 3000-byte file, 64000 / 3000 =
            // 21 by integer division, plus 1 gives 22 copies, or 66000 bytes.
            for (int i = 0; i < 4 * 16000 / mp3.length + 1; i++) {
                out.write(mp3);
            }
            out.flush();

            DataInputStream data = new DataInputStream(in);
            byte[] title = "StreamTitle='Artist - Title';".getBytes(StandardCharsets.UTF_8);
            byte[] block = new byte[0];
            // A length byte of 0 means an empty block, so up to three intervals are read until a
            // non-empty block arrives.
            for (int i = 0; i < 3 && block.length == 0; i++) {
                data.skipNBytes(16000);
                // The length byte counts 16-byte units, read unsigned so 0 to 255 gives up to 4080
                // bytes.
                block = new byte[data.readUnsignedByte() * 16];
                data.readFully(block);
            }
            // The 29-byte title rounds up to two 16-byte units, so the expected block is 32 bytes
            // padded with zeros.
            byte[] padded = new byte[32];
            System.arraycopy(title, 0, padded, 0, title.length);
            assertArrayEquals(padded, block);
        }
    }

    @Test
    void refusals() throws Exception {
        try (TestServer server = new TestServer()) {
            String update = "/admin/metadata?mount=/live&mode=updinfo&song=A";
            // With no query at all, the request is a bad request, not an unknown mount.
            assertEquals("HTTP/1.1 400 Bad Request", status(server, "/admin/metadata", AUTH));
            assertEquals("HTTP/1.1 400 Bad Request",
                    status(server, "/admin/metadata?mount=/live&mode=other&song=A", AUTH));
            assertEquals("HTTP/1.1 404 Not Found",
                    status(server, "/admin/metadata?mount=/none&mode=updinfo&song=A", AUTH));
            // Credentials are checked before the source, so only an authorized update learns that
            // the mount point has none.
            assertEquals("HTTP/1.1 401 Unauthorized", status(server, update, "Authorization: Basic c291cmNlOndyb25n"));
            // /live is a mount point here, since only /none gets 404, but no source is connected,
            // and an authorized update to it gives 400.
            assertEquals("HTTP/1.1 400 Bad Request", status(server, update, AUTH));
        }
    }
}
