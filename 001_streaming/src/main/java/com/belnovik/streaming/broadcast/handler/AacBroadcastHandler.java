/*
 * Broadcasts ADTS AAC frames as raw bytes through the plain handler. The bitrate is estimated as a
 * 128-frame moving average of frame lengths times a factor read from each frame. A sharp change in
 * that average resets the estimate at once. A slower rise is reported only after it has lasted a
 * full window.
 */
package com.belnovik.streaming.broadcast.handler;

import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrame;
import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.channel.ChannelHandlerContext;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AacBroadcastHandler extends PlainBroadcastHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AacBroadcastHandler.class);
    /**
     * Starts at 0, so the first frame always passes the change test and sets the baseline.
     */
    private int threshold;
    private final BroadcastHandler.Average average;
    private float lastFactor;
    private int lastLength;
    private int maxLength;
    private boolean maxFound;
    private int maxFrames;

    public AacBroadcastHandler(Collection<StreamingConnection> targets) {
        super(targets);
        this.average = new BroadcastHandler.Average(7);
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        AdtsFrame frame = (AdtsFrame)msg;
        int length = this.average.count(frame.header.variableHeader.frameLength);
        float factor = this.bitrateFactor(frame);
        if (Math.abs(length - this.lastLength) >= this.threshold) {
            this.lastLength = length;
            this.maxLength = length;
            this.maxFound = false;
            this.maxFrames = 0;
            // Roughly 3% of the new average: with an average of 400 bytes, the next reset needs a
            // move of 12 or more.
            this.threshold = length >> 5;
            LOGGER.debug("New threshold: [{}].", this.threshold);
            this.updateBitrate(ctx, Math.round(length * factor));
        } else if (length > this.maxLength) {
            this.maxLength = length;
            this.maxFound = true;
        }

        // maxFrames counts from the first higher average and later highs don't reset it, so the
        // highest value is reported 128 frames after the rise began.
        if (this.maxFound && ++this.maxFrames == this.average.size) {
            this.maxFound = false;
            this.maxFrames = 0;
            LOGGER.debug("New max: [{}].", this.maxLength);
            this.updateBitrate(ctx, Math.round(this.maxLength * factor));
        }

        super.channelRead(ctx, frame);
    }

    private float bitrateFactor(AdtsFrame frame) {
        float factor = frame.bitrateFactor();
        // lastFactor is 0 only before the first frame; after that, a change of factor is logged as
        // a warning.
        if (this.lastFactor == 0.0F) {
            LOGGER.debug("ADTS sampling frequency: [{}].", frame.samplingFrequency());
        } else if (this.lastFactor != factor) {
            LOGGER.warn("ADTS sampling frequency changed: [{}].", frame.samplingFrequency());
        }

        this.lastFactor = factor;
        return factor;
    }
}
