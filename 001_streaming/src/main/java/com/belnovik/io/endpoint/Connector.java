/*
 * Builds client bootstraps on the worker loops of an EventManager and offers listeners that chain
 * channel futures into a promise. Each connect creates a fresh Bootstrap whose initializer adds an
 * optional idle-close handler and then the caller's handler. Local and Socket differ only in the
 * channel class they pass. The two listener classes let a caller fail one promise from any failed
 * step or from an early close, while the caller itself reports success.
 */
package com.belnovik.io.endpoint;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.net.SocketAddress;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens client channels on the worker loops of an {@link EventManager}. The given handler is in
 * the pipeline before the channel becomes active, behind an idle handler that closes the channel
 * after the idle timeout.
 */
public abstract class Connector {

    private static final Logger LOGGER = LoggerFactory.getLogger(Connector.class);

    /**
     * Shared client context for TLS connections. It trusts the JDK's default certificate
     * authorities and is used without a peer host, so no host name is sent or checked.
     */
    public static final SslContext SSL_CONTEXT = newClientContext();

    protected final EventManager eventManager;

    /**
     * In milliseconds; 0 or below adds no idle handler.
     */
    private volatile long idleTimeout = 0;

    protected Connector(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Sets the time in milliseconds after which a channel that neither read nor wrote is closed.
     * It applies to channels connected afterwards.
     */
    public void setIdleTimeout(int idleTimeout) {
        // The int is widened to long. A value of 0 or below turns the idle handler off for
        // channels connected later.
        this.idleTimeout = idleTimeout;
    }

    /**
     * Returns a new promise whose listeners run on one of the worker loops.
     */
    public <T> Promise<T> newPromise() {
        // next() picks one loop of the worker group, so the promise's listeners run on that loop,
        // not necessarily on the loop of the channel the promise is about.
        return eventManager.workerGroup().next().newPromise();
    }

    protected Bootstrap bootstrap(Class<? extends Channel> channelClass, ChannelHandler handler) {
        // Copied to a local, so the channel of this bootstrap uses the timeout in force when the
        // bootstrap was built, even if setIdleTimeout runs later.
        final long timeout = idleTimeout;

        return new Bootstrap()
                .group(eventManager.workerGroup())
                .channel(channelClass)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        if (timeout > 0) {
                            // Placed first, so reads pass it before the caller's handler, and
                            // writes from the caller's handler pass it on their way out.
                            ch.pipeline().addLast(new EndpointUtil.IdleCloseHandler(timeout));
                        }
                        // Each connect builds a new bootstrap, so the handler goes into just the
                        // one channel that connect opens.
                        ch.pipeline().addLast(handler);
                    }
                });
    }

    private static SslContext newClientContext() {
        try {
            return SslContext.newClientContext();
        } catch (SSLException e) {
            LOGGER.error("Could not create the TLS client context.", e);
            return null;
        }
    }

    /**
     * Connects to local endpoints in the same VM.
     */
    public static class Local extends Connector {

        public Local(EventManager eventManager) {
            super(eventManager);
        }

        public ChannelFuture connect(LocalAddress address, ChannelHandler handler) {
            return bootstrap(LocalChannel.class, handler).connect(address);
        }
    }

    /**
     * Connects over TCP.
     */
    public static class Socket extends Connector {

        public Socket(EventManager eventManager) {
            super(eventManager);
        }

        public ChannelFuture connect(SocketAddress address, ChannelHandler handler) {
            return bootstrap(NioSocketChannel.class, handler).connect(address);
        }

        /**
         * The host name is resolved by the bootstrap. The channel of the returned future is
         * available at once.
         */
        public ChannelFuture connect(String host, int port, ChannelHandler handler) {
            return bootstrap(NioSocketChannel.class, handler).connect(host, port);
        }
    }

    /**
     * Fails the promise when the observed operation fails, and only logs a success, since the
     * promise is completed elsewhere once the whole exchange is done. tryFailure is used because
     * another listener may have completed the promise already.
     */
    public static class ChainedPromiseListener implements ChannelFutureListener {

        private final Promise<?> promise;
        private final Logger logger;
        private final String successMsg;
        private final String failureMsg;

        public ChainedPromiseListener(Promise<?> promise, Logger logger, String successMsg,
                                      String failureMsg) {
            this.promise = promise;
            this.logger = logger;
            this.successMsg = successMsg;
            this.failureMsg = failureMsg;
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            if (future.isSuccess()) {
                logger.debug(successMsg);
            } else {
                logger.warn(failureMsg, future.cause());
                // Lets one listener type watch every step of an exchange and fail the shared
                // promise at the first failure. Later failures find the promise done, and
                // tryFailure then has no effect.
                promise.tryFailure(future.cause());
            }
        }
    }

    /**
     * Added to a close future: fails the promise if the channel closes before the promise is
     * completed. Callers remove it before they report success.
     */
    public static class ChainedPromiseCloseListener implements ChannelFutureListener {

        private final Promise<?> promise;

        public ChainedPromiseCloseListener(Promise<?> promise) {
            this.promise = promise;
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            // Fires on any close. If the promise is already done, tryFailure changes nothing, so a
            // close after completion cannot turn a result into a failure.
            promise.tryFailure(new IOException("Channel closed: " + future.channel()));
        }
    }
}
