/*
 * Checks the status codes the Icecast port sends back when it refuses a source, a listener or a
 * HEAD request. Each probe opens a new connection to one TestServer and goes through
 * status(server, lines). That helper reads the response head and then drains the stream to its
 * end, so a probe only returns once the server has closed the connection after refusing. The last
 * check keeps a first source connected on /live, so the second SOURCE on the same mount is the one
 * refused.
 */
package com.belnovik.streaming.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovik.streaming.TestServer;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class IcecastRefusalTest {

    private static final String AUTH = "Authorization: Basic " + TestServer.CREDENTIALS;

    /** Sources, listeners and HEAD requests that the Icecast port refuses, each with its status. */
    @Test
    void refusals() throws Exception {
        try (TestServer server = new TestServer()) {
            // Credentials the server does not accept are refused with 401, although the request
            // also carries a valid audio content type.
            assertEquals(401, status(server, "SOURCE /live ICE/1.0", "Authorization: Basic c291cmNlOndyb25n",
                "Content-Type: audio/mpeg"));
            // The request is authorised but has no Content-Type, so it gets 400. The PUT below
            // with a video type is also refused with 400.
            assertEquals(400, status(server, "SOURCE /live ICE/1.0", AUTH));
            assertEquals(400, status(server, "PUT /live HTTP/1.1", AUTH, "Content-Type: video/mp4",
                "Expect: 100-continue"));
            assertEquals(404, status(server, "SOURCE /nowhere ICE/1.0", AUTH, "Content-Type: audio/mpeg"));
            // /live has no source yet, so a listener gets 503, while a mount that does not exist
            // gets 404.
            assertEquals(503, status(server, "GET /live HTTP/1.1"));
            assertEquals(404, status(server, "GET /nowhere HTTP/1.1"));
            assertEquals(200, status(server, "HEAD / HTTP/1.1"));
            assertEquals(404, status(server, "HEAD /x HTTP/1.1"));

            // The first source must stay open for the whole block: the 406 below is only seen
            // while /live already has a source.
            try (Socket first = server.request("SOURCE /live ICE/1.0", AUTH, "Content-Type: audio/mpeg")) {
                assertEquals(200, status(TestServer.readHead(first.getInputStream())));
                assertEquals(406, status(server, "SOURCE /live ICE/1.0", AUTH, "Content-Type: audio/mpeg"));
            }
        }
    }

    /** Sends a request and returns the status of the response, checking that the server closes. */
    private static int status(TestServer server, String... lines) throws Exception {
        try (Socket socket = server.request(lines)) {
            String head = TestServer.readHead(socket.getInputStream());
            // Reading to the end blocks until the server closes the connection, so a server that
            // kept it open after refusing would hang the test instead of letting it pass.
            socket.getInputStream().readAllBytes();
            return status(head);
        }
    }

    private static int status(String head) {
        // Takes the second space-separated token of the status line, so "ICE/1.0 401 Unauthorized"
        // gives 401. The limit of 3 keeps a multi-word reason phrase in one piece.
        return Integer.parseInt(head.split(" ", 3)[1]);
    }
}
