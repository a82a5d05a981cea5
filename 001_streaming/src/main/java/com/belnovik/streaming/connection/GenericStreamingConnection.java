/*
 * Holds the fixed facts of one streaming connection: its Netty channel, request URI, owning
 * context and an optional media type, all set once in the constructor. The accept time is not
 * stored here. Each call reads it from the channel's ACCEPT_TIME attribute, so it always reflects
 * whatever was last set on that channel.
 */
package com.belnovik.streaming.connection;

import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.context.StreamingContext;

import io.netty.channel.Channel;

import java.net.URI;

public class GenericStreamingConnection<C extends Channel> implements StreamingConnection<C>
{
  private final C channel;
  private final URI uri;
  private final StreamingContext context;
  private final StreamingMediaType mediaType;

  public GenericStreamingConnection(C channel, URI uri, StreamingContext context)
  {
    // Leaves the media type null; a subclass can override getMediaType to derive it instead.
    this(channel, uri, context, null);
  }

  public GenericStreamingConnection(C channel, URI uri, StreamingContext context, StreamingMediaType mediaType)
  {
    this.channel = channel;
    this.uri = uri;
    this.context = context;
    this.mediaType = mediaType;
  }

  @Override
  public C getChannel()
  {
    return channel;
  }

  @Override
  public URI getUri()
  {
    return uri;
  }

  @Override
  public StreamingContext getStreamingContext()
  {
    return context;
  }

  @Override
  public StreamingMediaType getMediaType()
  {
    return mediaType;
  }

  @Override
  public long acceptTime()
  {
    // Returns 0 while nothing has set the attribute on the channel.
    Long acceptTime = channel.attr(ACCEPT_TIME).get();

    return acceptTime == null ? 0L : acceptTime;
  }

  @Override
  public String toString()
  {
    return String.format("GenericStreamingConnection{uri=%s}", uri);
  }

}
