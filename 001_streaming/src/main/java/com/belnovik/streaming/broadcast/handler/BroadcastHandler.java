/*
 * Sends a copy of each inbound message to every open target through the subclass's transmit. It
 * also keeps the latest messages, up to a byte budget, so a target that joins later can first be
 * sent that burst. The budget comes from the bitrate that subclasses report through updateBitrate
 * and from a burst time received as a user event; if either is zero, there is no burst and the
 * buffer is emptied. Another user event adds or removes a shaper at the pipeline head that limits
 * reading to the stream's bitrate.
 */
package com.belnovik.streaming.broadcast.handler;

import com.belnovik.streaming.broadcast.BroadcastHub;
import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.buffer.ByteBufHolder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.util.AttributeKey;

import java.nio.channels.ClosedChannelException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BroadcastHandler extends ChannelHandlerAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(BroadcastHandler.class);
    /**
     * Set on a target channel the first time it is seen here, so the burst goes out at most once
     * per channel.
     */
    private static final AttributeKey<Boolean> BURST_FLAG = AttributeKey.valueOf(BroadcastHandler.class, "burstFlag");
    private static final TransmissionListener TRANSMISSION = new TransmissionListener();
    private final Collection<StreamingConnection> targets;
    /**
     * Retained messages in arrival order; burstBufferSize is the sum of their readable bytes.
     */
    private final Queue<ByteBufHolder> burstBuffer;
    private int burstTime;
    private int bitrate;
    private int burstSize;
    private int burstBufferSize;
    private ChannelTrafficShapingHandler readLimiter;

    public BroadcastHandler(Collection<StreamingConnection> targets) {
        this.burstBuffer = new LinkedList<>();
        this.targets = targets;
    }

    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        this.clearBurstBuffer();
        if (this.readLimiter != null) {
            ctx.pipeline().remove(this.readLimiter);
        }

    }

    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof BroadcastHub.BurstTime) {
            this.onBurstTime((BroadcastHub.BurstTime)evt);
        } else if (evt instanceof BroadcastHub.ShapeTraffic) {
            this.onShapeTraffic(ctx, (BroadcastHub.ShapeTraffic)evt);
        }

        // Every event is passed on, including those handled here.
        ctx.fireUserEventTriggered(evt);
    }

    private void onBurstTime(BroadcastHub.BurstTime update) {
        LOGGER.debug("Received burst time update. New value: [{}]ms.", update.value);
        this.burstTime = update.value;
        this.updateBurstSize();
    }

    private void onShapeTraffic(ChannelHandlerContext ctx, BroadcastHub.ShapeTraffic update) {
        LOGGER.debug("Received traffic shaping update. New value: [{}].", update.on);
        if (update.on && this.readLimiter == null) {
            // A write limit of 0 leaves writes unshaped. The read limit is bitrate / 8 bytes per
            // second, and in Netty a value of 0 means no limit.
            this.readLimiter = new ChannelTrafficShapingHandler(0L, this.bitrate >> 3);
            ctx.pipeline().addFirst(this.readLimiter);
        } else if (!update.on && this.readLimiter != null) {
            ctx.pipeline().remove(this.readLimiter);
            this.readLimiter = null;
        }

    }

    void updateBitrate(ChannelHandlerContext ctx, int bitrate) {
        LOGGER.debug("Bitrate updated. New value: [{}]kb/s.", bitrate);
        // Negative values are clamped to 0, which also turns off the burst.
        this.bitrate = bitrate < 0 ? 0 : bitrate;
        this.updateBurstSize();
        if (this.readLimiter != null) {
            this.readLimiter.setReadLimit(this.bitrate >> 3);
        }

        // Fired from the pipeline head, so the event also passes through this handler's
        // userEventTriggered before it reaches later handlers.
        ctx.pipeline().fireUserEventTriggered(new BitrateUpdated(this.bitrate));
    }

    private void updateBurstSize() {
        if (this.burstTime > 0 && this.bitrate > 0) {
            // The bytes in burstTime milliseconds at a bitrate in bits per second: 128000 with
            // 2000 ms gives 128000 * 0.25 = 32000 bytes.
            this.burstSize = Math.round(this.bitrate * (this.burstTime / 8000.0F));
            LOGGER.debug("Computed new burst size: [{}]bytes.", this.burstSize);
        } else {
            this.burstSize = 0;
            this.clearBurstBuffer();
        }

    }

    void clearBurstBuffer() {
        for (ByteBufHolder b : this.burstBuffer) {
            b.release();
        }

        this.burstBuffer.clear();
        this.burstBufferSize = 0;
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBufHolder in = (ByteBufHolder)msg;
        targets:
        for (StreamingConnection target : this.targets) {
            Channel channel = target.getChannel();
            // Closed targets are skipped but stay in the collection.
            if (channel.isOpen()) {
                // New targets first receive the buffered burst, if enabled for them.
                if (channel.attr(BURST_FLAG).get() == null) {
                    channel.attr(BURST_FLAG).set(true);
                    Boolean burstEnabled = channel.attr(BroadcastHub.BURST).get();
                    if (burstEnabled != null && burstEnabled && this.burstBufferSize > 0) {
                        LOGGER.debug("Bursting with [{}]bytes.", this.burstBufferSize);
                        for (ByteBufHolder b : this.burstBuffer) {
                            // tryTransmit sends a copy, so the buffered message stays available
                            // for later joiners.
                            if (!this.tryTransmit(target, b)) {
                                // The failed target has been closed; go on with the others.
                                continue targets;
                            }
                        }
                    }
                }

                this.tryTransmit(target, in);
            }
        }

        // From here this handler owns the message: it is either kept in the burst buffer or
        // released.
        if (this.burstSize > 0) {
            this.burstBuffer.offer(in);
            this.burstBufferSize += in.content().readableBytes();
            // Drops the oldest messages until the total fits the budget. With 32000 bytes allowed,
            // 31800 buffered and 600 arriving, old messages go until at most 32000 remain; a
            // single message larger than the budget is dropped as well.
            while (this.burstBufferSize > this.burstSize) {
                ByteBufHolder b = this.burstBuffer.poll();
                this.burstBufferSize -= b.content().readableBytes();
                b.release();
            }
        } else {
            in.release();
        }

    }

    /**
     * An exception from transmit closes the target and returns false; failures that complete later
     * are handled by the listener.
     */
    private boolean tryTransmit(StreamingConnection target, ByteBufHolder in) {
        try {
            this.transmit(target, in.copy()).addListener(TRANSMISSION);
            return true;
        } catch (Exception e) {
            LOGGER.warn("Target transmission failed.", e);
            target.getChannel().close();
            return false;
        }
    }

    /**
     * Receives a copy that the implementation then owns.
     */
    protected abstract ChannelFuture transmit(StreamingConnection target, ByteBufHolder msg) throws Exception;

    private static final class TransmissionListener implements ChannelFutureListener {
        private static final AttributeKey<Object> CLOSE_REPORTED = AttributeKey.valueOf("closeReported");

        private TransmissionListener() {
        }

        public void operationComplete(ChannelFuture future) throws Exception {
            assert future.isDone();

            if (!future.isSuccess()) {
                Throwable cause = future.cause();
                // A peer disconnect is recognized by the exception message and logged only at
                // debug level.
                if (!"Broken pipe".equals(cause.getMessage()) && !"Connection reset by peer".equals(cause.getMessage())) {
                    if (cause instanceof ClosedChannelException) {
                        // Reported only once per channel, since later writes to the same channel
                        // can fail in the same way.
                        if (future.channel().attr(CLOSE_REPORTED).get() == null) {
                            BroadcastHandler.LOGGER.debug("Target connection closed.");
                            future.channel().attr(CLOSE_REPORTED).set(this);
                        }
                    } else {
                        BroadcastHandler.LOGGER.warn("Target transmission failed.", cause);
                    }
                } else {
                    BroadcastHandler.LOGGER.debug("Target connection closed by peer.");
                }

                // Every failed write closes its target channel.
                future.channel().close();
            }

        }
    }

    /**
     * Moving average over the last 2^scale values; the first value fills the whole window.
     */
    static class Average {
        final int scale;
        final int size;
        private int sum = 0;
        LinkedList<Long> values = new LinkedList<>();

        Average(int scale) {
            this.scale = scale;
            this.size = 1 << this.scale;
        }

        /**
         * Adds value and returns the window's mean rounded down. With scale 5, a first value of
         * 320 fills 32 slots (sum 10240, mean 320). A next value of 352 then replaces one 320,
         * giving 10272 >> 5 = 321.
         */
        int count(long value) {
            this.push(value);
            if (this.values.size() > this.size) {
                this.sum = (int)(this.sum - this.values.poll());
            } else {
                // Runs only on the first call, filling the window with copies of the first value.
                while(this.values.size() < this.size) {
                    this.push(value);
                }
            }

            return this.sum >> this.scale;
        }

        private void push(long value) {
            this.values.offer(value);
            this.sum = (int)(this.sum + value);
        }
    }

    /**
     * Carries the clamped bitrate to later handlers as a user event.
     */
    public static final class BitrateUpdated {
        public final int bitrate;

        public BitrateUpdated(int bitrate) {
            this.bitrate = bitrate;
        }
    }
}
