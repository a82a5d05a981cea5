/*
 * Frames a text payload as one Shoutcast message and writes it through either a handler context or
 * a channel, then either keeps the connection open or closes it. Each of the four public overloads
 * delegates to the general send. The general send encodes the header through a BitBuffer, appends
 * the null-terminated payload and one more zero byte, and then attaches a close listener.
 */
package com.belnovik.streaming.util.shoutcast;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.function.Function;

public class ShoutcastUtil {

    private ShoutcastUtil() {

    }

    public static void send(
            final ChannelHandlerContext ctx,
            final ShoutcastMessage.Qualifier qualifier,
            final String payload) {

        // Writing through the context starts at this handler's place in the pipeline, while the
        // Channel overloads below start at the pipeline's tail.
        send(ctx.alloc(),
                ctx::writeAndFlush,
                qualifier.messageClass,
                qualifier.messageType,
                payload,
                false);
    }

    public static void sendAndClose(
            final ChannelHandlerContext ctx,
            final ShoutcastMessage.Qualifier qualifier,
            final String payload) {

        send(ctx.alloc(),
                ctx::writeAndFlush,
                qualifier.messageClass,
                qualifier.messageType,
                payload,
                true);
    }

    public static void send(
            final Channel channel,
            final ShoutcastMessage.Qualifier qualifier,
            final String payload) {

        send(channel.alloc(),
                channel::writeAndFlush,
                qualifier.messageClass,
                qualifier.messageType,
                payload,
                false);
    }

    public static void sendAndClose(
            final Channel channel,
            final ShoutcastMessage.Qualifier qualifier,
            final String payload) {

        send(channel.alloc(),
                channel::writeAndFlush,
                qualifier.messageClass,
                qualifier.messageType,
                payload,
                true);
    }

    public static void send(
            final ByteBufAllocator alloc,
            final Function<Object, ChannelFuture> write,
            final byte clazz,
            final short type,
            final String payload,
            final boolean close) {

        final byte[] body = payload.getBytes();
        // The encoded bytes use the platform default charset. The declared length counts the
        // payload plus its terminator: "abc" gives 3 bytes and a length of 4, and the buffer is
        // sized at header length + 5 so it can also hold the extra trailing zero.
        final int length = body.length + 1;

        // 6-byte message header
        final ByteBuf buffer = alloc.buffer(ShoutcastMessage.Header.LENGTH + length + 1);

        final BitBuffer bitBuffer = BitBuffer.newInstance(buffer);

        try {
            ShoutcastMessage.Header.write(bitBuffer, clazz, type, length);
        } finally {
            bitBuffer.recycle();
        }

        int offset = ShoutcastMessage.Header.LENGTH;

        // The absolute set calls do not move the writer index, so it is set once after the last
        // byte; for "abc" it ends at header length + 5.
        buffer.setBytes(offset, body);
        offset += body.length;

        // null-terminated string
        buffer.setByte(offset, 0);
        offset++;

        buffer.setByte(offset, 0);
        buffer.writerIndex(offset + 1);

        final ChannelFuture future = write.apply(buffer);

        // CLOSE shuts the channel after the write whatever the outcome, while CLOSE_ON_FAILURE
        // closes it only if the write fails.
        if (close) {
            future.addListener(ChannelFutureListener.CLOSE);
        } else {
            future.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }

    }

}
