/*
 * Exercises refusals in the Shoutcast v2 source handshake on the shoutcast.port of one shared
 * server, using the framing helpers of ShoutcastSourceTest. Each case opens a new connection,
 * expects exactly one NAK reply and then end of stream. A server that answered but kept the source
 * open would make assertClosed fail. authenticated() performs the cipher exchange and the login,
 * so the broadcast-phase cases start from an accepted source.
 */
package com.belnovik.streaming.endpoint;

import static com.belnovik.streaming.endpoint.ShoutcastSourceTest.ask;
import static com.belnovik.streaming.endpoint.ShoutcastSourceTest.authenticate;
import static com.belnovik.streaming.endpoint.ShoutcastSourceTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovik.streaming.TestServer;

import java.io.IOException;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Error paths of the Shoutcast v2 handshake: each refusal is answered with its NAK and the source
 * is dropped.
 */
class ShoutcastHandshakeTest {
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * A read of -1 means the server has closed its side of the connection.
     */
    private static void assertClosed(Socket socket) throws IOException {
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test
    void authenticationIsRefused() throws Exception {
        Socket socket = server.connect("shoutcast.port");
        // Class 1 type 1 is the authentication message. Sent before any cipher key was asked for,
        // it is out of sequence.
        assertEquals("NAK:2.1:Sequence Error", ask(socket, 1, 1, "2.1:1:0011223344556677:0011223344556677"));
        assertClosed(socket);

        // Each row holds a uid, a password and the expected reply: a wrong password, a uid naming
        // an unknown mount, and a uid with no @ part.
        String[][] cases = {
                {"source@live", "wrong", "NAK:2.1:Deny"},
                {"source@nowhere", "hackme", "NAK:2.1:Stream Moved"},
                {"source", "hackme", "NAK:2.1:Parse Error"},
        };
        for (String[] c : cases) {
            socket = server.connect("shoutcast.port");
            assertEquals(c[2], authenticate(socket, c[0], c[1]), c[0] + ":" + c[1]);
            assertClosed(socket);
        }
    }

    @Test
    void broadcastRequestsOutOfRuleDropTheSource() throws Exception {
        Socket socket = authenticated();
        // Type 64 carries the media type. A type the server does not take drops the source.
        assertEquals("NAK:Unsupported media type.", ask(socket, 1, 64, "audio/flac"));
        assertClosed(socket);

        socket = authenticated();
        // Type 4, the standby message, is sent here before any setup and is refused as out of
        // sequence.
        assertEquals("NAK:Sequence Error", ask(socket, 1, 4, ""));
        assertClosed(socket);

        socket = authenticated();
        // Type 8 carries a payload size, echoed back when accepted. 16377 passes and 16378 is
        // refused, so 16377 is the largest size accepted.
        assertEquals("ACK:16377", ask(socket, 1, 8, "16377:1024"));
        assertEquals("NAK:Payload Size Error", ask(socket, 1, 8, "16378:1024"));
        assertClosed(socket);

        socket = authenticated();
        assertEquals("ACK", ask(socket, 1, 64, "audio/mpeg"));
        // Class 7 is audio data. Sent before any standby, the server drops the source without a
        // reply.
        send(socket, 7, 0, TestServer.resource("sine.mp3"));
        assertClosed(socket);
    }

    private static Socket authenticated() throws IOException {
        Socket socket = server.connect("shoutcast.port");
        assertEquals("ACK:2.1:Allow", authenticate(socket, "source@live", "hackme"));
        return socket;
    }
}
