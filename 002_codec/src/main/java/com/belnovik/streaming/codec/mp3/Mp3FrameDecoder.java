package com.belnovik.streaming.codec.mp3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decode MP3 frames from buffer.
 *
 * <strong>Note!</strong> Be aware this decoder makes an attempt to recover from any bitstream synchronization lost issues.
 * The state full nature of mp3 frame sync will lost in any case. Final aim of this decoder is not to create
 * a valid mp3 file but to recover a valid mp3 audio stream.
 */
public class Mp3FrameDecoder extends ReplayingDecoder<Mp3FrameDecoder.State> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Mp3FrameDecoder.class);

    /**
     * The switch below falls through from each state into the next on purpose.
     */
    protected enum State {
        SEEK_HEADER,
        SEEK_BODY,
        SYNC_HEADER,
        SYNC_BODY
    }

    private int skipped = 0;

    /**
     * <code>false</code> if initial frame has been recovered.
     */
    private boolean first = true;

    private Mp3Frame frame;

    /**
     * Initialize {@link Mp3FrameDecoder}.
     */
    public Mp3FrameDecoder() {
        super(State.SEEK_HEADER);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {

        // Allocate a new frame if the previous one has been emitted.
        if (frame == null) {
            // The frame survives replays, so it is allocated only once per emitted frame.
            frame = Mp3Frame.newInstance(ctx.alloc());
        }

        switch (state()) {
            case SEEK_HEADER:
                // Each failed attempt drops one byte. The loop ends on a valid header, or by
                // replay when fewer than 4 bytes remain.
                while (true) {
                    // On lost synchronization we need to check the following 4 bytes for valid header. In case of failure
                    // we skip 1 byte and go again and again.
                    in.markReaderIndex();

                    // The indexed readBytes leaves the frame's writer index untouched; parseHeader
                    // reads by absolute index 0..3.
                    in.readBytes(frame.content().clear(), 0, Mp3Frame.HEADER_SIZE);
                    if (frame.parseHeader()) {
                        // Select size of frame and initialize empty frame buffer.
                        checkpoint(State.SEEK_BODY);
                        break;
                    } else {
                        // Back to the marked position, then a single byte is dropped.
                        in.resetReaderIndex().readByte();

                        skipped++;
                        // if we need re-sync frame we have to reset logic.
                        this.first = true;
                        // Record progress so that skipped bytes are not replayed.
                        checkpoint();
                    }
                }
            case SEEK_BODY:
                // The body of the first frame found is discarded, not copied.
                in.skipBytes(frame.size - Mp3Frame.HEADER_SIZE);

                // The discarded frame counts toward the bytes skipped before synchronization.
                skipped += frame.size;

                // The first frame found is skipped; another header must follow to confirm synchronization.
                if (first) {
                    first = false;
                    // Returning lets the caller invoke decode again, which then looks for a second
                    // header right after this frame.
                    checkpoint(State.SEEK_HEADER);
                    return;
                } else {
                    LOGGER.debug("Synchronized after skipping [{}] bytes.", skipped);
                    checkpoint(State.SYNC_HEADER);
                }
            case SYNC_HEADER:
                in.markReaderIndex();

                /*
                 * We can't do parseHeader on entire buffer because it contains data
                 * after initial read, so we do 4 bytes read and parse, if we in correct place decode entire frame.
                 */
                in.readBytes(frame.content().clear(), 0, Mp3Frame.HEADER_SIZE);
                if (!frame.parseHeader()) {
                    LOGGER.warn("Bitstream synchronization lost.");
                    // if we need re-sync frame we have to reset logic.
                    in.resetReaderIndex().readByte();
                    // Counts the byte just dropped.
                    this.skipped = 1;
                    this.first = true;
                    checkpoint(State.SEEK_HEADER);
                    return;
                }
                // Select size of frame and initialize empty frame buffer.
                checkpoint(State.SYNC_BODY);
            case SYNC_BODY:
                // If we reached here we read 4 bytes and have something sane. Continue.
                in.readBytes(frame.content(), Mp3Frame.HEADER_SIZE, frame.size - Mp3Frame.HEADER_SIZE);

                // The indexed readBytes does not move the destination writer index, so it is set
                // here to expose all size bytes.
                frame.content().writerIndex(frame.size);

                // Change the current state from SYNC_BODY to SYNC_HEADER
                checkpoint(State.SYNC_HEADER);

                // The buffer contains the 4-bytes MPEG-frame header followed by the audio data.
                out.add(frame);
                // Ownership passes downstream; the next call allocates a fresh frame.
                frame = null;

                break;
            default:
                throw new IllegalStateException("Unexpected state: " + state());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        if (frame != null) {
            // Releases a frame that was allocated but never emitted.
            frame.release();
        }
    }
}
