/*
 * Declares the server endpoint contract, bind and close, and two abstract bases that fix the
 * server channel type: NIO server sockets for TCP and local server channels for in-VM addresses.
 * Both bases reuse AbstractEndpoint, so accepted channels always get the idle handler ahead of the
 * subclass's handlers.
 */
package com.belnovik.io.endpoint;

import io.netty.channel.ChannelFuture;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

/**
 * A server side component that listens on one address and sets up every channel it accepts.
 */
public interface Endpoint {

    /**
     * Binds the server channel on the endpoint's address, using the loops of the event manager.
     * The channel of the returned future gives the bound address, so with port 0 the port the
     * system picked can be read from it.
     */
    ChannelFuture bind(EventManager eventManager);

    /**
     * Closes the server channel. Channels accepted earlier stay open.
     */
    void close();

    /**
     * Base of TCP endpoints. Every accepted channel gets an idle handler that closes it after
     * {@code timeout} milliseconds without reads or writes, then the subclass's handlers.
     */
    abstract class AbstractSocket extends AbstractEndpoint<SocketChannel> {

        protected AbstractSocket(InetSocketAddress address, long timeout) {
            // NioServerSocketChannel accepts SocketChannel children, which matches the type
            // initChannel receives.
            super(address, timeout, NioServerSocketChannel.class);
        }

        @Override
        public abstract void initChannel(SocketChannel ch);
    }

    /**
     * Base of endpoints for in-VM local channels, set up like {@link AbstractSocket}.
     */
    abstract class AbstractLocal extends AbstractEndpoint<LocalChannel> {

        protected AbstractLocal(LocalAddress address, long timeout) {
            // LocalServerChannel accepts LocalChannel children, which matches the type initChannel
            // receives.
            super(address, timeout, LocalServerChannel.class);
        }

        @Override
        public abstract void initChannel(LocalChannel ch);
    }
}
