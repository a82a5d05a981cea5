/*
 * Broadcasts an Ogg Vorbis stream by encoding incoming packets into Ogg pages separately for each
 * target. Header updates are not broadcast: they replace the three stored header packets, set the
 * bitrate and pass the comment header on as a metadata event. Each target channel keeps its own
 * encoder and granule offset in an attribute. It gets the header packets before its first packet
 * and again after each end of stream, and sees granule positions counted from when it joined.
 */
package com.belnovik.streaming.broadcast.handler;

import com.belnovik.streaming.codec.ogg.OggException;
import com.belnovik.streaming.codec.ogg.OggPacket;
import com.belnovik.streaming.codec.ogg.OggStreamEncoder;
import com.belnovik.streaming.codec.vorbis.OggVorbisStreamHandler;
import com.belnovik.streaming.codec.vorbis.VorbisCommentHeader;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.util.Collection;

public class OggVorbisBroadcastHandler extends BroadcastHandler {
    private static final AttributeKey<OggVorbisBroadcastHandler.VorbisState> STATE_KEY =
            AttributeKey.valueOf(OggVorbisBroadcastHandler.class, "vorbisState");
    /**
     * The current three header packets, owned here until replaced or the handler is removed; null
     * until the first header update.
     */
    private OggPacket[] headerPackets = null;

    public OggVorbisBroadcastHandler(Collection<StreamingConnection> targets) {
        super(targets);
    }

    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        if (this.headerPackets != null) {
            OggVorbisStreamHandler.release(this.headerPackets);
        }

    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof OggVorbisStreamHandler.HeaderUpdate) {
            OggVorbisStreamHandler.HeaderUpdate headerUpdate = (OggVorbisStreamHandler.HeaderUpdate)msg;
            // Kept for every target that still has to receive headers. The bitrate comes from the
            // nominal bitrate in the identification header. The headers of an earlier logical
            // stream are released.
            if (this.headerPackets != null) {
                OggVorbisStreamHandler.release(this.headerPackets);
            }
            this.headerPackets = headerUpdate.headerPackets;
            this.updateBitrate(ctx, headerUpdate.vorbisSetup.getIdentificationHeader().getBitrateNominal());
            VorbisCommentHeader commentHeader = headerUpdate.vorbisSetup.getCommentHeader();
            ctx.pipeline().fireUserEventTriggered(new MetadataUpdate.VorbisMetadataUpdate(commentHeader));
        } else {
            // The extra reference keeps msg readable for the end-of-stream check after the base
            // class has buffered or released its own reference.
            super.channelRead(ctx, ReferenceCountUtil.retain(msg));
            if (msg instanceof OggPacket && ((OggPacket)msg).isLastPacket()) {
                // When a logical stream ends, the buffered burst is dropped, so later joiners
                // don't start with packets from a finished stream.
                this.clearBurstBuffer();
            }

            ReferenceCountUtil.release(msg);
        }
    }

    protected ChannelFuture transmit(StreamingConnection target, ByteBufHolder msg) throws OggException {
        OggPacket packet = (OggPacket)msg;
        Channel channel = target.getChannel();
        OggVorbisBroadcastHandler.VorbisState vorbisState = channel.attr(STATE_KEY).get();
        OggStreamEncoder streamEncoder;
        if (vorbisState == null) {
            vorbisState = new OggVorbisBroadcastHandler.VorbisState();
            channel.attr(STATE_KEY).set(vorbisState);
            // Closed when the target channel closes, so each encoder lives exactly as long as its
            // channel.
            streamEncoder = new OggStreamEncoder(channel.alloc());
            channel.closeFuture().addListener((ChannelFutureListener)(future) -> {
                streamEncoder.close();
            });
            vorbisState.encoder = streamEncoder;
            // The granule position of the first packet this target receives becomes its zero
            // point.
            vorbisState.sampleOffset = packet.getAbsoluteGranulePosition();
        } else {
            streamEncoder = vorbisState.encoder;
        }

        if (!vorbisState.headerWritten) {
            // Copied because the same stored headers go to every target. The first is added with
            // true and the others with false, then flushStream is called with the serial number of
            // the packet being sent.
            streamEncoder.addPacket(this.headerPackets[0].copy(), true);
            streamEncoder.addPacket(this.headerPackets[1].copy(), false);
            streamEncoder.addPacket(this.headerPackets[2].copy(), false);
            streamEncoder.flushStream(packet.getStreamSerialNumber());
            vorbisState.headerWritten = true;
        }

        if (packet.isLastPacket()) {
            // Cleared on the last packet so that the next packet, which starts the next logical
            // stream, is preceded by headers again.
            vorbisState.headerWritten = false;
        }

        packet.setAbsoluteGranulePosition(packet.getAbsoluteGranulePosition() - vorbisState.sampleOffset);
        if (packet.isLastPacket()) {
            // The offset belongs to the stream that the target joined; the next one counts from 0.
            vorbisState.sampleOffset = 0;
        }
        // The return value is the number of encoded bytes waiting in getOutput; when it is 0,
        // nothing is written and a succeeded future is returned.
        int encoded = streamEncoder.addPacket(packet, true);
        if (encoded > 0) {
            ByteBuf out = channel.alloc().buffer(encoded, encoded);
            out.writeBytes(streamEncoder.getOutput());
            return channel.writeAndFlush(out);
        } else {
            return channel.newSucceededFuture();
        }
    }

    /**
     * Per-target encoding state, created on the first transmit to that channel.
     */
    private static final class VorbisState {
        private OggStreamEncoder encoder;
        private long sampleOffset;
        private boolean headerWritten = false;

        private VorbisState() {
        }
    }
}
