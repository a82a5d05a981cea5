/*
 * Finds the mount point of type `M` for a URI within a streaming context.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.context.StreamingContext;

import java.net.URI;

public interface MountPointResolver<M extends MountPoint> {

    M resolve(StreamingContext ctx, URI uri);
}
