/*
 * Runs the Icecast and Shoutcast proxy ports of the server built by
 * IcecastProxyTest.proxiedServer, and checks how each proxy answers when its target cannot take
 * the source. With proxiedServer(false) the target is down, and both proxies report an internal
 * error. With true the target is up but refuses the credentials, and the proxies pass that refusal
 * back to the source. In every case the proxy then closes the source, which each test confirms by
 * reading end of stream.
 */
package com.belnovik.streaming.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.endpoint.ShoutcastProxyTest.V2Source;

import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * Error paths of the Icecast and Shoutcast proxies: a target that is down, and a target that
 * refuses the source.
 */
class ProxyErrorTest {

    @Test
    void targetDownAnswersInternalError() throws Exception {
        try (TestServer server = IcecastProxyTest.proxiedServer(false);
             Socket icecast = IcecastProxyTest.request(server, "proxy.icecast.port", "SOURCE /live ICE/1.0",
                     "Authorization: Basic " + TestServer.CREDENTIALS, "Content-Type: audio/mpeg");
             V2Source shoutcast = new V2Source(server, "proxy.shoutcast.port")) {
            String head = TestServer.readHead(icecast.getInputStream());
            assertTrue(head.startsWith("ICE/1.0 500"), head);
            // A read of -1 shows the proxy closed the connection after the 500 instead of waiting
            // for audio.
            assertEquals(-1, icecast.getInputStream().read());

            // The Shoutcast proxy reports the same failure as a NAK in reply to the authentication
            // message.
            assertEquals("NAK:2.1:Internal Error", shoutcast.auth("hackme"));
            assertEquals(-1, shoutcast.socket.getInputStream().read());
        }
    }

    @Test
    void targetRefusingTheSourceClosesIt() throws Exception {
        // Here the target is up, so the 401 and the Deny come from the target's check of the
        // credentials and are relayed by the proxies.
        try (TestServer server = IcecastProxyTest.proxiedServer(true);
             Socket icecast = IcecastProxyTest.request(server, "proxy.icecast.port", "SOURCE /live ICE/1.0",
                     "Authorization: Basic c291cmNlOndyb25n", "Content-Type: audio/mpeg"); // source:wrong
             V2Source shoutcast = new V2Source(server, "proxy.shoutcast.port")) {
            String head = TestServer.readHead(icecast.getInputStream());
            assertTrue(head.startsWith("ICE/1.0 401"), head);
            // Draining to the end only returns once the proxy has closed the connection.
            icecast.getInputStream().readAllBytes();

            assertEquals("NAK:2.1:Deny", shoutcast.auth("wrong"));
            assertEquals(-1, shoutcast.socket.getInputStream().read());
        }
    }
}
