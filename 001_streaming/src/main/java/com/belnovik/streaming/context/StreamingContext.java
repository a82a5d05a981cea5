package com.belnovik.streaming.context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnovik.streaming.broadcast.BroadcastInitializer;
import com.belnovik.streaming.connection.HttpTargetConnection;
import com.belnovik.streaming.connection.SocketStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.endpoint.LocalConnector;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.belnovik.streaming.mountpoint.RelayConnector;

import io.netty.channel.EventLoopGroup;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * The central point for manipulating a logical representation of the streaming media system.
 */
public interface StreamingContext
{
    /**
     * The global Netty event loop group.
     *
     * @return An EventLoopGroup
     */
    EventLoopGroup getEventLoopGroup();

    /**
     * Return an initializer used for creating new broadcast hubs.
     *
     * @return The broadcast initializer
     */
    BroadcastInitializer getBroadcastInitializer();

    /**
     * Set the broadcast initializer to be used for creating new broadcast hubs.
     *
     * @param init The initializer
     */
    void setBroadcastInitializer(BroadcastInitializer init);

    /**
     * Return the context's local connector implementation.
     *
     * @return The connector
     */
    LocalConnector getLocalConnector();

    /**
     * Return the context's relay connector implementation.
     *
     * @return The connector
     */
    RelayConnector getRelayConnector();

    /**
     * Return the mount point for the specified URI.
     *
     * @param mpUri The mount point URI
     * @return The mount point
     */
    MountPoint getMountPoint(URI mpUri);

    /**
     * Return all mount points attached to this context.
     *
     * @return A collection of mount points
     */
    Collection<MountPoint> getMountPoints();

    /**
     * Replace the mount points attached to this context.
     *
     * @param mountPoints The mount points
     * @throws StreamingComponentException
     */
    void setMountPoints(Collection<MountPoint> mountPoints) throws StreamingComponentException;

    /**
     * Add a new mount point to the context.
     *
     * @param mountPoint The mount point to be added
     * @throws StreamingComponentException
     */
    void addMountPoint(MountPoint mountPoint) throws StreamingComponentException;

    /**
     * Remove the mount point with the specified URI from the context.
     *
     * @param mountPointUri The mount point URI
     * @throws StreamingComponentException
     */
    void removeMountPoint(URI mountPointUri) throws StreamingComponentException;

    /**
     * Activate the context so that it is ready to serve streams.
     *
     * @throws StreamingContextException If activation fails
     */
    void activate() throws StreamingContextException;

    /**
     * Return the activation status of the context.
     *
     * @return true if activated, otherwise false
     */
    boolean isActive();

    /**
     * Deactivate the context.
     *
     * @throws StreamingContextException If deactivation fails
     */
    void deactivate() throws StreamingContextException;

    /**
     * Entry point for listing connected publishers and subscribers.
     */
    Monitor monitor();

    /**
     * The bus on which context events are published.
     */
    EventBus eventBus();

    /**
     * Marker type for everything passed to EventBus.publish. Each event class below holds only
     * public final fields set once in its constructor.
     */
    interface Event
    {
        enum MountPointState
        {
            ADDED, REMOVED
        }

        /**
         * Raised when a mount point with this URI is ADDED to or REMOVED from the context.
         */
        final class MountPointEvent implements Event
        {
            public final URI uri;
            public final MountPointState state;

            public MountPointEvent(URI uri, MountPointState state)
            {
                this.uri = uri;
                this.state = state;
            }
        }

        enum PeerType
        {
            SOURCE, TARGET
        }

        enum PeerState
        {
            ACCEPTED, RELEASED
        }

        /**
         * Reports a peer connection. Type is SOURCE or TARGET, state is ACCEPTED or RELEASED, and
         * connection is the peer itself.
         */
        final class ConnectionEvent implements Event
        {
            public final URI uri;
            public final PeerType type;
            public final PeerState state;
            public final StreamingConnection connection;

            public ConnectionEvent(URI uri, PeerType type, PeerState state, StreamingConnection connection)
            {
                this.uri = uri;
                this.type = type;
                this.state = state;
                this.connection = connection;
            }
        }

        /**
         * Pairs a metadata update with a URI and the connection involved.
         */
        final class MetadataEvent implements Event
        {
            public final URI uri;
            public final StreamingConnection connection;
            public final MetadataUpdate metadata;

            public MetadataEvent(URI uri, StreamingConnection connection, MetadataUpdate metadata)
            {
                this.uri = uri;
                this.connection = connection;
                this.metadata = metadata;
            }
        }
    }

    interface EventBus extends Event
    {
        void publish(Event event);
    }

    interface Monitor
    {
        Publishers publishers();

        Subscribers subscribers();

        interface Publishers
        {
            TCP tcp();

            interface TCP
            {
                /**
                 * The predicate decides which socket source connections get an entry in the list.
                 */
                List<Publisher> list(Predicate<SocketStreamingConnection> predicate);

                class Publisher extends Monitor.Publisher
                {
                    @JsonCreator
                    public Publisher(@JsonProperty("uri") URI uri, @JsonProperty("address") String address,
                                     @JsonProperty("acceptTime") long acceptTime,
                                     @JsonProperty("bytesIn") long bytesIn,
                                     @JsonProperty("subscriptions") int subscriptions,
                                     @JsonProperty("country") String country,
                                     @JsonProperty("city") String city)
                    {
                        super(uri, address, acceptTime, bytesIn, subscriptions, country, city);
                    }
                }
            }
        }

        interface Subscribers
        {
            HTTP http();

            interface HTTP
            {
                /**
                 * The predicate decides which HTTP target connections get an entry in the list.
                 */
                List<Subscriber> list(Predicate<HttpTargetConnection> predicate);

                class Subscriber extends Monitor.Subscriber
                {
                    public final String userAgent;
                    public final String referrer;

                    /**
                     * The same field-name rule applies here, including the two extra fields.
                     */
                    @JsonCreator
                    public Subscriber(@JsonProperty("uri") URI uri, @JsonProperty("address") String address,
                                      @JsonProperty("acceptTime") long acceptTime,
                                      @JsonProperty("bytesOut") long bytesOut,
                                      @JsonProperty("userAgent") String userAgent,
                                      @JsonProperty("referrer") String referrer,
                                      @JsonProperty("country") String country,
                                      @JsonProperty("city") String city)
                    {
                        // Unlike publishers, subscribers carry bytesOut and no subscription count.
                        super(uri, address, acceptTime, bytesOut, country, city);
                        this.userAgent = userAgent;
                        this.referrer = referrer;
                    }
                }
            }
        }

        /**
         * All fields are final and set once, so an instance never changes after it is built.
         */
        class Publisher
        {
            public final URI uri;
            public final String address;
            public final long acceptTime;
            public final long bytesIn;
            public final int subscriptions;
            public final String country;
            public final String city;

            public Publisher(URI uri, String address, long acceptTime, long bytesIn, int subscriptions,
                             String country, String city)
            {
                this.uri = uri;
                this.address = address;
                this.acceptTime = acceptTime;
                this.bytesIn = bytesIn;
                this.subscriptions = subscriptions;
                this.country = country;
                this.city = city;
            }
        }

        /**
         * This is the subscriber counterpart of Publisher, with bytesOut in place of bytesIn and
         * no subscription count.
         */
        class Subscriber
        {
            public final URI uri;
            public final String address;
            public final long acceptTime;
            public final long bytesOut;
            public final String country;
            public final String city;

            public Subscriber(URI uri, String address, long acceptTime, long bytesOut,
                              String country, String city)
            {
                this.uri = uri;
                this.address = address;
                this.acceptTime = acceptTime;
                this.bytesOut = bytesOut;
                this.country = country;
                this.city = city;
            }
        }
    }
}
