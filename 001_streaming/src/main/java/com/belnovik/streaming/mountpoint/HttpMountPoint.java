/*
 * Declares mount points that authorise a source from an HTTP request or plain credentials.
 */
package com.belnovik.streaming.mountpoint;

import io.netty.handler.codec.http.HttpRequest;

public interface HttpMountPoint extends MountPoint {

    boolean authorize(HttpRequest request);

    boolean authorize(String user, String password);
}
