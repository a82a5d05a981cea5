/*
 * Creates the two NIO event loop groups at construction and hands them to endpoints and connectors
 * through package-private getters, so code outside the package cannot reach them. Call shutdown
 * once the endpoints and connectors are no longer needed. Channels still registered on the loops
 * are closed as the loops stop.
 */
package com.belnovik.io.endpoint;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultExecutorServiceFactory;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the I/O event loops shared by every endpoint and connector: one boss loop that accepts
 * connections and a worker group that serves the accepted and the outgoing channels. A
 * NioEventLoop also serves local channels, so socket and local channels use the same loops.
 */
public class EventManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventManager.class);

    private static final long QUIET_PERIOD = 100;
    /**
     * In milliseconds: a quiet period of 100 and an upper bound of 5000 on each group's shutdown.
     */
    private static final long TIMEOUT = 5_000;

    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;

    public EventManager() {
        bossGroup = new NioEventLoopGroup(1, new DefaultExecutorServiceFactory("boss"));
        // 0 lets Netty pick its default, twice the number of processors.
        workerGroup = new NioEventLoopGroup(0, new DefaultExecutorServiceFactory("worker"));
    }

    EventLoopGroup bossGroup() {
        return bossGroup;
    }

    EventLoopGroup workerGroup() {
        return workerGroup;
    }

    /**
     * Shuts both groups down gracefully and waits until they have terminated.
     */
    public void shutdown() {
        LOGGER.info("Shutting down event loops..");
        // A short quiet period, so that shutting down does not wait the default two seconds.
        bossGroup.shutdownGracefully(QUIET_PERIOD, TIMEOUT, TimeUnit.MILLISECONDS);
        workerGroup.shutdownGracefully(QUIET_PERIOD, TIMEOUT, TimeUnit.MILLISECONDS);
        // Both groups are asked to stop before either is awaited, so they shut down in parallel.
        // The total wait is bounded by about one timeout rather than two.
        bossGroup.terminationFuture().awaitUninterruptibly();
        workerGroup.terminationFuture().awaitUninterruptibly();
        LOGGER.info("Event loops shut down.");
    }
}
