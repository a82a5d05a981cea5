/*
 * Outbound handler that writes audio buffers through while inserting a Shoutcast metadata block
 * after every metaInterval audio bytes. Titles arrive as Shoutcast or Icecast update user events
 * and wait in a queue. Each block boundary takes one queued title, or writes an empty block if the
 * queue is empty. byteCount carries the audio bytes written since the last block from one write to
 * the next.
 */
package com.belnovik.streaming.metadata.handler;

import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes stream of MP3 frames delivered as {@link ByteBuf}s into Shoutcast metadata interleaved stream.
 */
public class ShoutcastMetadataEncoder extends ChannelHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShoutcastMetadataEncoder.class);

    /**
     * A concurrent FIFO of titles still to send. Several updates that arrive within one interval
     * go out in consecutive blocks, one per block.
     */
    private final ConcurrentLinkedQueue<String> metaUpdates = new ConcurrentLinkedQueue<>();
    private final int metaInterval;

    private int byteCount = 0;

    public ShoutcastMetadataEncoder(int metaInterval) {
        this.metaInterval = metaInterval;
        LOGGER.debug("Handler created. Metadata interval: [{}].", metaInterval);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof MetadataUpdate) {
            if (evt instanceof MetadataUpdate.ShoutcastMetadataUpdate) {
                metaUpdates.offer(((MetadataUpdate.ShoutcastMetadataUpdate) evt).getMetadata());
                return;
            } else if (evt instanceof MetadataUpdate.IcecastMetadataUpdate) {
                metaUpdates.offer(((MetadataUpdate.IcecastMetadataUpdate) evt).getMetadata());
                return;
            } else {
                // Other metadata types are logged and then fall through, so they still reach the
                // next handler.
                LOGGER.info("Ignoring metadata update of unknown type: [{}].", evt.getClass().getName());
            }
        }
        ctx.fireUserEventTriggered(evt);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Every outbound message must be a ByteBuf. Any other type fails this cast.
        ByteBuf buf = (ByteBuf) msg;
        // The comparison is strict, so a write that ends exactly on the interval boundary takes
        // the block path and gets a block right after it.
        if (byteCount + buf.readableBytes() < metaInterval) {
            byteCount += buf.readableBytes();
            ctx.write(buf, promise);
            return;
        }

        String meta = metaUpdates.poll();
        if (meta == null) {
            meta = "";
        }

        // Only an initial estimate, since meta.length counts characters, not bytes, and ignores
        // padding. The buffer grows as bytes are written.
        ByteBuf metaBuf = ctx.alloc().directBuffer(buf.readableBytes() + 1 + meta.length());
        // Completes the current interval. With an interval of 100, a count of 90 and a 250-byte
        // buffer: 10 bytes are written then a block, the loop adds 100 bytes then a block twice,
        // and 40 bytes remain.
        metaBuf.writeBytes(buf, metaInterval - byteCount);
        ShoutcastMetadataCodec.encodeMetadata(meta, metaBuf);
        // Each further full interval left in the buffer is followed by a block of its own.
        while (buf.readableBytes() >= metaInterval) {
            metaBuf.writeBytes(buf, metaInterval);
            meta = metaUpdates.poll();
            ShoutcastMetadataCodec.encodeMetadata(meta == null ? "" : meta, metaBuf);
        }
        // The leftover bytes, 40 in the example, become the count toward the next interval.
        byteCount = buf.readableBytes();
        metaBuf.writeBytes(buf);

        // The input's bytes are all copied into the new buffer, so it is released here, and the
        // caller's promise completes with the combined write.
        buf.release();
        ctx.write(metaBuf, promise);
    }

}
