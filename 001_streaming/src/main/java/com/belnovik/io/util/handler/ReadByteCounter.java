/*
 * Keeps a running byte total for one channel. channelRead adds each ByteBuf's readable bytes and
 * forwards the message unchanged. channelInactive logs the total before passing the event on.
 */
package com.belnovik.io.util.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the bytes of inbound buffers and reports the total under its title when the channel goes
 * inactive. Everything passes through.
 */
public class ReadByteCounter extends ChannelHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadByteCounter.class);

    private final String title;

    /**
     * Per-instance state and not marked sharable, so each pipeline needs its own counter. A long
     * holds totals well beyond int range.
     */
    private long bytes = 0L;

    public ReadByteCounter(String title) {
        this.title = title;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ByteBuf) {
            // Measured before forwarding, while the buffer is still unread. Messages that are not
            // ByteBufs add nothing.
            bytes += ((ByteBuf) msg).readableBytes();
        }
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("[{}] read [{}] bytes.", title, bytes);
        ctx.fireChannelInactive();
    }
}
