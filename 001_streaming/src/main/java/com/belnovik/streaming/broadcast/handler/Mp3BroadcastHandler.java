/*
 * Broadcasts MP3 frames as raw bytes and reports the bitrate as a 32-frame moving average of frame
 * bitrates, but only when it has moved at least 8000 from the last reported value.
 */
package com.belnovik.streaming.broadcast.handler;

import com.belnovik.streaming.codec.mp3.Mp3Frame;
import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.channel.ChannelHandlerContext;

import java.util.Collection;

public class Mp3BroadcastHandler extends PlainBroadcastHandler {
    private static final int BITRATE_THRESHOLD = 8000;
    private final BroadcastHandler.Average average;
    private int lastBitrate;

    public Mp3BroadcastHandler(Collection<StreamingConnection> targets) {
        super(targets);
        this.average = new BroadcastHandler.Average(5);
        this.lastBitrate = 0;
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Mp3Frame frame = (Mp3Frame)msg;
        int bitrate = this.average.count(frame.getBitrate());
        // If 128000 was last reported, an average of 134000 changes nothing and 136000 is
        // reported. The first report needs an average of at least 8000, since lastBitrate starts
        // at 0.
        if (Math.abs(bitrate - this.lastBitrate) >= BITRATE_THRESHOLD) {
            this.lastBitrate = bitrate;
            this.updateBitrate(ctx, bitrate);
        }

        super.channelRead(ctx, frame);
    }
}
