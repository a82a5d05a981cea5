/*
 * Couples one source connection to many target connections over Netty channels, with subclasses
 * hooking in through sourceConnected, sourceReleased, targetConnected and targetReleased.
 * Connecting, swapping and releasing the source, and admitting targets, are serialized by
 * sourceLock. Targets sit in a concurrent queue that callers see only through a read-only view. A
 * sharable handler at the head of the source pipeline catches MetadataUpdate user events, keeps
 * the newest one, publishes it on the context event bus and forwards it to each target; a target
 * that joins later receives the stored update. Burst-time and traffic-shaping settings are stored,
 * pushed to the current source and replayed to every newly connected source, and releasing a
 * source closes all of its targets.
 */
package com.belnovik.streaming.broadcast;

import com.belnovik.io.util.handler.DiscardHandler;
import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.connection.HttpSubscriberLog;
import com.belnovik.streaming.connection.HttpTargetConnection;
import com.belnovik.streaming.connection.SocketStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.connection.TcpPublisherLog;
import com.belnovik.streaming.context.AbstractStreamingComponent;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBroadcastHub extends AbstractStreamingComponent implements BroadcastHub {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBroadcastHub.class);

    /**
     * Also taken by SourceCloseListener, so a release caused by a channel close cannot interleave
     * with connectSource, swapSource or connectTarget.
     */
    private final Lock sourceLock = new ReentrantLock();

    private final MetadataBroadcastHandler metaBroadcastHandler = new MetadataBroadcastHandler();
    /**
     * A single shared instance, so swapSource can remove exactly this listener from the old
     * source's close future before closing it.
     */
    private final SourceCloseListener sourceCloseListener = new SourceCloseListener();
    /**
     * Concurrent, so broadcast handlers and the metadata loop can iterate without the lock while
     * targets are added or removed.
     */
    private final Queue<StreamingConnection> targets = new ConcurrentLinkedQueue<>();
    /**
     * Live view: callers see later additions and removals but cannot modify the queue.
     */
    private final Collection<StreamingConnection> readOnlyTargets = Collections.unmodifiableCollection(targets);

    /**
     * Volatile because getSource, canAcceptTarget and the handlers read it without holding the
     * lock.
     */
    private volatile StreamingConnection source = null;
    private volatile StreamingMediaType mediaType = null;

    /**
     * Null until the current source sends its first update, and reset to null on release.
     */
    private volatile MetadataUpdate lastMetadataUpdate = null;

    /**
     * Written under sourceLock and sent to each source in unsafeConnectSource, so a setting made
     * before any source connects still takes effect.
     */
    private int burstTime;
    private boolean shapeTraffic;

    @Override
    public void setBurstTime(int value) {
        // Holding the lock ties the stored value and the event to the same source, not to one
        // being swapped out at that moment.
        sourceLock.lock();
        try {
            this.burstTime = value;
            if (source != null) {
                triggerEvent(source.getChannel(), new BurstTime(value));
            }
        } finally {
            sourceLock.unlock();
        }
    }

    @Override
    public void shapeTraffic(boolean on) {
        sourceLock.lock();
        try {
            this.shapeTraffic = on;
            if (source != null) {
                triggerEvent(source.getChannel(), new ShapeTraffic(on));
            }
        } finally {
            sourceLock.unlock();
        }
    }

    @Override
    public StreamingConnection getSource() {
        return source;
    }

    @Override
    public StreamingMediaType getMediaType() {
        return mediaType;
    }

    @Override
    public Collection<StreamingConnection> getTargets() {
        return readOnlyTargets;
    }

    @Override
    public MetadataUpdate getMetadata() {
        return lastMetadataUpdate;
    }

    @Override
    public boolean canAcceptTarget() {
        return source != null;
    }

    @Override
    public boolean connectSource(StreamingConnection connection) throws StreamingException {
        sourceLock.lock();
        try {
            // Only one source at a time; the rejected connection is told through a REJECTED event
            // in its own pipeline.
            if (source != null) {
                triggerEvent(connection, StreamingConnection.Event.REJECTED);
                return false;
            }
            unsafeConnectSource(connection);
            return true;
        } finally {
            sourceLock.unlock();
        }
    }

    @Override
    public void swapSource(StreamingConnection connection) throws StreamingException {
        sourceLock.lock();
        try {
            // Re-swapping the current source is a no-op; otherwise it would be closed and released
            // and then reattached.
            if (connection == source) {
                return;
            }
            if (source != null) {
                //set all incoming data to be ignored and close this source connection
                source.getChannel().pipeline().addLast(DiscardHandler.SINGLETON);
                // Stops reading, so no further data arrives from the old source while it closes.
                source.getChannel().config().setAutoRead(false);
                // Detached first: if close completed on this thread, the listener would re-enter
                // the reentrant lock while source still points here and release it a second time.
                source.getChannel().closeFuture().removeListener(this.sourceCloseListener);
                source.getChannel().close();
                // Runs while source still refers to the old connection, because
                // unsafeReleaseSource reads it; the next line then overwrites it.
                unsafeReleaseSource();
            }
            unsafeConnectSource(connection);
        } finally {
            sourceLock.unlock();
        }
    }

    //call source-release outside
    private void unsafeConnectSource(StreamingConnection connection) throws StreamingException {
        connection.getChannel().attr(StreamingConnection.ACCEPT_TIME).set(System.currentTimeMillis());
        source = connection;
        // DefaultBroadcastInitializer reads this through getMediaType to choose the decoder chain.
        mediaType = source.getMediaType();
        source.getChannel().closeFuture().addListener(sourceCloseListener);

        // Installed before sourceConnected runs, at the head of the pipeline, ahead of any
        // handlers the subclass adds.
        source.getChannel().pipeline().addFirst(metaBroadcastHandler);
        // Called after source and mediaType are set, so the subclass can read them through the
        // getters.
        sourceConnected(source);

        // Replays the stored settings to the new source; ACCEPTED is fired only after all setup is
        // done.
        triggerEvent(source.getChannel(), new BurstTime(burstTime));
        triggerEvent(source.getChannel(), new ShapeTraffic(shapeTraffic));

        triggerEvent(connection, StreamingConnection.Event.ACCEPTED);
    }

    protected abstract void sourceConnected(StreamingConnection source) throws StreamingException;

    //caller must hold sourceLock
    private void unsafeReleaseSource() throws StreamingException {
        // Cleared so the next source's first update is not dropped as a duplicate and late targets
        // receive no stale data. This method never nulls source; callers overwrite or clear it.
        lastMetadataUpdate = null;
        source.getChannel().pipeline().remove(metaBroadcastHandler);
        // Each close triggers that target's TargetCloseListener, which removes it from the queue;
        // the queue's weakly consistent iterator tolerates this removal during the loop.
        for (StreamingConnection connection : targets) {
            connection.getChannel().close();
        }
        sourceReleased(source);

        triggerEvent(source, StreamingConnection.Event.RELEASED);

        // Only socket-based sources are written to the publisher log.
        if (source instanceof SocketStreamingConnection) {
            TcpPublisherLog.released((SocketStreamingConnection) source);
        }
    }

    protected abstract void sourceReleased(StreamingConnection source) throws StreamingException;

    @Override
    public boolean connectTarget(StreamingConnection connection) throws StreamingException {
        sourceLock.lock();
        try {
            // The check and the offer happen under the lock, so no target can be added after a
            // release has already closed all targets.
            if (source != null) {
                connection.getChannel().attr(StreamingConnection.ACCEPT_TIME).set(System.currentTimeMillis());
                // The close listener is added after the offer; Netty notifies a listener added to
                // an already closed future at once, so the target is still removed from the queue.
                targets.offer(connection);
                targetConnected(connection);
                connection.getChannel().closeFuture().addListener(new TargetCloseListener(connection));

                triggerEvent(connection, StreamingConnection.Event.ACCEPTED);
                // A late joiner gets the most recent metadata immediately instead of waiting for
                // the next change.
                if (lastMetadataUpdate != null) {
                    triggerEvent(connection.getChannel(), lastMetadataUpdate);
                }
                return true;
            }
            triggerEvent(connection, StreamingConnection.Event.REJECTED);
            return false;
        } finally {
            sourceLock.unlock();
        }
    }

    protected abstract void targetConnected(StreamingConnection target) throws StreamingException;

    protected abstract void targetReleased(StreamingConnection target) throws StreamingException;

    /**
     * Both overloads fire from the pipeline head, so the event passes through every inbound
     * handler of that channel.
     */
    private static void triggerEvent(StreamingConnection connection, StreamingConnection.Event event) {
        connection.getChannel().pipeline().fireUserEventTriggered(event);
    }

    private static void triggerEvent(Channel channel, Object event) {
        channel.pipeline().fireUserEventTriggered(event);
    }

    /**
     * Exceptions are logged and swallowed, so a failed publish does not stop the caller from
     * forwarding the update to targets.
     */
    protected void publishMeta(MetadataUpdate update) {
        try {
            StreamingConnection connection = getSource();
            getStreamingContext().eventBus().publish(new StreamingContext.Event.MetadataEvent(connection.getUri(), connection, update));
        } catch (Exception ex) {
            LOGGER.error("Failed to publish metadata update.", ex);
        }
    }

    @ChannelHandler.Sharable
    private class MetadataBroadcastHandler extends ChannelHandlerAdapter {

        /**
         * Warns once when the 30th identical update in a row arrives; later repeats stay silent
         * until a different update resets the count.
         */
        private static final int REPORT_THRESHOLD = 30;

        /**
         * Plain field: one counter per handler, and it restarts at zero each time the handler is
         * added to a new source.
         */
        private int sameUpdatesCount = 0;

        public void handlerAdded(ChannelHandlerContext ctx) {
            sameUpdatesCount = 0;
        }

        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            if (evt instanceof MetadataUpdate) {
                MetadataUpdate update = (MetadataUpdate) evt;
                // For example, a source repeating the same update stores it once, counts each
                // repeat, and logs when the count hits 30.
                if (update.equals(AbstractBroadcastHub.this.lastMetadataUpdate)) {
                    //just ignore
                    sameUpdatesCount += 1;
                    if (sameUpdatesCount == REPORT_THRESHOLD) {
                        LOGGER.warn("Receiving same metadata updates from source connection: [{}].", source);
                    }
                } else {
                    AbstractBroadcastHub.this.lastMetadataUpdate = update;
                    sameUpdatesCount = 0;
                    AbstractBroadcastHub.this.publishMeta(AbstractBroadcastHub.this.lastMetadataUpdate);
                    // Each target receives the update as a user event in its own pipeline.
                    for (StreamingConnection connection : targets) {
                        triggerEvent(connection.getChannel(), evt);
                    }

                }
            } else {
                // Any other event continues down the source pipeline untouched.
                ctx.fireUserEventTriggered(evt);
            }
        }
    }

    private class SourceCloseListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws StreamingException {
            assert future.isDone();
            sourceLock.lock();
            try {
                // Releases only when the closed channel is the current source. That source is
                // cleared even when the release throws; a source swapped in meanwhile stays.
                if (source == null || source.getChannel() != future.channel()) {
                    return;
                }
                LOGGER.info("Source connection closed.");
                unsafeReleaseSource();
            } finally {
                if (source != null && source.getChannel() == future.channel()) {
                    source = null;
                }
                sourceLock.unlock();
            }
        }
    }

    private class TargetCloseListener implements ChannelFutureListener {

        private final StreamingConnection connection;

        private TargetCloseListener(StreamingConnection connection) {
            this.connection = connection;
        }

        @Override
        public void operationComplete(ChannelFuture future) throws StreamingException {
            assert future.isDone();
            assert future.channel() == connection.getChannel();

            LOGGER.info("Target connection closed.");
            // Removed before targetReleased, so broadcast handlers iterating the queue stop
            // writing to the closed channel.
            targets.remove(connection);
            targetReleased(connection);

            triggerEvent(connection, StreamingConnection.Event.RELEASED);

            // Only HTTP targets are written to the subscriber log.
            if (connection instanceof HttpTargetConnection) {
                HttpSubscriberLog.released((HttpTargetConnection) connection);
            }
        }
    }
}
