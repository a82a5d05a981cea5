/*
 * Checks which request paths DefaultMountPointResolver maps to a registered "/live" mount point. A
 * single trailing extension and an encoded query suffix resolve to the same instance. A second
 * dot, an extra leading segment or an unknown name give null.
 */
package com.belnovik.streaming.mountpoint;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belnovik.io.endpoint.EventManager;
import com.belnovik.streaming.context.DefaultStreamingContext;

import java.net.URI;

import org.junit.jupiter.api.Test;

class DefaultMountPointResolverTest {

    @Test
    void resolvesExtensionAndQuerySuffixes() throws Exception {
        EventManager eventManager = new EventManager();
        try {
            DefaultStreamingContext context = new DefaultStreamingContext(eventManager);
            HttpMountPoint live = new DefaultHttpMountPoint("/live", "source", "hackme");
            context.addMountPoint(live);
            DefaultMountPointResolver resolver = new DefaultMountPointResolver();

            assertSame(live, resolver.resolve(context, URI.create("/live.mp3")));
            // %3F is an encoded question mark inside the path, not a real query part of the URI.
            assertSame(live, resolver.resolve(context, URI.create("/live%3Fext=.mp3")));
            assertNull(resolver.resolve(context, URI.create("/live.x.mp3")));
            assertNull(resolver.resolve(context, URI.create("/a/live.mp3")));
            assertNull(resolver.resolve(context, URI.create("/none")));
        } finally {
            // This runs in finally, so the event manager is shut down even when an assertion
            // fails.
            eventManager.shutdown();
        }
    }
}
