/*
 * Owns the shared streaming runtime: a local connector, a socket-based relay connector, the
 * registry of mount points keyed by URI, an event loop group and an event bus. activate creates
 * the event loop group and initialises every registered mount point; deactivate shuts the mount
 * points down and then the group. While active, a mount point added or removed is initialised or
 * shut down on the spot; while inactive it is only registered or unregistered. A successful add or
 * remove publishes a MountPointEvent. The monitor rebuilds its publisher and subscriber snapshots
 * from the mount points on every query.
 */
package com.belnovik.streaming.context;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EventManager;
import com.belnovik.streaming.broadcast.BroadcastInitializer;
import com.belnovik.streaming.broadcast.DefaultBroadcastInitializer;
import com.belnovik.streaming.connection.HttpTargetConnection;
import com.belnovik.streaming.connection.SocketStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.endpoint.LocalConnector;
import com.belnovik.streaming.mountpoint.DefaultRelayConnector;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.belnovik.streaming.mountpoint.RelayConnector;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.DefaultExecutorServiceFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStreamingContext implements StreamingContext, StreamingContext.Event
{
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultStreamingContext.class);

  /**
   * Idle timeout for the local connector is fixed; only the relay one can be chosen per instance.
   */
  private static final int LOCAL_IDLE_TIMEOUT = 10_000;

  /**
   * Relay idle timeout used by constructors that take none.
   */
  private static final int DEFAULT_RELAY_TIMEOUT = 20_000;

  private final LocalConnector localConnector;
  private final RelayConnector relayConnector;
  private final Map<URI, MountPoint> mountPoints = new ConcurrentHashMap<>();
  /**
   * Live read-only view of the map's values: it reflects later adds and removes, and since the map
   * is concurrent, iterating it while entries change does not throw.
   */
  private final Collection<MountPoint> unmodifiableMountPoints = Collections.unmodifiableCollection(mountPoints.values());
  private final EventBus eventBus;
  private final Monitor monitor = new DefaultMonitor();

  /**
   * Null until the first activate; after deactivate it still refers to the shut-down group until
   * the next activate replaces it.
   */
  private EventLoopGroup eventLoopGroup;
  private BroadcastInitializer initializer = new DefaultBroadcastInitializer();

  /**
   * Volatile so isActive sees the latest state without the lock that activate, deactivate,
   * addMountPoint and removeMountPoint hold.
   */
  private volatile boolean active = false;

  public DefaultStreamingContext(EventManager eventManager)
  {
    // Without an event bus, events go to noOp and are dropped.
    this(eventManager, DefaultStreamingContext::noOp, DEFAULT_RELAY_TIMEOUT);
  }

  public DefaultStreamingContext(EventManager eventManager, EventBus eventBus)
  {
    this(eventManager, eventBus, DEFAULT_RELAY_TIMEOUT);
  }

  public DefaultStreamingContext(EventManager eventManager, int relayIdleTimeout)
  {
    this(eventManager, DefaultStreamingContext::noOp, relayIdleTimeout);
  }

  /**
   * Both connectors are built here, so they exist even while the context is inactive.
   */
  public DefaultStreamingContext(EventManager eventManager, EventBus eventBus, int relayIdleTimeout)
  {
    Connector.Local local = new Connector.Local(eventManager);

    local.setIdleTimeout(LOCAL_IDLE_TIMEOUT);

    localConnector = new LocalConnector(local);

    Connector.Socket socket = new Connector.Socket(eventManager);

    socket.setIdleTimeout(relayIdleTimeout);

    relayConnector = new DefaultRelayConnector(socket);

    this.eventBus = eventBus;
  }

  @Override
  public EventLoopGroup getEventLoopGroup()
  {
    return eventLoopGroup;
  }

  @Override
  public BroadcastInitializer getBroadcastInitializer()
  {
    return initializer;
  }

  @Override
  public void setBroadcastInitializer(BroadcastInitializer initializer)
  {
    this.initializer = initializer;
  }

  @Override
  public LocalConnector getLocalConnector()
  {
    return localConnector;
  }

  @Override
  public RelayConnector getRelayConnector()
  {
    return relayConnector;
  }

  @Override
  public Collection<MountPoint> getMountPoints()
  {
    return unmodifiableMountPoints;
  }

  /**
   * Reconciles the registry with the given collection, matching by equals. It first removes every
   * registered mount point the collection lacks, then adds each one not already registered.
   * Example: registered {A, B} and given {B, C} removes A, adds C and leaves B untouched. This
   * method holds no lock itself; each add and remove takes the lock separately.
   */
  @Override
  public void setMountPoints(Collection<MountPoint> newMountPoints) throws StreamingComponentException
  {
    for (MountPoint mountPoint : mountPoints.values())
    {
      if (!newMountPoints.contains(mountPoint))
      {
        removeMountPoint(mountPoint.getUri());
      }
    }

    for (MountPoint mountPoint : newMountPoints)
    {
      // A mount point equal to one already registered is skipped, so it is not initialised a
      // second time.
      if (mountPoints.containsValue(mountPoint)) continue;

      addMountPoint(mountPoint);
    }
  }

  @Override
  public MountPoint getMountPoint(URI uri)
  {
    return mountPoints.get(uri);
  }

  @Override
  public synchronized void addMountPoint(MountPoint mountPoint) throws StreamingComponentException
  {
    // Initialised before it is registered, so a failing init throws before the map changes and no
    // event is published.
    if (active)
    {
      initMountPoint(mountPoint);
    }

    // A mount point whose URI is already in the map replaces the previous entry.
    mountPoints.put(mountPoint.getUri(), mountPoint);

    eventBus.publish(new MountPointEvent(mountPoint.getUri(), MountPointState.ADDED));
  }

  private void initMountPoint(MountPoint mp) throws StreamingComponentException
  {
    mp.init(this);
  }

  @Override
  public synchronized void removeMountPoint(URI uri) throws StreamingComponentException
  {
    // Removed from the map first, so an unknown URI returns with no event. If shutdown then
    // throws, the entry is already gone and no REMOVED event is published.
    MountPoint mountPoint = mountPoints.remove(uri);

    if (mountPoint == null) return;

    if (active)
    {
      shutdownMountPoint(mountPoint);
    }

    eventBus.publish(new MountPointEvent(mountPoint.getUri(), MountPointState.REMOVED));
  }

  private void shutdownMountPoint(MountPoint mp) throws StreamingComponentException
  {
    mp.shutdown();
  }

  @Override
  public synchronized void activate() throws StreamingContextException
  {
    if (active) return;

    LOGGER.info("Activating..");

    LOGGER.info("Creating top-level event loop group..");

    // Half the processors, at least two: 8 processors give 4 loops, while 2 or 3 give 2.
    int loops = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

    eventLoopGroup = new NioEventLoopGroup(loops, new DefaultExecutorServiceFactory("contextEvent"));

    LOGGER.info("Top-level event loop group created.");

    LOGGER.info("Initializing mount points..");

    // The first failing mount point aborts activation: earlier ones stay initialised, the group
    // is shut down and active stays false.
    for (MountPoint mp : getMountPoints())
    {
      try
      {
        this.initMountPoint(mp);
      }
      catch (StreamingComponentException e)
      {
        eventLoopGroup.shutdownGracefully();
        throw new StreamingContextException("Failed to initialize mount point: " + mp.getUri(), e);
      }
    }

    LOGGER.info("Mount points initialized.");

    // Set last, so isActive reports true only once the group exists and every mount point has been
    // initialised.
    active = true;

    LOGGER.info("Activated.");
  }

  @Override
  public boolean isActive()
  {
    return active;
  }

  @Override
  public synchronized void deactivate() throws StreamingContextException
  {
    if (!active) return;

    LOGGER.info("Deactivating..");

    LOGGER.info("Shutting down mount points..");

    // The first mount point that fails to shut down aborts deactivation: the remaining ones are
    // not shut down, the group keeps running and active stays true.
    for (MountPoint mp : getMountPoints())
    {
      try
      {
        this.shutdownMountPoint(mp);
      }
      catch (StreamingComponentException e)
      {
        throw new StreamingContextException("Failed to shutdown mount point: " + mp.getUri(), e);
      }
    }

    LOGGER.info("Mount points shutdown successful.");

    LOGGER.info("Shutting down top-level event loop group..");

    try
    {
      // Blocks until the graceful shutdown finishes, using a 500 ms quiet period and a 2000 ms
      // timeout; sync rethrows any failure, which is wrapped here.
      eventLoopGroup.shutdownGracefully(500, 2000, TimeUnit.MILLISECONDS).sync();
    }
    catch (Exception e)
    {
      throw new StreamingContextException("Failed to shutdown top-level event loop group.", e);
    }

    LOGGER.info("Top-level event loop group shutdown successful.");

    // Reached only when every shutdown succeeded; a later activate then creates a fresh group.
    active = false;

    LOGGER.info("Deactivated.");
  }

  @Override
  public EventBus eventBus()
  {
    return eventBus;
  }

  @Override
  public Monitor monitor()
  {
    return monitor;
  }

  /**
   * Event bus that discards every event, used when none is supplied.
   */
  private static void noOp(StreamingContext.Event event)
  {
  }

  /**
   * Builds one record per mount point whose source is a socket connection and, if a predicate is
   * given, passes it; a null predicate keeps all. The target count is the mount point's number of
   * targets at the moment of reading. A mount point that throws while being read is logged and
   * skipped, so one bad entry does not fail the whole query.
   */
  private List<Monitor.Publishers.TCP.Publisher> tcpPublishers(Predicate<SocketStreamingConnection> predicate)
  {
    List<Monitor.Publishers.TCP.Publisher> result = new ArrayList<>();

    for (MountPoint mountPoint : getMountPoints())
    {
      try
      {
        // Also skips mount points with no source, since instanceof is false for null.
        if (!(mountPoint.getSource() instanceof SocketStreamingConnection))
        {
          continue;
        }

        SocketStreamingConnection connection = (SocketStreamingConnection) mountPoint.getSource();

        if (predicate != null && !predicate.test(connection))
        {
          continue;
        }

        result.add(new Monitor.Publishers.TCP.Publisher(mountPoint.getUri(),
          connection.remoteAddress(), connection.acceptTime(), connection.bytesIn(), mountPoint.getTargets().size(),
          connection.country(), connection.city()));
      }
      catch (Exception e)
      {
        LOGGER.warn("Failed to create publisher info for mount point [{}].", mountPoint.getUri(), e);
      }
    }

    return result;
  }

  /**
   * Walks every target of every mount point and keeps only HTTP target connections on socket
   * channels, testing the predicate after that filter. A failure while building one record skips
   * just that target. An exception from getTargets itself propagates to the caller.
   */
  private List<Monitor.Subscribers.HTTP.Subscriber> httpSubscribers(Predicate<HttpTargetConnection> predicate)
  {
    List<Monitor.Subscribers.HTTP.Subscriber> result = new ArrayList<>();

    for (MountPoint mountPoint : getMountPoints())
    {
      for (StreamingConnection connection : mountPoint.getTargets())
      {
        if (!(connection instanceof HttpTargetConnection)
          || !(connection.getChannel() instanceof SocketChannel))
        {
          continue;
        }

        try
        {
          HttpTargetConnection httpConnection = (HttpTargetConnection) connection;

          if (predicate != null && !predicate.test(httpConnection))
          {
            continue;
          }

          result.add(new Monitor.Subscribers.HTTP.Subscriber(mountPoint.getUri(),
            httpConnection.remoteAddress(), httpConnection.acceptTime(), httpConnection.bytesOut(),
            httpConnection.userAgent(), httpConnection.referrer(), httpConnection.country(),
            httpConnection.city()));
        }
        catch (Exception e)
        {
          LOGGER.warn("Failed to create subscriber info for mount point [{}].", mountPoint.getUri(), e);
        }
      }
    }

    return result;
  }

  /**
   * Each query reruns tcpPublishers or httpSubscribers, so every result is a fresh snapshot rather
   * than a cached list.
   */
  private class DefaultMonitor implements Monitor
  {
    final Publishers publishers = new Publishers()
    {
      final TCP tcp = predicate -> tcpPublishers(predicate);

      @Override
      public TCP tcp()
      {
        return tcp;
      }
    };

    final Subscribers subscribers = new Subscribers()
    {
      final HTTP http = predicate -> httpSubscribers(predicate);

      @Override
      public HTTP http()
      {
        return http;
      }
    };

    @Override
    public Publishers publishers()
    {
      return publishers;
    }

    @Override
    public Subscribers subscribers()
    {
      return subscribers;
    }
  }

}
