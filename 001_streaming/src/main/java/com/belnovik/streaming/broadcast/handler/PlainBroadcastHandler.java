/*
 * Sends each target a copy of the message's bytes and releases the message it was given, even if
 * the write throws.
 */
package com.belnovik.streaming.broadcast.handler;

import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelFuture;

import java.util.Collection;

public class PlainBroadcastHandler extends BroadcastHandler {
    public PlainBroadcastHandler(Collection<StreamingConnection> targets) {
        super(targets);
    }

    protected ChannelFuture transmit(StreamingConnection target, ByteBufHolder msg) {
        ChannelFuture future;
        try {
            // The content is copied into a new buffer, which the write takes over.
            future = target.getChannel().writeAndFlush(msg.content().copy());
        } finally {
            msg.release();
        }

        return future;
    }
}
