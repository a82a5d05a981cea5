/*
 * Pushes a real media file as an Icecast source and checks that a GET listener on the mount gets
 * the source's headers and then its bytes. The source connects either with SOURCE or with PUT and
 * Expect: 100-continue. It must get its answer (100 then 200 for PUT, 200 for SOURCE) and the
 * listener must be attached before any audio is written. The byte check finds where the listener's
 * first 16 bytes sit in the file and compares everything after them.
 */
package com.belnovik.streaming.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IcecastSourceTest {

    /** A source pushes a real file; a listener gets the mount's headers, then the source's frames. */
    @ParameterizedTest
    @CsvSource({
        "SOURCE /live ICE/1.0, /live, audio/mpeg, sine.mp3",
        "PUT /aac HTTP/1.1, /aac, audio/aac, sine.aac"})
    void listenerHearsTheSource(String requestLine, String mount, String type, String file) throws Exception {
        byte[] media = TestServer.resource(file);
        // A PUT source sends Expect: 100-continue and must read the interim 100 head before the
        // final 200. A SOURCE request sends ice-public in that header slot instead.
        boolean put = requestLine.startsWith("PUT");
        try (TestServer server = new TestServer();
             Socket source = server.request(requestLine, "Host: 127.0.0.1",
                 "Authorization: Basic " + TestServer.CREDENTIALS, "Content-Type: " + type,
                 put ? "Expect: 100-continue" : "ice-public: 0", "ice-name: Test Radio")) {
            if (put) {
                // As ffmpeg does: no audio before the 100.
                assertTrue(TestServer.readHead(source.getInputStream()).startsWith("HTTP/1.1 100 Continue\r\n"));
            }
            String ok = TestServer.readHead(source.getInputStream());
            // The (?s) flag lets .* run across header lines, and \S+ accepts either ICE/1.0 or
            // HTTP/1.1 as the protocol of the reply.
            assertTrue(ok.matches("(?s)\\S+ 200 OK\r\n.*"), ok);

            try (Socket listener = server.request("GET " + mount + " HTTP/1.1", "Host: 127.0.0.1")) {
                InputStream in = listener.getInputStream();
                // The head is lowercased so names and values match regardless of case, which is
                // why the ice-name value is checked as "test radio".
                String head = TestServer.readHead(in).toLowerCase();
                assertTrue(head.startsWith("http/1.1 200 ok\r\n"), head);
                assertTrue(head.contains("content-type: " + type + "\r\n"), head);
                assertTrue(head.contains("icy-name: test radio\r\n"), head);

                source.getOutputStream().write(media);
                source.getOutputStream().flush();
                // The framer drops the first frame it finds (it confirms sync on the next header);
                // from the second frame on, the listener gets every byte the source sent.
                byte[] heard = in.readNBytes(16);
                // ISO-8859-1 maps each byte to exactly one char, so indexOf on the two strings
                // gives a byte offset into media.
                int skip = new String(media, StandardCharsets.ISO_8859_1)
                    .indexOf(new String(heard, StandardCharsets.ISO_8859_1));
                // skip > 0 shows that leading bytes were dropped. The two masks check the frame
                // sync at the start of what was heard: a 0xFF byte, then a byte with its top three
                // bits set.
                assertTrue(skip > 0 && (heard[0] & 0xFF) == 0xFF && (heard[1] & 0xE0) == 0xE0, "frame sync at " + skip);
                // Reads exactly the remainder of the file after the matched 16 bytes. If the
                // server lost more than the leading frame, the read comes up short or blocks and
                // the array comparison fails.
                byte[] rest = in.readNBytes(media.length - skip - heard.length);
                assertArrayEquals(Arrays.copyOfRange(media, skip + heard.length, media.length), rest);
            }
        }
    }
}
