/*
 * Represents a publishing source connection created from an Icecast source request, with the URI
 * taken from the underlying HTTP request line. The media type is not fixed at construction; each
 * call derives it from the request's stream format.
 */
package com.belnovik.streaming.connection;

import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.protocol.icecast.IcecastSourceRequest;

import io.netty.channel.socket.SocketChannel;

import java.net.URI;

public class IcecastSourceConnection extends SocketStreamingConnection
{

  private final IcecastSourceRequest sourceRequest;

  public IcecastSourceConnection(SocketChannel channel,
                                 StreamingContext context,
                                 IcecastSourceRequest request)
  {
    super(channel, URI.create(request.getHttpRequest().uri()), context);

    this.sourceRequest = request;

    // Retains the wrapped HTTP request once, balanced by the release on channel close, so
    // getSourceRequest stays usable for the whole connection.
    request.getHttpRequest().retain();

    channel.closeFuture().addListener(future -> request.getHttpRequest().release());
  }

  public IcecastSourceRequest getSourceRequest()
  {
    return sourceRequest;
  }

  @Override
  public StreamingMediaType getMediaType()
  {
    return sourceRequest.getStreamFormat().getMediaType();
  }
}
