/*
 * Runs a full Shoutcast v2 source against shoutcast.port with hand-built frames. It checks that an
 * Icecast listener on /live gets the source's audio, its name, and a title taken from its XML
 * metadata. send, ask and authenticate are package-level helpers that ShoutcastHandshakeTest also
 * uses. ask assumes every frame sent gets exactly one reply frame. The source authenticates and
 * configures before sending data. The listener joins before the audio, so the metadata comes at
 * the announced 16000-byte interval.
 */
package com.belnovik.streaming.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastCipher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A Shoutcast v2 source on the Shoutcast port feeds /live, and an Icecast listener hears it.
 */
class ShoutcastSourceTest {

    /** Sends one frame: sync byte, reserved byte, 4-bit class, 12-bit type, 16-bit length, payload, zero. */
    static void send(Socket socket, int clazz, int type, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The first short writes the sync byte followed by a zero reserved byte.
        out.writeShort(0x5a00);
        // The class goes in the top 4 bits and the type in the low 12, so class 1 type 9 gives
        // 0x1009. A class above 15 or a type above 4095 would not fit these fields.
        out.writeShort(clazz << 12 | type);
        // writeShort writes only the low 16 bits, so a payload must stay under 65536 bytes for its
        // length to be right.
        out.writeShort(payload.length);
        out.write(payload);
        out.write(0);
        out.flush();
    }

    /** Sends a frame and returns the payload text of the reply, without its zero terminator. */
    static String ask(Socket socket, int clazz, int type, String payload) throws IOException {
        send(socket, clazz, type, payload.getBytes(StandardCharsets.ISO_8859_1));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Skips the four bytes before the length: the sync byte, the reserved byte and the 16-bit
        // class and type word.
        in.readInt(); // sync, reserved, class and type
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        // Checks the zero byte that must follow the payload.
        assertEquals(0, in.read());
        // NULs are stripped, so a terminator counted in the reply's length does not show in the
        // returned text.
        return new String(body, StandardCharsets.ISO_8859_1).replace("\0", "");
    }

    /** Does the cipher exchange and returns the reply to the encrypted authentication. */
    static String authenticate(Socket socket, String uid, String password) throws IOException {
        String key = ask(socket, 1, 9, "2.1");
        // The key must be 16 lowercase hex digits after "ACK:", and substring(4) removes that
        // prefix.
        assertTrue(key.matches("ACK:[0-9a-f]{16}"), key);
        ShoutcastCipher cipher = new ShoutcastCipher(true, key.substring(4));
        // The message is the version, then 1, then the encrypted uid and password, separated by
        // colons.
        return ask(socket, 1, 1, "2.1:1:" + cipher.process(uid) + ":" + cipher.process(password));
    }

    @Test
    void sourceReachesListenerWithTitle() throws Exception {
        byte[] mp3 = TestServer.resource("sine.mp3");
        try (TestServer server = new TestServer(); Socket source = server.connect("shoutcast.port")) {
            assertEquals("ACK:2.1:Allow", authenticate(source, "source@live", "hackme"));
            // Text payloads end in a NUL that the length counts, as the program's own ShoutcastUtil sends them.
            assertEquals("ACK", ask(source, 1, 64, "audio/mpeg\0"));
            assertEquals("ACK", ask(source, 1, 2, "128000:128000\0"));
            assertEquals("ACK:64", ask(source, 1, 3, "64:32\0"));
            assertEquals("ACK", ask(source, 1, 256, "Test Radio\0"));
            // The 16000 accepted here is the same value the listener's icy-metaint must show
            // below.
            assertEquals("ACK:16000", ask(source, 1, 8, "16000:1024\0"));
            assertEquals("ACK:Data transfer mode", ask(source, 1, 4, "\0"));

            try (Socket listener = server.request("GET /live HTTP/1.1", "Host: 127.0.0.1", "Icy-MetaData: 1")) {
                String head = TestServer.readHead(listener.getInputStream());
                assertTrue(head.startsWith("HTTP/1.1 200"), head);
                assertTrue(head.contains("icy-name: Test Radio\r\n"), head);
                assertTrue(head.contains("icy-metaint: 16000\r\n"), head);

                send(source, 7, 0, mp3);
                byte[] xml = "<metadata><TIT2>Title</TIT2><TPE1>Artist</TPE1></metadata>".getBytes(StandardCharsets.UTF_8);
                // Six header bytes then the XML. Only byte 3 is set, to 1; the other header bytes
                // stay zero.
                byte[] meta = new byte[6 + xml.length];
                meta[3] = 1; // span 1
                System.arraycopy(xml, 0, meta, 6, xml.length);
                // Class 3 type 2306 carries the XML metadata. Sending it after the first audio
                // frame still queues the title before the listener's first 16000 audio bytes are
                // complete.
                send(source, 3, 2306, meta);
                send(source, 7, 0, mp3);
                send(source, 7, 0, mp3);

                DataInputStream in = new DataInputStream(listener.getInputStream());
                byte[] audio = new byte[16000];
                in.readFully(audio);
                // The MP3 frame decoder drops the frames it syncs on, so the audio is a run from within what was sent.
                String sent = new String(mp3, StandardCharsets.ISO_8859_1).repeat(3);
                assertTrue(sent.indexOf(new String(audio, StandardCharsets.ISO_8859_1)) > 0);
                // The length byte times 16 gives the block size. The block holds the artist and
                // the title, built from TPE1 and TIT2 and padded with zeros that are stripped
                // below.
                byte[] block = new byte[in.read() * 16];
                in.readFully(block);
                assertEquals("StreamTitle='Artist - Title';", new String(block, StandardCharsets.UTF_8).replace("\0", ""));
            }
        }
    }
}
