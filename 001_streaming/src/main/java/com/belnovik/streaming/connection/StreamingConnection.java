/*
 * Defines what every streaming connection exposes and provides a pipeline handler that turns
 * connection lifecycle events into method calls. An Event fired as a user event through the
 * channel pipeline reaches an EventHandler. The handler dispatches it to rejected, accepted or
 * released, each bound to its connection and mount point.
 */
package com.belnovik.streaming.connection;

import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.mountpoint.MountPoint;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.net.URI;

public interface StreamingConnection<C extends Channel>
{
  public enum Event
  {
    REJECTED,
    ACCEPTED,
    RELEASED
  }

  public static abstract class EventHandler<C extends StreamingConnection> extends ChannelHandlerAdapter
  {
    protected final C connection;
    protected final MountPoint mountPoint;

    protected EventHandler(C connection, MountPoint mountPoint)
    {
      this.connection = connection;
      this.mountPoint = mountPoint;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
    {
      // User events that are not an Event skip the switch entirely; the default branch is hit only
      // by an Event constant without a case here.
      if (evt instanceof Event)
      {
        switch ((Event) evt)
        {
          case REJECTED:
            rejected(ctx);
            break;
          case ACCEPTED:
            accepted(ctx);
            break;
          case RELEASED:
            released(ctx);
            break;
          default:
            throw new RuntimeException("Unexpected connection event: " + evt);
        }
      }

      // Every event, Event or not, is passed on so later handlers in the pipeline still see it.
      ctx.fireUserEventTriggered(evt);
    }

    protected abstract void rejected(ChannelHandlerContext ctx);

    protected abstract void accepted(ChannelHandlerContext ctx);

    protected abstract void released(ChannelHandlerContext ctx);
  }

  /**
   * Per-channel attribute read by GenericStreamingConnection.acceptTime; the log classes format it
   * as a millisecond timestamp alongside the current time.
   */
  AttributeKey<Long> ACCEPT_TIME = AttributeKey.valueOf(StreamingConnection.class, "acceptTime");

  C getChannel();

  URI getUri();

  StreamingContext getStreamingContext();

  StreamingMediaType getMediaType();

  long acceptTime();
}
