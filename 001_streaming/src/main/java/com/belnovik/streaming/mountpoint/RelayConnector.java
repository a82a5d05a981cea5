/*
 * Declares how a relay mount point's source connection is opened asynchronously. Every overload
 * delegates to the three-argument method, passing null headers or source index 0 (the first,
 * primary URI) when these are omitted.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.concurrent.Future;

public interface RelayConnector {

    default Future<StreamingConnection> connect(RelayMountPoint mountPoint) {
        return connect(mountPoint, 0);
    }

    default Future<StreamingConnection> connect(RelayMountPoint mountPoint, HttpHeaders headers) {
        return connect(mountPoint, headers, 0);
    }

    default Future<StreamingConnection> connect(RelayMountPoint mountPoint, int sourceIndex) {
        return connect(mountPoint, null, sourceIndex);
    }

    Future<StreamingConnection> connect(RelayMountPoint mountPoint, HttpHeaders headers, int sourceIndex);

}
