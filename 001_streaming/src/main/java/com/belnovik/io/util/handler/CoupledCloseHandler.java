/*
 * Registers close listeners on both channels when it joins a pipeline and does nothing after that,
 * so the handler itself never touches any event.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * Couples the close of its channel with the close of a peer channel, both ways: whichever closes
 * first closes the other.
 */
public class CoupledCloseHandler extends ChannelHandlerAdapter {

    private final Channel peer;

    public CoupledCloseHandler(Channel peer) {
        this.peer = peer;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        final Channel channel = ctx.channel();
        // A channel that is closed already completes its listener at once.
        channel.closeFuture().addListener((ChannelFutureListener) future -> peer.close());
        // Closing an already closed channel returns at once, so the second close of a pair is
        // harmless and the two listeners do not loop.
        peer.closeFuture().addListener((ChannelFutureListener) future -> channel.close());
    }
}
