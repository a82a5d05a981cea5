/*
 * Maps a requested URI to a registered HTTP mount point. It trims a file extension or an embedded
 * query from the path, then looks the bare path up in the streaming context.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.context.StreamingContext;

import java.net.URI;

public class DefaultMountPointResolver
        implements MountPointResolver<HttpMountPoint> {

    @Override
    public HttpMountPoint resolve(final StreamingContext ctx, final URI uri) {

        String path = uri.getPath();

        // This applies only to a single segment of word characters, '_' or '-' followed by an
        // extension. For example, "/live.mp3" becomes "/live", while "/a/live.mp3" is left
        // unchanged.
        if (path.matches("/[\\w_-]+\\.\\w+")) {
            final String[] parts = path.split("\\.");
            path = parts[0];
        }

        // handles names that look like this mount-point?ext=.mp3
        if (path.matches(".*\\?.*")) {
            final String[] parts = path.split("\\?");
            path = parts[0];
        }

        final MountPoint mountPoint = ctx.getMountPoint(URI.create(path));

        // Returns null both when no mount point is registered at that path and when the one found
        // is not an HTTP mount point.
        return mountPoint instanceof HttpMountPoint ? (HttpMountPoint) mountPoint : null;
    }
}
