/*
 * Defines a mount point that accepts an HTTP source only when both a source username and password
 * are set, and checks incoming credentials against them. Both setters recompute the volatile
 * `httpSourceAllowed` flag under the instance lock, so the two `authorize` overloads see a
 * consistent username/password pair. The constructor also applies a burst time taken from a system
 * property.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.util.http.HttpBasicAuth;

import io.netty.handler.codec.http.HttpRequest;

public class DefaultHttpMountPoint extends DefaultMountPoint implements HttpMountPoint {

    /**
     * Parsed once at class initialisation from `com.belnovik.burst.time`, falling back to 1000. A
     * non-numeric value throws from `parseInt` and fails class initialisation.
     */
    public static final int DEFAULT_BURST_TIME =
            Integer.parseInt(System.getProperty("com.belnovik.burst.time", "1000"));

    private String sourceUsername = null;

    private String sourcePassword = null;

    /**
     * Volatile so that `isHttpSourceAllowed` can read it without the lock. It is true only while
     * both credentials are non-null.
     */
    private volatile boolean httpSourceAllowed = false;

    public DefaultHttpMountPoint(final String uri) {
        this(uri, null, null);
    }

    public DefaultHttpMountPoint(final String uri, final String sourceUsername, final String sourcePassword) {
        super(uri);
        setSourceUsername(sourceUsername);
        setSourcePassword(sourcePassword);
        setBurstTime(DEFAULT_BURST_TIME);
    }

    public synchronized void setSourceUsername(final String sourceUsername) {
        this.sourceUsername = sourceUsername;
        this.httpSourceAllowed = sourceUsername != null && sourcePassword != null;
    }

    public String getSourceUsername() {
        return sourceUsername;
    }

    public synchronized void setSourcePassword(final String sourcePassword) {
        this.sourcePassword = sourcePassword;
        this.httpSourceAllowed = sourceUsername != null && sourcePassword != null;
    }

    public String getSourcePassword() {
        return sourcePassword;
    }

    public boolean isHttpSourceAllowed() {
        return httpSourceAllowed;
    }

    @Override
    public synchronized boolean authorize(final HttpRequest sourceRequest) {
        // The flag also guarantees that both fields are non-null before `equals` is called on them
        // below.
        if (!httpSourceAllowed) {
            return false;
        }
        final HttpBasicAuth.Credentials cred = HttpBasicAuth.getCredentials(sourceRequest);
        // A request whose Basic credentials cannot be extracted (null `cred`) is rejected rather
        // than compared.
        return cred != null
                && sourceUsername.equals(cred.username)
                && sourcePassword.equals(cred.password);
    }

    @Override
    public synchronized boolean authorize(final String user, final String password) {
        return httpSourceAllowed
                && sourceUsername.equals(user)
                && sourcePassword.equals(password);
    }
}
