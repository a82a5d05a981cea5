/*
 * Tests HttpBasicAuth against the Authorization header of a Netty request. getCredentials returns
 * null, never an exception, for any header it cannot read. setCredentials replaces an existing
 * header and refuses values that could not be read back.
 */
package com.belnovik.streaming.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.jupiter.api.Test;

class HttpBasicAuthTest {

    /**
     * A null argument leaves the request without any Authorization header.
     */
    private static HttpRequest request(String authorization) {
        HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        if (authorization != null) {
            request.headers().set(HttpHeaderNames.AUTHORIZATION, authorization);
        }
        return request;
    }

    @Test
    void getCredentialsRejectsMalformedHeaders() {
        assertNull(HttpBasicAuth.getCredentials(request(null)));
        // Only the exact scheme "Basic" followed by a single space is read; lower case or two
        // spaces give null.
        assertNull(HttpBasicAuth.getCredentials(request("basic c291cmNlOmhhY2ttZQ==")));
        assertNull(HttpBasicAuth.getCredentials(request("Basic  c291cmNlOmhhY2ttZQ==")));
        // An empty password is refused while an empty username is accepted, and a second colon
        // makes the value unreadable.
        assertNull(HttpBasicAuth.getCredentials(request("Basic YWxpY2U6")));         // "alice:"
        assertNull(HttpBasicAuth.getCredentials(request("Basic YTpiOmM=")));         // "a:b:c"
        HttpBasicAuth.Credentials noUser = HttpBasicAuth.getCredentials(request("Basic OnNlY3JldA==")); // ":secret"
        assertEquals("", noUser.username);
        assertEquals("secret", noUser.password);
    }

    @Test
    void setCredentialsRoundTripsAndRejectsUnreadableValues() {
        HttpRequest request = request("Basic old");
        HttpBasicAuth.setCredentials(request, "a", "b");
        // The old value is replaced, not joined by a second header.
        assertEquals("Basic YTpi", request.headers().getAndConvert(HttpHeaderNames.AUTHORIZATION));
        HttpBasicAuth.Credentials credentials = HttpBasicAuth.getCredentials(request);
        assertEquals("a", credentials.username);
        assertEquals("b", credentials.password);

        // Null, an empty password or a colon in the password each throw, matching what
        // getCredentials would refuse.
        assertThrows(IllegalArgumentException.class, () -> HttpBasicAuth.setCredentials(request, null, "b"));
        assertThrows(IllegalArgumentException.class, () -> HttpBasicAuth.setCredentials(request, "a", ""));
        assertThrows(IllegalArgumentException.class, () -> HttpBasicAuth.setCredentials(request, "a", "b:c"));
    }
}
