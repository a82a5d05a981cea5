package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.broadcast.BroadcastHub;
import com.belnovik.streaming.connection.StreamingConnection;

import java.net.URI;
import java.util.function.BiConsumer;

public interface MountPoint extends BroadcastHub {

    /**
     * Returns the URI of this mount point.
     *
     * @return mount point URI
     */
    URI getUri();

    /**
     * Returns the display name of this mount point.
     *
     * @return name of the mount point
     */
    String getDisplayName();

    /**
     * In DefaultMountPoint, setting null falls back to the name derived from the path.
     */
    void setDisplayName(String name);

    /**
     * Only one handler is kept; a later call replaces the earlier one.
     */
    void onPreSourceConnected(BiConsumer<MountPoint, StreamingConnection> handler);

    /**
     * Only one handler is kept; a later call replaces the earlier one.
     */
    void onPostTargetConnected(BiConsumer<MountPoint, StreamingConnection> handler);
}
