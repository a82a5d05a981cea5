/*
 * Collects small helpers used across the endpoint code: remote-address lookup, a TLS check on the
 * pipeline, two logging listeners for write and close futures, and the idle handler that endpoints
 * and connectors put first in their pipelines. The listeners only log and keep no other state.
 * IdleCloseHandler is package-private and created once per channel.
 */
package com.belnovik.io.endpoint;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by endpoints, connectors and their handlers.
 */
public final class EndpointUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(EndpointUtil.class);

    private EndpointUtil() {
        // Static only
    }

    public static SocketAddress remoteAddress(ChannelHandlerContext ctx) {
        return remoteAddress(ctx.channel());
    }

    public static SocketAddress remoteAddress(Channel channel) {
        return channel.remoteAddress();
    }

    /**
     * A channel is secure when TLS runs in its pipeline.
     */
    public static boolean isSecure(Channel channel) {
        // Looks the handler up by type, so a TLS handler under any name counts, and one removed
        // from the pipeline no longer does.
        return channel.pipeline().get(SslHandler.class) != null;
    }

    /**
     * Logs writes that failed. It holds no state besides the logger, so one instance may serve
     * every write.
     */
    public static class WriteFailureListener implements ChannelFutureListener {

        private final Logger logger;

        public WriteFailureListener(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            if (!future.isSuccess()) {
                // The remote address is null for a channel that was never connected, and the log
                // line then shows null.
                logger.warn("Write to [{}] failed.", remoteAddress(future.channel()), future.cause());
            }
        }
    }

    /**
     * Logs the outcome of a close.
     */
    public static class CloseListener implements ChannelFutureListener {

        private final Logger logger;

        public CloseListener(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            if (future.isSuccess()) {
                logger.debug("Channel [{}] closed.", future.channel());
            } else {
                logger.error("Could not close channel [{}].", future.channel(), future.cause());
            }
        }
    }

    /**
     * Closes a channel that has neither read nor written anything for the given time. Other user
     * events pass through untouched.
     */
    static final class IdleCloseHandler extends IdleStateHandler {

        IdleCloseHandler(long timeout) {
            // Reader and writer idle times of 0 disable those checks, so only the all-idle time
            // fires. With 30000, a channel that neither reads nor writes for 30 seconds gets an
            // ALL_IDLE event.
            super(0, 0, timeout, TimeUnit.MILLISECONDS);
        }

        @Override
        protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
            LOGGER.debug("Closing idle channel [{}].", remoteAddress(ctx));
            // super is not called, so the idle event is not passed on. Later handlers see only the
            // close.
            ctx.close();
        }
    }
}
