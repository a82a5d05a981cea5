/*
 * Builds and writes HTTP responses for the endpoint's handlers. createFullResponse gives an empty
 * response without a length, for responses that raw stream data may follow. flushResponseAndClose
 * adds Content-Length and Connection: close, writes through the given context, and closes once the
 * write finishes, whether it succeeded or not. dump renders a response's head for logging.
 */
package com.belnovik.io.endpoint.http;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;

/**
 * Static helpers for writing HTTP responses.
 */
public final class HttpUtil {

    private HttpUtil() {
        // Static only
    }

    /**
     * Creates an empty response with the request's protocol version. No length or transfer
     * encoding is set, since such a response may be followed by raw stream data.
     */
    public static FullHttpResponse createFullResponse(HttpRequest request, HttpResponseStatus status) {
        // Echoing the request's version answers an HTTP/1.0 client in HTTP/1.0.
        return new DefaultFullHttpResponse(request.protocolVersion(), status);
    }

    /**
     * Writes an empty response and closes the channel after the write.
     */
    public static ChannelFuture flushResponseAndClose(ChannelHandlerContext ctx, HttpRequest request,
                                                      HttpResponseStatus status) {
        return flushResponseAndClose(ctx, request, status, null);
    }

    /**
     * Writes a response with the given plain text body, or an empty one for a null body, and
     * closes the channel after the write.
     */
    public static ChannelFuture flushResponseAndClose(ChannelHandlerContext ctx, HttpRequest request,
                                                      HttpResponseStatus status, byte[] body) {
        FullHttpResponse response = createFullResponse(request, status);
        if (body != null) {
            // The bytes are copied into the response's own buffer, so the caller's array may be
            // reused afterwards.
            response.content().writeBytes(body);
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN);
        }
        // Taken from the buffer after the body is written. An empty response says 0, and a 3-byte
        // body such as "bad" gives Content-Length 3.
        HttpHeaderUtil.setContentLength(response, response.content().readableBytes());
        response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);

        // Writing through the context means the response passes only the outbound handlers before
        // this one. ChannelFutureListener.CLOSE closes the channel whether or not the write
        // succeeded.
        return ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Writes an empty 500 response and closes the channel after the write.
     */
    public static ChannelFuture flushInternalErrorAndClose(ChannelHandlerContext ctx, HttpRequest request) {
        return flushResponseAndClose(ctx, request, HttpResponseStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Formats the status line and the headers, one per line, for logs.
     */
    public static String dump(HttpResponse response) {
        StringBuilder sb = new StringBuilder();
        // The output is the version and status on the first line, then one "name: value" line per
        // header in iteration order.
        sb.append(response.protocolVersion()).append(' ').append(response.status());
        for (Map.Entry<CharSequence, CharSequence> header : response.headers()) {
            sb.append('\n').append(header.getKey()).append(": ").append(header.getValue());
        }
        return sb.toString();
    }
}
