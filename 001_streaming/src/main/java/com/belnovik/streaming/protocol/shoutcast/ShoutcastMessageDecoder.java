/*
 * A Netty ReplayingDecoder that splits the inbound byte stream into ShoutcastMessage frames. Each
 * frame is a 6-byte header, then the payload, then one trailing zero byte. One message in progress
 * is kept across decode calls: the HEADER state copies the header, the BODY state copies the
 * payload and trailer, and the finished message is handed downstream. A bad sync byte or a
 * non-zero trailing byte closes the channel and moves to ERROR, where all further input is
 * discarded.
 */
package com.belnovik.streaming.protocol.shoutcast;

import com.belnovik.io.endpoint.EndpointUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShoutcastMessageDecoder extends ReplayingDecoder<ShoutcastMessageDecoder.State> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShoutcastMessageDecoder.class);

    private static final EndpointUtil.CloseListener CLOSE_LISTENER = new EndpointUtil.CloseListener(LOGGER);

    /**
     * The message being built. Ownership passes to the out list once the message is emitted;
     * otherwise channelInactive releases it.
     */
    private ShoutcastMessage message;

    public ShoutcastMessageDecoder() {
        super(State.HEADER);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // When bytes run short, ReplayingDecoder calls decode again from the last checkpoint, and
        // keeping the message in a field lets that replay reuse it instead of allocating a new
        // one.
        if (message == null) {
            message = ShoutcastMessage.newInstance(ctx.alloc());
        }

        ByteBuf content = message.content();

        switch (state()) {
            case HEADER: {
                // Read message header.
                in.readBytes(content.clear(), 0, ShoutcastMessage.Header.LENGTH);
                content.writerIndex(ShoutcastMessage.Header.LENGTH);
                message.readHeader();

                if (message.header.syncByte != ShoutcastMessage.Header.SYNC_BYTE) {
                    LOGGER.error("Invalid message sync byte: [{}].", message.header.syncByte);
                    ctx.close().addListener(CLOSE_LISTENER);
                    checkpoint(State.ERROR);
                    break;
                }

                // Checkpointing here saves the header progress, so a replay caused by missing body
                // bytes resumes in BODY. With no break, control falls through into BODY.
                checkpoint(State.BODY);
            }

            case BODY: {
                // Read message body and trailing byte.
                int bodyLength = message.header.payloadLength + 1;
                int messageLength = ShoutcastMessage.Header.LENGTH + bodyLength;

                // The buffer grows to hold the whole frame before the body is copied in at index
                // 6.
                content.capacity(messageLength);

                in.readBytes(content, ShoutcastMessage.Header.LENGTH, bodyLength);
                content.writerIndex(messageLength);

                byte trailing = content.getByte(messageLength - 1);

                if (trailing != 0) {
                    LOGGER.error("Invalid message trailing byte: [{}].", trailing);
                    ctx.close().addListener(CLOSE_LISTENER);
                    checkpoint(State.ERROR);
                    break;
                }

                // The checkpoint comes before the message is emitted, and clearing the field makes
                // the next decode allocate a fresh message.
                checkpoint(State.HEADER);
                out.add(message);
                message = null;
                break;
            }

            case ERROR: {
                // Once in ERROR, every readable byte is skipped so that none of it builds up in
                // the decoder.
                in.skipBytes(in.readableBytes());
                break;
            }

            default:
                throw new IllegalStateException("Unexpected state: " + state());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);

        // Releases a message that was partly read or that failed its checks; emitted messages were
        // already set to null, so none is released twice.
        if (message != null) {
            message.release();
        }
    }

    /**
     * The order of states follows a frame: header, then body, with ERROR as a final state that
     * nothing leaves.
     */
    enum State {
        HEADER,
        BODY,
        ERROR
    }
}
