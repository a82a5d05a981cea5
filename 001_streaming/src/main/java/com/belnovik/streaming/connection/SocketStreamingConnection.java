/*
 * Adds per-socket facts to a generic connection: the remote host and port as text, a country and
 * city resolved from the host address, and running byte counts. Both constructors do the same
 * work. Each installs a counting handler at the front of the channel pipeline and throws if the
 * channel has no remote address. The handler updates the counters on the channel's I/O path, and
 * the log and monitor code read them through bytesIn and bytesOut.
 */
package com.belnovik.streaming.connection;

import com.belnovik.io.util.GeoIpUtil;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.context.StreamingContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;
import java.net.URI;

public class SocketStreamingConnection extends GenericStreamingConnection<SocketChannel>
{

  private final String remoteAddress;
  private final String country;
  private final String city;

  /**
   * Volatile so readers on other threads see recent totals; only the ByteCounter handler below
   * writes them.
   */
  private volatile long bytesIn = 0L;
  private volatile long bytesOut = 0L;

  public SocketStreamingConnection(SocketChannel channel, URI uri, StreamingContext context,
                                   StreamingMediaType mediaType)
  {
    super(channel, uri, context, mediaType);

    // Placed at the head of the pipeline, so it sees inbound bytes before any decoder and outbound
    // bytes after every encoder.
    channel.pipeline().addFirst(new ByteCounter());

    InetSocketAddress address = channel.remoteAddress();

    // A channel that is no longer connected has no remote address; reject it here instead of
    // failing on the lookups below.
    if (address == null)
    {
      throw new IllegalArgumentException("Disconnected channel.");
    }

    remoteAddress = address.getAddress().getHostAddress() + ':' + address.getPort();

    country = GeoIpUtil.resolveCountry(address.getAddress().getHostAddress());
    city = GeoIpUtil.resolveCity(address.getAddress().getHostAddress());
  }

  public SocketStreamingConnection(SocketChannel channel, URI uri, StreamingContext context)
  {
    super(channel, uri, context);

    channel.pipeline().addFirst(new ByteCounter());

    InetSocketAddress address = channel.remoteAddress();

    if (address == null)
    {
      throw new IllegalArgumentException("Disconnected channel.");
    }

    remoteAddress = address.getAddress().getHostAddress() + ':' + address.getPort();

    country = GeoIpUtil.resolveCountry(address.getAddress().getHostAddress());
    city = GeoIpUtil.resolveCity(address.getAddress().getHostAddress());
  }

  public String remoteAddress()
  {
    return remoteAddress;
  }

  public String country()
  {
    return country;
  }

  public String city()
  {
    return city;
  }

  public long bytesIn()
  {
    return bytesIn;
  }

  public long bytesOut()
  {
    return bytesOut;
  }

  /**
   * Counts bytes passing through the head of this connection's pipeline and forwards every message
   * unchanged.
   */
  private class ByteCounter extends ChannelHandlerAdapter
  {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
      // Assumes every inbound message at the pipeline head is a ByteBuf. The size is read before
      // passing the message on, because later handlers may consume or release it.
      bytesIn += ((ByteBuf) msg).readableBytes();

      ctx.fireChannelRead(msg);
    }


    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
    {
      // Counted when the write is queued, not when it reaches the socket, so a write that later
      // fails is still included.
      bytesOut += ((ByteBuf) msg).readableBytes();

      ctx.write(msg, promise);
    }
  }

}
