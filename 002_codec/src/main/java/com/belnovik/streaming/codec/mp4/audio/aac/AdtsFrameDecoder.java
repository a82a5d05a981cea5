/*
 * Splits a byte stream into ADTS frames with Netty's ReplayingDecoder, which reruns decode from
 * the last checkpoint when a read runs past the available bytes. It first scans byte by byte for a
 * sync word with a plausible frame length and discards that frame. It then expects each next
 * header to start where the previous frame ended, emitting each frame whose header checks out and
 * falling back to scanning otherwise. The frame being filled stays in a field across calls, so
 * header values parsed before a replay are still there.
 */
package com.belnovik.streaming.codec.mp4.audio.aac;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdtsFrameDecoder extends ReplayingDecoder<AdtsFrameDecoder.State> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdtsFrameDecoder.class);

    private AdtsFrame frame;
    private int skipped = 0;

    public AdtsFrameDecoder() {
        super(State.SEEK_HEADER);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (frame == null) frame = AdtsFrame.newInstance(ctx.alloc());

        final AdtsVariableHeader variableHeader = frame.header.variableHeader;

        switch (state()) {
            case SEEK_HEADER:
                do {
                    in.markReaderIndex();
                    // readBytes with a destination index does not move the frame buffer's writer
                    // index, so it is set to the header length before parsing.
                    in.readBytes(frame.content().clear(), 0, AdtsHeader.LENGTH);

                    if (AdtsFixedHeader.matchesSyncWord(frame.content())) {
                        frame.content().writerIndex(AdtsHeader.LENGTH);
                        frame.parseHeader();

                        if (variableHeader.frameLength >= AdtsFrame.MIN_FRAME_LENGTH) {
                            LOGGER.debug("Found sync word after skipping [{}] bytes.", skipped);
                            skipped = 0;

                            checkpoint(State.SEEK_BODY);
                            // This break leaves only the do-while loop; control then falls through
                            // into SEEK_BODY, as every case except SYNC_BODY falls into the next.
                            break;
                        }
                    }

                    // Rewinds to the candidate start and drops one byte, so the next attempt
                    // begins one byte later.
                    in.resetReaderIndex().readByte();
                    skipped++;
                } while (true);
            case SEEK_BODY:
                // frameLength counts the 7 header bytes, so only the remainder is skipped; the
                // frame found while scanning is never emitted.
                in.skipBytes(variableHeader.frameLength - AdtsHeader.LENGTH);
                checkpoint(State.SYNC_HEADER);
            case SYNC_HEADER:
                /*
                 * Try to find & synchronize to the next sync-word.
                 * We need to do this to eliminate the noise and compensate for possible
                 * audio content loss.
                 */
                in.markReaderIndex();
                in.readBytes(frame.content().clear(), 0, AdtsHeader.LENGTH);

                boolean synced = AdtsFixedHeader.matchesSyncWord(frame.content());

                if (synced) {
                    frame.content().writerIndex(AdtsHeader.LENGTH);
                    frame.parseHeader();

                    synced = variableHeader.frameLength >= AdtsFrame.MIN_FRAME_LENGTH;
                }

                if (!synced) {
                    LOGGER.warn("Bitstream synchronization lost.");

                    in.resetReaderIndex().readByte();
                    // Set to 1 rather than 0 because one byte has just been dropped.
                    skipped = 1;

                    checkpoint(State.SEEK_HEADER);

                    return;
                }

                checkpoint(State.SYNC_BODY);
            case SYNC_BODY:
                // The buffer grows to frameLength and the body is written after the header bytes
                // already at indices 0 to 6.
                frame.content().capacity(variableHeader.frameLength);

                int frameBodyLength = variableHeader.frameLength - AdtsHeader.LENGTH;
                in.readBytes(frame.content(), AdtsHeader.LENGTH, frameBodyLength);
                frame.content().writerIndex(variableHeader.frameLength);

                checkpoint(State.SYNC_HEADER);

                // Ownership passes downstream; clearing the field makes the next call allocate a
                // fresh frame.
                out.add(frame);

                frame = null;

                break;
            default:
                throw new IllegalStateException("Unexpected state: " + state());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);

        // Releases a frame still being filled when the channel closes, since it never reached
        // downstream.
        if (frame != null) frame.release();
    }

    protected enum State {SEEK_HEADER, SEEK_BODY, SYNC_HEADER, SYNC_BODY}
}
