/*
 * Splits an interleaved Shoutcast input stream, where each metaInterval audio bytes are followed
 * by a length byte and a metadata block. Audio is passed on as freshly allocated buffers. Each
 * block is decoded, and its title, when one is found, is fired as a ShoutcastMetadataUpdate user
 * event. The state machine relies on ReplayingDecoder checkpoints: when a read runs out of input,
 * decoding resumes at the last checkpointed state and position. byteCount is the audio count
 * within the current interval in MP3 state and the block length in META state. metaBuf exists from
 * handler addition until removal and is refilled for every block.
 */
package com.belnovik.streaming.metadata.handler;

import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler decoding input stream of bytes into a stream of MP3 frames and metadata and sending
 * stream title to other handlers as {@link MetadataUpdate}.
 */
public class ShoutcastMetadataDecoder extends ReplayingDecoder<ShoutcastMetadataDecoder.State> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShoutcastMetadataDecoder.class);

    protected final int metaInterval;

    protected enum State {
        MP3, META_LENGTH, META
    }

    private ByteBuf metaBuf;
    /**
     * Its meaning depends on the state, as described in the overview, and it must survive replays
     * between calls.
     */
    private int byteCount = 0;

    public ShoutcastMetadataDecoder(int metaInterval) {
        super(State.MP3);
        this.metaInterval = metaInterval;

        LOGGER.debug("Handler created. Metadata interval: [{}].", metaInterval);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Sized for the largest possible block, 4080 bytes, so no block needs a bigger buffer.
        metaBuf = ctx.alloc().buffer(ShoutcastMetadataCodec.MAX_META_LENGTH);
    }

    @Override
    public void handlerRemoved0(ChannelHandlerContext ctx) throws Exception {
        metaBuf.release();
        metaBuf = null;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {

        switch (state()) {
            case MP3:
                // actualReadableBytes reports what is really buffered, so this read never triggers
                // a replay and partial audio can be forwarded at once.
                int readable = actualReadableBytes();

                int mp3Bytes = metaInterval - byteCount;
                // Example with an interval of 8192 and a count of 8000: if 100 bytes are buffered,
                // all 100 are forwarded and the count becomes 8100. If 500 are buffered, only 192
                // are sent before the length byte.
                if (mp3Bytes > readable) {
                    byteCount += readable;
                    ByteBuf buf = ctx.alloc().buffer(readable);
                    in.readBytes(buf);
                    out.add(buf);
                    return;
                }

                // audio up to the metadata block
                ByteBuf buf = ctx.alloc().buffer(mp3Bytes);
                in.readBytes(buf, 0, mp3Bytes);
                byteCount += mp3Bytes;
                // The indexed read fills the buffer without moving its writer index, so the index
                // is set by hand to expose the bytes.
                buf.writerIndex(mp3Bytes);
                out.add(buf);
                // The checkpoint is saved before falling through, so if the length byte has not
                // arrived yet, the replay resumes at META_LENGTH and the audio already sent is not
                // emitted again.
                checkpoint(State.META_LENGTH);
            case META_LENGTH:
                // The length byte is read as unsigned and multiplied by 16, so byteCount now holds
                // the block length.
                byteCount = (in.readByte() & 0xff) * ShoutcastMetadataCodec.META_LENGTH_MULTIPLIER;
                // A zero length means no metadata this interval. byteCount is already 0, which
                // restarts the audio count.
                if (byteCount == 0) {
                    checkpoint(State.MP3);
                    break;
                }
                // If the block is incomplete, the replay resumes in META with byteCount still
                // holding the block length.
                checkpoint(State.META);
            case META:
                // clear resets both indices, and the indexed read leaves the writer index
                // untouched, so it is set explicitly on the next line.
                in.readBytes(metaBuf.clear(), 0, byteCount);
                metaBuf.writerIndex(byteCount);

                handleMetaData(ctx);

                // Resets the audio count for the next interval after the block has been consumed.
                byteCount = 0;
                checkpoint(State.MP3);
                break;
            default:
                throw new IllegalStateException("Unexpected state: " + state());
        }
    }

    private void handleMetaData(ChannelHandlerContext ctx) {
        metaBuf.retain(); // decodeMetadata releases the buffer, which is reused
        String streamTitle = ShoutcastMetadataCodec.decodeMetadata(metaBuf);

        // A null title means the block did not match the StreamTitle pattern, and no event is
        // fired.
        if (streamTitle != null) {
            LOGGER.debug("Got stream title: [{}]", streamTitle);
            ctx.pipeline().fireUserEventTriggered(new MetadataUpdate.ShoutcastMetadataUpdate(streamTitle));
        } else {
            LOGGER.warn("Got metadata, no stream title could be extracted.");
        }
    }


}
