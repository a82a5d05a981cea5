/*
 * Declares the hub contract that AbstractBroadcastHub implements and that broadcast initializers
 * read, together with two immutable event objects. The hub fires these events into the source
 * channel's pipeline to carry the burst-time and traffic-shaping settings.
 */
package com.belnovik.streaming.broadcast;

import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingComponent;
import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.util.AttributeKey;

import java.util.Collection;

public interface BroadcastHub extends StreamingComponent {

    AttributeKey<Boolean> BURST = AttributeKey.valueOf(BroadcastHub.class, "burst");

    void setBurstTime(int value);

    void shapeTraffic(boolean on);

    boolean connectSource(StreamingConnection connection) throws StreamingException;

    void swapSource(StreamingConnection connection) throws StreamingException;

    boolean connectTarget(StreamingConnection connection) throws StreamingException;

    StreamingMediaType getMediaType();

    StreamingConnection getSource();

    Collection<StreamingConnection> getTargets();

    MetadataUpdate getMetadata();

    boolean canAcceptTarget();

    /**
     * Fired on the source channel when setBurstTime is called with a source present, and on every
     * new source.
     */
    public final static class BurstTime {

        public final int value;

        public BurstTime(int value) {
            this.value = value;
        }
    }

    /**
     * Fired on the source channel when shapeTraffic is called with a source present, and on every
     * new source.
     */
    public final static class ShapeTraffic {

        public final boolean on;

        public ShapeTraffic(boolean on) {
            this.on = on;
        }
    }
}
