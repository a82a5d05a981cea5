/*
 * Frees inbound messages where they stand and forwards every other event. It holds no state, so
 * the single shared instance can sit in any number of pipelines.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

/**
 * Releases every inbound message without passing it on. All other events, user events included,
 * pass through.
 */
@ChannelHandler.Sharable
public final class DiscardHandler extends ChannelHandlerAdapter {

    public static final DiscardHandler SINGLETON = new DiscardHandler();

    private DiscardHandler() {
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Not forwarded, so handlers after this one never see reads. Releasing here keeps
        // reference-counted buffers from staying allocated.
        ReferenceCountUtil.release(msg);
    }
}
