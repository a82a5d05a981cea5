/*
 * Represents an HTTP listener connection built from its parsed full request. The URI comes from
 * the request line, and the User-Agent and Referer headers are cached. The request stays alive for
 * the channel's lifetime: it is retained once here and released when the channel closes.
 */
package com.belnovik.streaming.connection;

import com.belnovik.streaming.context.StreamingContext;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.net.URI;

public class HttpTargetConnection extends SocketStreamingConnection
{

  private final FullHttpRequest request;
  private final String userAgent;
  private final String referrer;

  /**
   * Unset (null) until listenerId(String) is called; HttpSubscriberLog prints it as the last
   * field.
   */
  private String listenerId;

  public HttpTargetConnection(SocketChannel channel, StreamingContext context, FullHttpRequest request)
  {
    super(channel, URI.create(request.uri()), context);

    this.request = request;

    userAgent = request.headers().getAndConvert(HttpHeaderNames.USER_AGENT);
    referrer = request.headers().getAndConvert(HttpHeaderNames.REFERER);

    // Adds one reference that the close listener below gives back, so request() stays readable
    // until the channel closes.
    request.retain();

    channel.closeFuture().addListener(future -> request.release());
  }

  public FullHttpRequest request()
  {
    return request;
  }

  public String userAgent()
  {
    return userAgent;
  }

  public String referrer()
  {
    return referrer;
  }

  public String listenerId()
  {
    return listenerId;
  }

  public void listenerId(String listenerId)
  {
    this.listenerId = listenerId;
  }
}
