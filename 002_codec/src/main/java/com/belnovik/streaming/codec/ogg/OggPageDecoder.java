/*
 * Splits an incoming byte stream into Ogg pages on top of Netty's ReplayingDecoder, which rewinds
 * the input and calls decode again when too few bytes are available, resuming from the last
 * checkpoint. The state moves from SEEK_HEADER to HEADER to BODY and back, and the cases fall
 * through so one call can finish a whole page. A pooled page is allocated lazily, filled field by
 * field and handed downstream.
 */
package com.belnovik.streaming.codec.ogg;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ReplayingDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OggPageDecoder extends ReplayingDecoder<OggPageDecoder.State> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OggPageDecoder.class);
    //header bytes from the header type flag up to and including the segment count
    private static final int FIXED_SIZE_LENGTH = 22;
    private int skipped = 0;

    //internal state
    private OggPage page;

    public OggPageDecoder() {
        super(State.SEEK_HEADER);
    }


    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws OggException {
        if (page == null) {
            page = OggPage.newInstance(ctx.alloc());
        }

        //parse header first
        switch (state()) {
            case SEEK_HEADER: {
                // The scan moves one byte at a time: on a mismatch the reader index goes back to
                // the mark and then forward one byte, so with input "xOggS" one byte is skipped
                // before the pattern matches.
                do {
                    in.markReaderIndex();
                    page.setCapturePattern(in);

                    if (page.isCapturePatternValid()) {
                        if ((skipped != 0) && LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Found a capture pattern after skipping [{}] bytes.", skipped);
                        }

                        skipped = 0;
                        // The checkpoint lands just after the four pattern bytes, so a replay
                        // resumes at the version byte.
                        checkpoint(State.HEADER);
                        break;
                    } else {
                        in.resetReaderIndex().readByte();
                        ++skipped;
                    }
                } while (true);
            }

            case HEADER: {
                // The byte is read signed, so only an exact zero passes.
                int version = in.readByte();
                if (version != 0) {
                    // The search for the next capture pattern resumes after this byte.
                    checkpoint(State.SEEK_HEADER);
                    throw new OggException("Unsupported stream structure version:" + version);
                }

                page.setStreamStructureVersion(version);
                // Consumes the 22 bytes from the header type flag through the segment count; this
                // must come first because setSegmentTable reads the count written here.
                page.content().setBytes(OggPage.HEADER_TYPE_OFFSET, in, FIXED_SIZE_LENGTH);
                page.setSegmentTable(in);

                checkpoint(State.BODY);
            }

            case BODY: {
                //read the body
                page.setBody(in);
                // The body length is summed from the segment table, so this step needs the header
                // already stored.
                checkpoint(State.SEEK_HEADER);

                //send page through pipeline and reset internal reference
                out.add(page);
                // The page now belongs downstream, and clearing the reference makes the next call
                // allocate a fresh one.
                page = null;
                break;
            }

            default:
                throw new IllegalStateException("Unexpected state: " + state());
        }
    }

    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);

        //clear the internal state
        if (page != null) {
            // Releases a page left partly filled when the connection closed.
            page.release();
        }
    }

    //////////////////////////////////////////////////////
    // Inner classes
    //

    protected enum State {
        SEEK_HEADER, HEADER, BODY
    }
}
