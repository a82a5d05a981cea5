/*
 * Forwards the inbound messages of one channel to a peer channel, and closes the peer when its own
 * channel goes inactive. Closing the peer on inactive is what ties the lifetimes of the two
 * channels together, so neither side of a relay outlives the other.
 */
package com.belnovik.io.endpoint.handler;

import com.belnovik.io.endpoint.EndpointUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relays every inbound message to a peer channel, which takes ownership of it, and closes the
 * peer when this channel goes inactive. A pair of these, one in each pipeline, pipes data both
 * ways.
 */
public class ProxyHandler extends ChannelHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyHandler.class);

    private static final EndpointUtil.WriteFailureListener ON_WRITE =
            new EndpointUtil.WriteFailureListener(LOGGER);

    protected final Channel peer;

    public ProxyHandler(Channel peer) {
        this.peer = peer;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The message is neither passed down this pipeline nor released here. The peer's write
        // takes it and releases it once the write completes or fails.
        peer.writeAndFlush(msg).addListener(ON_WRITE);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("[{}] went inactive, closing peer [{}].", EndpointUtil.remoteAddress(ctx),
                EndpointUtil.remoteAddress(peer));
        peer.close();
        // Still propagated, so handlers after this one also learn that the channel went inactive.
        ctx.fireChannelInactive();
    }
}
