/*
 * Relay mount point whose source comes only from a RelayController, which is created in doInit and
 * deactivated in doShutdown. The controller hands each opened connection to
 * SourceConnector.connect. That method attaches the connection through the superclass swap and
 * then drains targets queued while no source existed. Client sources, source swaps and both
 * authorize checks are refused. Static helpers set and read channel attributes for a connection's
 * URI, swap mark and live mark.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayMountPoint extends DefaultHttpMountPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayMountPoint.class);

    /**
     * swapped and live test only whether the attribute is present, never its value.
     */
    private static final AttributeKey<URI> SOURCE_URI = AttributeKey.valueOf(RelayMountPoint.class, "source-uri");
    private static final AttributeKey<Boolean> SWAP = AttributeKey.valueOf(RelayMountPoint.class, "swap");
    private static final AttributeKey<Boolean> LIVE = AttributeKey.valueOf(RelayConnector.class, "live");


    private final URI sourceUri;
    /**
     * The list order is the failover priority; the controller's index and limit are positions in
     * this unmodifiable list.
     */
    private final List<URI> sourceUris;

    private final SourceConnector sourceConnector = new SourceConnector();

    private RelayController relayController;

    private final Queue<StreamingConnection> pendingTargets = new ConcurrentLinkedQueue<>();


    public RelayMountPoint(String uri, String... sourceUris) {
        this(uri, Arrays.asList(sourceUris));
    }

    public RelayMountPoint(String uri, List<String> sourceUris) {
        super(uri);

        // At least one URI is required because index 0 is the primary; URI.create throws
        // IllegalArgumentException on malformed input.
        if (sourceUris == null || sourceUris.isEmpty()) {
            throw new IllegalArgumentException("No source URIs.");
        }

        List<URI> theSourceUris = new ArrayList<>();
        sourceUris.forEach(source -> theSourceUris.add(URI.create(source)));
        this.sourceUris = Collections.unmodifiableList(theSourceUris);

        sourceUri = theSourceUris.get(0);
    }

    public URI getSourceUri() {
        return sourceUri;
    }

    public URI getSourceUri(int index) {
        return sourceUris.get(index);
    }

    public List<URI> getSourceUris() {
        return sourceUris;
    }

    @Override
    protected void doInit() {
        LOGGER.info("Relay mount point [{}]~[{}] initializing..", getUri(), getSourceUri());

        super.doInit();

        relayController = new RelayController(this);
        relayController.activate();

        LOGGER.info("Relay mount point [{}]~[{}] initialized.", getUri(), getSourceUri());
    }

    @Override
    protected void doShutdown() {
        LOGGER.debug("Relay mount point [{}] terminating..", getUri());

        // Stops the controller's retries before the superclass shuts down.
        relayController.deactivate();

        super.doShutdown();

        LOGGER.debug("Relay mount point [{}] terminated.", getUri());
    }


    @Override
    public boolean connectTarget(StreamingConnection connection) throws StreamingException {
        return connectTarget(connection, false);
    }

    @Override
    public boolean canAcceptTarget() {
        return true;
    }


    @Override
    public boolean authorize(HttpRequest sourceRequest) {
        //no auth
        return false;
    }

    @Override
    public boolean authorize(String user, String password) {
        //no auth
        return false;
    }

    @Override
    public boolean connectSource(StreamingConnection connection) throws StreamingException {
        //never connect source
        return false;
    }

    @Override
    public void swapSource(StreamingConnection connection) throws StreamingException {
        //managed, never swap
        throw new StreamingException("Unsupported operation.");
    }

    protected SourceConnector getSourceConnector() {
        return sourceConnector;
    }

    /**
     * Synchronized with connectTarget, so a target that finds no source is queued before the new
     * source is attached and the pending queue drained.
     */
    private synchronized void connectRelaySource(StreamingConnection connection) throws StreamingException {
        // Traffic shaping is turned on only for connections lacking the LIVE mark.
        shapeTraffic(!live(connection.getChannel()));
        super.swapSource(connection);
    }

    /**
     * A target that finds no source is queued and reported as accepted, and a close while it waits
     * removes it from the queue. With pending set, the check is skipped, so drained targets reach
     * the superclass even when a failed attempt left no source.
     */
    private synchronized boolean connectTarget(StreamingConnection connection, boolean pending) throws StreamingException {
        if (getSource() == null && !pending) {
            pendingTargets.offer(connection);

            connection.getChannel().closeFuture().addListener(
                    f -> pendingTargets.remove(connection));

            return true;
        }

        return super.connectTarget(connection);
    }

    /**
     * Each entry is removed before it is connected, so it is handed over only once. A target
     * rejected with StreamingException has its channel closed.
     */
    private void acceptPendingTargets() {
        Iterator<StreamingConnection> iterator = pendingTargets.iterator();

        while (iterator.hasNext()) {
            StreamingConnection connection = iterator.next();
            iterator.remove();

            try {
                connectTarget(connection, true);
            } catch (StreamingException e) {
                LOGGER.error("Pending target connection failed.", e);
                connection.getChannel().close();
            }
        }
    }

    public static URI sourceUri(AttributeMap map) {
        return map.attr(SOURCE_URI).get();
    }

    public static boolean swapped(AttributeMap map) {
        return map.hasAttr(SWAP);
    }

    public static boolean live(AttributeMap map) {
        return map.hasAttr(LIVE);
    }

    static void markSourceUri(AttributeMap map, URI uri) {
        map.attr(SOURCE_URI).set(uri);
    }

    static void markSwapped(AttributeMap map) {
        map.attr(SWAP).set(true);
    }

    static void markLive(AttributeMap map) {
        map.attr(LIVE).set(true);
    }

    /**
     * The source is attached before the queue is drained, so drained targets meet a present
     * source.
     */
    protected class SourceConnector {

        public void connect(StreamingConnection connection) throws StreamingException {
            connectRelaySource(connection);

            acceptPendingTargets();
        }

        public void failed() {
            acceptPendingTargets();
        }

    }

}
