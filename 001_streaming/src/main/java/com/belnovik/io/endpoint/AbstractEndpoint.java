/*
 * Binds a server channel for an endpoint and sets up every channel it accepts. bind builds a
 * ServerBootstrap on the event manager's boss and worker groups, with one shared initializer that
 * puts an idle-close handler first and then calls the subclass's initChannel. The server channel
 * is kept in a volatile field, so close can reach it from any thread. Calling close before bind
 * does nothing.
 */
package com.belnovik.io.endpoint;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ServerChannel;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bind and close logic that {@link Endpoint.AbstractSocket} and
 * {@link Endpoint.AbstractLocal} share.
 */
abstract class AbstractEndpoint<C extends Channel> implements Endpoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEndpoint.class);

    /**
     * Fixed at construction and reused on every bind: the listen address, the idle timeout in
     * milliseconds and the server channel type.
     */
    private final SocketAddress address;
    private final long timeout;
    private final Class<? extends ServerChannel> serverChannelClass;

    /**
     * Sharable, so this one initializer serves every accepted channel. The idle handler goes first
     * and the subclass's handlers after it.
     */
    private final ChannelInitializer<C> initializer = new ChannelInitializer<C>() {
        @Override
        protected void initChannel(C ch) {
            // Added even for a timeout of 0. IdleStateHandler treats a time of 0 or less as no
            // timeout, so such channels are never closed for idleness.
            ch.pipeline().addLast(new EndpointUtil.IdleCloseHandler(timeout));
            AbstractEndpoint.this.initChannel(ch);
        }
    };

    /**
     * Null until the first bind. bind sets it before the bind completes, and a second bind
     * replaces it, so close reaches only the latest server channel.
     */
    private volatile Channel serverChannel;

    AbstractEndpoint(SocketAddress address, long timeout,
                     Class<? extends ServerChannel> serverChannelClass) {
        this.address = address;
        this.timeout = timeout;
        this.serverChannelClass = serverChannelClass;
    }

    /**
     * Adds the endpoint's handlers to a newly accepted channel.
     */
    public abstract void initChannel(C ch);

    @Override
    public ChannelFuture bind(EventManager eventManager) {
        ChannelFuture future = new ServerBootstrap()
                .group(eventManager.bossGroup(), eventManager.workerGroup())
                .channel(serverChannelClass)
                .childHandler(initializer)
                .bind(address);

        serverChannel = future.channel();

        // Only logs. The caller still learns the outcome through the returned future.
        future.addListener((ChannelFuture f) -> {
            if (f.isSuccess()) {
                LOGGER.info("Endpoint bound to [{}].", f.channel().localAddress());
            } else {
                LOGGER.error("Could not bind endpoint to [{}].", address, f.cause());
            }
        });
        return future;
    }

    @Override
    public void close() {
        Channel channel = serverChannel;
        if (channel != null) {
            LOGGER.info("Closing endpoint [{}].", channel.localAddress());
            channel.close();
        }
    }
}
