package com.belnovik.streaming.util.http;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for dealing with HTTP credentials for BASIC authentication.
 *
 */
public final class HttpBasicAuth {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpBasicAuth.class);

    private HttpBasicAuth() {
        // Static only
    }

    /**
     * Read Authorization header from HTTP request and extract credentials from it.
     * A null is returned if there is no Authorization header, or the credentials, or
     * it cannot be decoded.
     *
     * @param request {@code HttpRequest}
     * @return {@code Credentials} if the credentials could be decoded, null otherwise
     */
    public static Credentials getCredentials(final HttpRequest request) {

        // Netty returns null here when the request has no Authorization header.
        final String authValue = request.headers().getAndConvert(HttpHeaderNames.AUTHORIZATION);
        if (authValue == null) {
            LOGGER.warn("getCredentials() called but there was no Authorization header in the request.");
            return null;
        }

        // The header must be the scheme and the token separated by exactly one space. "Basic  abc"
        // splits into three parts and is rejected.
        final String[] authArray = authValue.split(" ");
        if (authArray.length != 2) {
            LOGGER.warn("getCredentials() called but the Authorization header had an invalid value.");
            return null;
        }

        // The scheme check is case-sensitive, so "basic" is rejected.
        if (!"Basic".equals(authArray[0])) {
            LOGGER.warn("getCredentials() called but the Authorization header had an invalid value.");
            return null;
        }

        // The decoded bytes are read with the platform default charset, the same one
        // setCredentials encodes with.
        final String userPass = new String(Base64.decodeBase64(authArray[1]));
        // A password containing ':' gives three parts and is rejected. String.split drops trailing
        // empty strings, so "alice:" gives one part and is rejected, while ":secret" keeps an
        // empty username.
        final String[] userPassArray = userPass.split(":");
        if (userPassArray.length != 2) {
            LOGGER.warn("getCredentials() called but the Authorization header had an invalid value.");
            return null;
        }

        return new Credentials(userPassArray[0], userPassArray[1]);
    }

    /**
     * Encodes the supplied username and password into a valid "Authorization: Basic" HTTP header value, and sets it
     * on a given request.
     *
     * @param request  {@code HttpRequest}
     * @param username String
     * @param password String
     * @throws IllegalArgumentException If username or password are null or empty or contain the ':' character
     */
    public static void setCredentials(final HttpRequest request, final String username, final String password)
            throws IllegalArgumentException {

        if (username == null || password == null) {
            throw new IllegalArgumentException("Username and password cannot be null.");
        }

        if (username.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Username and password cannot be empty.");
        }

        // These checks mirror getCredentials, which needs exactly two non-empty parts around ':'.
        // Values that pass here always read back.
        if (username.contains(":") || password.contains(":")) {
            throw new IllegalArgumentException("Username and password should not contain the ':' character.");
        }

        // For example, "a" and "b" become "a:b", which encodes to "YTpi".
        final String userPass = Base64.encodeBase64String((username + ':' + password).getBytes());
        final String authValue = "Basic " + userPass;

        // This replaces any Authorization header already on the request.
        request.headers().set(HttpHeaderNames.AUTHORIZATION, authValue);

    }

    /**
     * Immutable POJO representing username/password credentials.
     */
    public static final class Credentials {

        /**
         * The fields are not checked for null or emptiness.
         */
        public final String username;
        public final String password;

        public Credentials(final String username, final String password) {
            this.username = username;
            this.password = password;
        }

    }

}
