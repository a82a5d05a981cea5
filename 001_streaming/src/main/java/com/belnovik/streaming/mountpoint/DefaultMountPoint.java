/*
 * Implements a broadcast hub for one mount point URI. It prepares the pipelines of source and
 * target connections and publishes their accept and release events on the streaming context's
 * event bus. When `MIN_SOURCE_SESSION_DURATION` is positive, the source-accepted event is
 * scheduled that many milliseconds later. Metadata events are suppressed until that scheduled
 * event has run, and a source that leaves earlier produces no events at all. `delayPublishTask` is
 * the state shared by `sourceConnected`, `sourceReleased`, `publishMeta` and `doShutdown`.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.io.util.handler.ReadByteCounter;
import com.belnovik.io.util.handler.ReportErrorAndCloseHandler;
import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.broadcast.AbstractBroadcastHub;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUpdate;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMountPoint extends AbstractBroadcastHub
        implements MountPoint, StreamingContext.Event {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMountPoint.class);

    private static final ChannelHandler SOURCE_ERROR_HANDLER =
            new ReportErrorAndCloseHandler(LOGGER, "Error handling source.");

    private static final ChannelHandler TARGET_ERROR_HANDLER =
            new ReportErrorAndCloseHandler(LOGGER, "Error handling target.");

    private static final SourceCloseListener CLOSE_LISTENER = new SourceCloseListener();

    /**
     * Milliseconds a source must stay connected before it is announced. The default of -1, or any
     * value up to 0, disables the delay.
     */
    private static final int MIN_SOURCE_SESSION_DURATION =
            Integer.parseInt(System.getProperty(
                    "com.belnovik.streaming.minSourceSessionDuration", "-1"));

    private final URI uri;

    private String displayName = null;

    /**
     * Optional hook run at the start of `sourceConnected`; null means no hook.
     */
    private BiConsumer<MountPoint, StreamingConnection> onPreSource;

    /**
     * Optional hook run at the end of `targetConnected`, after the accepted event has been handed
     * to the bus.
     */
    private BiConsumer<MountPoint, StreamingConnection> onPostTarget;

    /**
     * Pending scheduled source-accepted event. It is null until the first delayed source, and it
     * is done once the event has run or been cancelled.
     */
    private Future delayPublishTask = null;

    public DefaultMountPoint(final String uri) {
        final String path = URI.create(uri).normalize().getPath();
        this.uri = URI.create(path);
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getDisplayName() {
        if (displayName == null) {
            // Without an explicit name, the first slash is stripped: "/live" gives "live", and
            // "/a/b" gives "a/b".
            return getUri().getPath().replaceFirst("/", "");
        }
        return displayName;
    }

    @Override
    public void setDisplayName(final String name) {
        this.displayName = name;
    }

    @Override
    public void onPreSourceConnected(final BiConsumer<MountPoint, StreamingConnection> handler) {
        this.onPreSource = handler;
    }

    @Override
    public void onPostTargetConnected(final BiConsumer<MountPoint, StreamingConnection> handler) {
        this.onPostTarget = handler;
    }

    @Override
    protected void doInit() {
        LOGGER.info("Mount point [{}] initialized successfully.", getUri());
    }

    @Override
    protected void doShutdown() {
        // try closing the source
        final StreamingConnection source = getSource();
        ChannelFuture closeFuture = null;

        if (source != null) {
            // The close is asynchronous; the listener only logs its outcome and shutdown does not
            // wait for it.
            closeFuture = source.getChannel().close();
        }

        if (closeFuture != null) {
            closeFuture.addListener(CLOSE_LISTENER);
        }

        // cancel a pending delayed source accepted event
        if (delayPublishTask != null) {
            // Cancelling without interrupting means a task already running finishes; one not yet
            // started never publishes.
            delayPublishTask.cancel(false);
        }

        LOGGER.info("Mount point [{}] cleaned up successfully.", getUri());
    }

    @Override
    protected void sourceConnected(final StreamingConnection connection)
            throws StreamingException {

        // notify the handler when source is about to connect, but before it starts streaming
        // it is not guaranteed that connect will succeed after this call
        BiConsumer<MountPoint, StreamingConnection> consumer = onPreSource;

        if (consumer != null) {
            // The hook runs before the context check, so it is called even for a connection that
            // `checkConnection` then rejects.
            consumer.accept(this, connection);
        }

        LOGGER.debug("Source connected.");

        // Throws `IllegalArgumentException` before any pipeline change when the connection belongs
        // to another streaming context.
        checkConnection(connection);

        // initialize the broadcast for this mount point
        getStreamingContext().getBroadcastInitializer().init(this);

        // count the bytes read from the source and add a handler
        // to report errors of the source connection
        connection.getChannel().pipeline().addFirst(new ReadByteCounter(getUri().getPath()));
        // The byte counter goes first so that it counts raw bytes before any other handler; the
        // error handler goes last to catch errors from every handler.
        connection.getChannel().pipeline().addLast(SOURCE_ERROR_HANDLER);

        final ConnectionEvent e = new ConnectionEvent(
                uri, PeerType.SOURCE, PeerState.ACCEPTED, connection);

        // With a positive duration, the event is scheduled and `publishMeta` suppresses metadata
        // until it fires.
        if (MIN_SOURCE_SESSION_DURATION > 0) {
            // wait for minimum source duration before publishing the source
            // acceptance event
            delayPublishTask = delaySourceAcceptedEvent(connection, e);
        } else {
            // raise the source accepted event immediately
            publish(connection, e);
        }
    }

    @Override
    protected void sourceReleased(final StreamingConnection connection)
            throws StreamingException {

        LOGGER.debug("Source released.");

        if (delayPublishTask != null) {
            // source may have disconnected before the minimum stream time,
            // cancel the pending accepted event
            delayPublishTask.cancel(false);
        }

        final ConnectionEvent e = new ConnectionEvent(
                uri, PeerType.SOURCE, PeerState.RELEASED, connection);

        // Session length is measured from the connection's accept time to the release.
        final long duration = System.currentTimeMillis() - connection.acceptTime();

        // A short session is not announced as released. For example, with a 5000 ms minimum, a
        // source that leaves after 3000 ms had its accepted event cancelled above and gets no
        // released event either, so subscribers see nothing of it.
        if (MIN_SOURCE_SESSION_DURATION <= 0
                || duration >= MIN_SOURCE_SESSION_DURATION) {
            publish(connection, e);
        }
    }

    @Override
    protected void targetConnected(final StreamingConnection connection)
            throws StreamingException {

        LOGGER.debug("Target connected.");

        checkConnection(connection);

        // add a handler to report errors in the target connection
        connection.getChannel().pipeline().addLast(TARGET_ERROR_HANDLER);

        connection.getStreamingContext().eventBus()
                .publish(new ConnectionEvent(uri, PeerType.TARGET, PeerState.ACCEPTED, connection));

        // notify the handler when target successfully connects
        final BiConsumer<MountPoint, StreamingConnection> consumer = onPostTarget;

        if (consumer != null) {
            consumer.accept(this, connection);
        }
    }

    @Override
    protected void targetReleased(final StreamingConnection connection)
            throws StreamingException {

        LOGGER.debug("Target released.");

        connection.getStreamingContext().eventBus()
                .publish(new ConnectionEvent(uri, PeerType.TARGET, PeerState.RELEASED, connection));
    }

    @Override
    protected void publishMeta(final MetadataUpdate update) {

        // if source accepted event is delayed
        // suppress the metadata event publish
        if (delayPublishTask == null || delayPublishTask.isDone()) {
            super.publishMeta(update);
        }
    }

    private void checkConnection(final StreamingConnection connection) {
        // Contexts are compared with `equals`.
        if (!connection.getStreamingContext().equals(getStreamingContext())) {
            throw new IllegalArgumentException(
                    "Cannot accept a connection from another streaming context.");
        }
    }

    private Future delaySourceAcceptedEvent(final StreamingConnection conn,
                                            final StreamingContext.Event e) {

        return conn.getStreamingContext().getEventLoopGroup().schedule(() -> {
            // The identity check skips the event when this source has been released or replaced
            // during the delay.
            if (getSource() == conn) {
                // send out the event only if channel did not disconnect before
                publish(conn, e);

                // the source metadata may have been missed
                // while the meta events were suppressed
                final MetadataUpdate meta = getMetadata();
                // Because `publishMeta` dropped updates during the delay, the current metadata is
                // sent once right after the accepted event.
                if (meta != null) {
                    publish(conn,
                            new MetadataEvent(conn.getUri(), conn, meta));
                }
            }
        }, MIN_SOURCE_SESSION_DURATION, TimeUnit.MILLISECONDS);
    }

    private static void publish(final StreamingConnection connection,
                                final StreamingContext.Event e) {

        connection.getStreamingContext().eventBus().publish(e);
    }

    private static final class SourceCloseListener
            implements ChannelFutureListener {

        @Override
        public void operationComplete(final ChannelFuture future) throws Exception {
            // A listener is only invoked on a completed future, so `isDone` holds here.
            assert future.isDone();

            if (future.isSuccess()) {
                LOGGER.debug("Source connection closed.");
            } else {
                LOGGER.error("Could not close source connection.", future.cause());
            }
        }
    }
}
