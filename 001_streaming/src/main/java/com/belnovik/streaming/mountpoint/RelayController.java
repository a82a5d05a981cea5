/*
 * Keeps a relay mount point attached to one of its source URIs, where a lower index is preferred
 * and index 0 is the primary. Listeners turn connection results and channel closes into
 * Disconnected, Connected and ConnectFailed events. trigger posts these to an event loop, and
 * handle applies them under stateLock. While disconnected, the controller tries every URI in
 * order. While on a failover, it retries only the URIs ranked above the current one.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RelayController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayController.class);
    private static final EndpointUtil.CloseListener CLOSE_LISTENER = new EndpointUtil.CloseListener(LOGGER);

    /**
     * Seconds before a retry. Used after every URI has failed while disconnected, and for the
     * first primary retry after settling on a failover.
     */
    private static final int PRIMARY_DELAY = 5; //5s;
    /**
     * Seconds between later retries of the preferred URIs while a failover stays connected.
     */
    private static final int FAILOVER_DELAY = 30; //~30 s


    private final RelayMountPoint mountPoint;

    private final ConnectListener connectListener = new ConnectListener();
    private final ReentrantLock stateLock = new ReentrantLock();

    /**
     * Written only under the monitor; the listeners and handle check it there so they can drop
     * work after deactivation.
     */
    private boolean active = false;

    /**
     * URI index of the next attempt; it is reset to 0 after each success and after each full round
     * of failures.
     */
    private int index;

    /**
     * Highest index worth trying: the last URI while disconnected, or position - 1 while
     * connected, which is -1 on the primary.
     */
    private int limit;
    /**
     * Index of the connected source, or -1 while disconnected.
     */
    private int position;

    /**
     * Connection this controller last attached; a Disconnected event for any other connection is
     * ignored.
     */
    private StreamingConnection source;
    private Future connectTask;


    RelayController(RelayMountPoint mountPoint) {
        this.mountPoint = mountPoint;
    }

    synchronized void activate() {
        if (active) {
            LOGGER.warn("activate() called while the relay controller is already running.");
            return;
        }

        active = true;
        init();
    }

    synchronized void deactivate() {
        if (!active) {
            LOGGER.warn("shutdown() called while the relay controller is already stopped.");
            return;
        }

        active = false;
        // A retry scheduled before deactivation must not run after it.
        if (connectTask != null) {
            connectTask.cancel(false);
        }
    }

    private void init() {
        stateLock.lock();
        try {
            index = 0;
            position = 0;
            // The source of an earlier activation is forgotten, so this event passes the identity
            // check in onDisconnected. Position 0 then makes it connect to the primary at once.
            source = null;
            trigger(new Disconnected(null));
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * eventLoop() may pick a different loop for each event, so stateLock is what stops events from
     * interleaving.
     */
    private void handle(Object event) {
        stateLock.lock();
        try {
            if (event instanceof Disconnected) {
                onDisconnected((Disconnected)event);
            } else if (event instanceof ConnectFailed) {
                onConnectFailed();
            } else if (event instanceof Connected) {
                onConnected((Connected)event);
            } else {
                throw new RuntimeException("Unexpected event: "+event);
            }
        } finally {
            stateLock.unlock();
        }

        //canceled
        synchronized (this) {
            if (!active) {
                StreamingConnection source = mountPoint.getSource();

                if (source != null) {
                    source.getChannel().close().addListener(CLOSE_LISTENER);
                }
            }
        }
    }

    private void onDisconnected(Disconnected event) {
        if (source != event.source) {
            return;
        }

        source = null;
        limit = mountPoint.getSourceUris().size()-1;

        // Losing the primary, or starting up, reconnects at once from index, which is still 0
        // because a success resets it.
        if (position == 0) { //primary source
            connect();
        }

        position = -1; //disconnected

        // A retry still waiting out its delay is cancelled and run now. If that retry already
        // started, its attempt in flight carries on with the widened limit.
        if (connectTask != null && connectTask.cancel(false)) {
            connect();
        }
    }

    private void onConnectFailed() {
        index++;

        // Example with three URIs while disconnected (limit 2): attempts go 0, 1, 2. After the
        // third failure index becomes 3 > 2, so index returns to 0 and PRIMARY_DELAY applies.
        // While on URI 1 (limit 0), a failed primary gives index 1 > 0 and the retry waits
        // FAILOVER_DELAY.
        if (index > limit) {
            index = 0;

            if (position < 0) { //disconnected
                connectIn(PRIMARY_DELAY);
            } else if (position > 0) { //connected to failover
                connectIn(FAILOVER_DELAY);
            } else {
                throw new IllegalStateException("Pending connection while connected to primary source.");
            }
        } else {
            connect();
        }

        // Each failure while no source is attached releases the queued targets instead of holding
        // them.
        if (position < 0) {
            mountPoint.getSourceConnector().failed();
        }
    }

    /**
     * Example: a success at index 2 gives position 2 and limit 1, so later attempts cover only
     * URIs 0 and 1.
     */
    private void onConnected(Connected event) {
        position = index;
        index = 0;
        limit = position-1;

        if (position > 0) { //connected to failover
            connectIn(PRIMARY_DELAY);
        }

        swapSource(event.source);
    }

    /**
     * Because this.source now points at the new connection, the replaced channel's close fails the
     * identity check in onDisconnected. Auto-read starts only after the connection is attached. On
     * error the new channel is closed.
     */
    private void swapSource(StreamingConnection source) {
        try {
            StreamingConnection oldSource = mountPoint.getSource();

            URI oldUri = null;
            if (oldSource != null) { //not first source
                RelayMountPoint.markSwapped(oldSource.getChannel());
                oldUri = RelayMountPoint.sourceUri(oldSource.getChannel());
            }

            URI newUri = RelayMountPoint.sourceUri(source.getChannel());
            LOGGER.debug("Swapping relay source from: [{}] to: [{}].", oldUri, newUri);

            this.source = source;
            source.getChannel().closeFuture().addListener(new DisconnectListener(source));

            mountPoint.getSourceConnector().connect(source);

            source.getChannel().config().setAutoRead(true);
        } catch (Exception e) {
            LOGGER.error("Error swapping relay source.", e);
            source.getChannel().close();
        }
    }

    /**
     * At most one scheduled retry may exist at a time.
     */
    private void connectIn(int delay) {
        if (delay <= 0) {
            throw new IllegalArgumentException("Invalid delay: "+delay);
        }

        if (connectTask != null && !connectTask.isDone()) {
            throw new IllegalStateException("Pending connect.");
        }

        LOGGER.info("Will retry relay source [{}] in [{}] seconds..", mountPoint.getSourceUri(index), delay);
        connectTask = eventLoop().schedule(this::connect, delay, TimeUnit.SECONDS);
    }

    private void connect() {
        mountPoint.getStreamingContext()
                .getRelayConnector()
                .connect(mountPoint, index)
                .addListener(connectListener);
    }

    private EventLoop eventLoop() {
        return mountPoint.getStreamingContext().getEventLoopGroup().next();
    }

    private void trigger(Object event) {
        eventLoop().execute(() -> handle(event));
    }

    private static final class Disconnected {

        private final StreamingConnection source;

        Disconnected(StreamingConnection source) {
            this.source = source;
        }

    }

    private static final class Connected {

        final StreamingConnection source;

        Connected(StreamingConnection source) {
            this.source = source;
        }

    }

    private static final class ConnectFailed {

    }

    /**
     * Under the monitor, this either closes a connection that arrived after deactivation or
     * forwards the outcome as an event for handle.
     */
    private class ConnectListener implements GenericFutureListener<Future<StreamingConnection>> {

        @Override
        public void operationComplete(Future<StreamingConnection> future) throws Exception {
            synchronized (RelayController.this) {
                if (!active) { //canceled
                    if (future.isSuccess()) { //close open connection
                        future.get().getChannel().close();
                    }
                    return;
                }

                if (future.isSuccess()) {
                    LOGGER.debug("Relay source connection opened.");
                    trigger(new Connected(future.get()));
                } else {
                    Throwable cause = future.cause();
                    LOGGER.error("Error opening relay source connection: [{}]", cause.getMessage());

                    trigger(new ConnectFailed());
                }
            }
        }

    }

    /**
     * Carries the source whose close it watches, so onDisconnected can tell a current loss from a
     * replaced connection closing.
     */
    private class DisconnectListener implements GenericFutureListener<Future<Void>> {

        final StreamingConnection source;


        private DisconnectListener(StreamingConnection source) {
            this.source = source;
        }


        @Override
        public void operationComplete(Future<Void> future) throws Exception {
            synchronized (RelayController.this) {
                if (!active) { //canceled
                    return;
                }

                LOGGER.info("Source connection closed.");
                trigger(new Disconnected(source));
            }
        }

    }

}
