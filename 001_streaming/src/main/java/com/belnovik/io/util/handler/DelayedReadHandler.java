/*
 * Replays one buffer that arrived before the pipeline's readers existed, then leaves the pipeline.
 * An outbound read() or an inbound channelRead, whichever comes first, calls deliver. deliver
 * fires the held buffer and a read-complete from this position and removes the handler. The read
 * or message that triggered it is forwarded only afterwards, so the held bytes always come first.
 * channelInactive and handlerRemoved share release, which frees a buffer that was never delivered.
 */
package com.belnovik.io.util.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * Holds one buffer that was received before the handlers that read it were in place, and takes
 * ownership of it. The buffer is fired from this handler's position on the first outbound read,
 * or just before the first inbound message that reaches this handler, whichever comes first;
 * then the handler removes itself. If it is removed or the channel goes inactive before that,
 * the buffer is released.
 */
public class DelayedReadHandler extends ChannelHandlerAdapter {

    /**
     * Owned by this handler until deliver hands it on or release frees it. It is null afterwards,
     * so a second delivery or release does nothing.
     */
    private ByteBuf buffer;

    public DelayedReadHandler(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @Override
    public void read(ChannelHandlerContext ctx) throws Exception {
        deliver(ctx);
        // Forwarded only after delivery, so the next socket read is requested after the held bytes
        // have gone up the pipeline.
        ctx.read();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        deliver(ctx);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        release();
        ctx.fireChannelInactive();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        // Also runs after deliver's own remove call, when buffer is already null, so the buffer is
        // never released twice.
        release();
    }

    private void deliver(ChannelHandlerContext ctx) {
        if (buffer == null) {
            return;
        }
        ByteBuf held = buffer;
        // Cleared before firing, so ownership passes to the pipeline. A downstream handler that
        // reenters read or removal here then finds nothing to deliver or release.
        buffer = null;
        ctx.fireChannelRead(held);
        ctx.fireChannelReadComplete();
        // Delivering may have closed the channel, which takes the handlers out already.
        if (!ctx.isRemoved()) {
            ctx.pipeline().remove(this);
        }
    }

    private void release() {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
    }
}
