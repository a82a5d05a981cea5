/*
 * Opens an outgoing HTTP(S) connection that pulls a relay source stream for a `RelayMountPoint`
 * and completes a promise with the resulting `SocketStreamingConnection`. Each connection gets a
 * pipeline of an optional SSL handler, a redirect counter attribute, the request encoder, an ICY
 * response decoder and `HttpRelayHandler`. The handler sends a GET request, follows redirects on
 * fresh connections that share the same promise, and validates the response. It then strips the
 * HTTP handlers so the channel carries raw stream bytes. Chunked responses keep the decoder plus
 * `ChunkedHttpContentHandler`, which unwraps chunks into raw buffers.
 */
package com.belnovik.streaming.mountpoint;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.util.handler.AttributeAppender;
import com.belnovik.io.util.handler.DelayedReadHandler;
import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.connection.SocketStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.metadata.handler.ShoutcastMetadataDecoder;
import com.belnovik.streaming.protocol.shoutcast.IcyHttpResponseDecoder;
import com.belnovik.streaming.util.http.HttpStreamingUtil;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRelayConnector implements RelayConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRelayConnector.class);

    /**
     * Only 302, 301 and 307 are followed as redirects; any other non-200 status fails the promise
     * in `checkHttpResponse`.
     */
    private static final List<Integer> REDIRECT_CODES =
            Collections.unmodifiableList(Arrays.asList(
                    HttpResponseStatus.FOUND.code(), HttpResponseStatus.MOVED_PERMANENTLY.code(),
                    HttpResponseStatus.TEMPORARY_REDIRECT.code()));

    private static final String HTTPS = "https";

    /**
     * Combined with the check in `handleResponse`, up to 11 redirects are followed.
     */
    private static final int MAX_REDIRECTS = 10;

    private static final AttributeKey<Integer> REDIRECTS =
            AttributeKey.valueOf(DefaultRelayConnector.class, "redirects");

    private final Connector.Socket connector;

    public DefaultRelayConnector(final Connector.Socket connector) {
        this.connector = connector;
    }

    @Override
    public Future<StreamingConnection> connect(final RelayMountPoint mountPoint,
                                               final HttpHeaders headers, final int sourceIndex) {

        final Promise<StreamingConnection> promise = connector.newPromise();
        final URI uri = mountPoint.getSourceUri(sourceIndex);

        // The first hop starts with a redirect count of 0, and the URI doubles as the source URI
        // that every later hop keeps.
        connect(uri, uri, headers, mountPoint, promise, 0);

        return promise;
    }

    private void connect(final URI uri,
                         final URI sourceUri,
                         final HttpHeaders headers,
                         final RelayMountPoint mountPoint,
                         final Promise<StreamingConnection> promise,
                         int redirects) {

        final List<ChannelHandlerAdapter> handlers = new LinkedList<>();

        // Stores the hop's redirect count on the channel, where `handleResponse` reads it back
        // through `ctx.attr(REDIRECTS)`.
        handlers.add(new AttributeAppender(REDIRECTS, redirects, false));
        handlers.add(new HttpRequestEncoder());
        handlers.add(new IcyHttpResponseDecoder());
        handlers.add(new HttpRelayHandler(uri, sourceUri, headers, promise, mountPoint));

        if (HTTPS.equals(uri.getScheme())) {
            // Inserted at index 0 so that TLS sits first in the pipeline, ahead of the HTTP
            // encoder and decoder.
            handlers.add(0, Connector.SSL_CONTEXT.newHandler(ByteBufAllocator.DEFAULT));
        }

        int port = uri.getPort();

        if (port == -1) {
            // Without an explicit port, 443 is used for "https" and 80 for anything else.
            port = HTTPS.equals(uri.getScheme()) ? 443 : 80;
        }

        final Connector.ChainedPromiseListener chainedListener = new Connector.ChainedPromiseListener(
                promise, LOGGER, "Connected.", "Connection failed.");

        final Channel channel = connector.connect(
                uri.getHost(), port, new ChannelHandlerAppender(handlers))
                .addListener(chainedListener).channel();

        // Every hop, including redirected ones, is tagged with the original source URI rather than
        // the hop's own URI.
        RelayMountPoint.markSourceUri(channel, sourceUri);
    }

    /**
     * Handles one hop: writes the request on activation, then turns the first response into either
     * a redirect, a failure, or a reshaped pipeline and a successful promise. It removes itself
     * once the response has been accepted.
     */
    private class HttpRelayHandler extends ChannelHandlerAdapter {

        private final URI uri;

        private final URI sourceUri;

        private final Promise<StreamingConnection> promise;

        private final RelayMountPoint mountPoint;

        /**
         * Attached to the channel's close future while the hop is undecided. It is detached before
         * a redirect close or before success, so only closes during that window reach the promise
         * through it.
         */
        private final Connector.ChainedPromiseCloseListener closeListener;

        private final HttpHeaders headers;

        /**
         * Set from the response; it decides whether content is held here or left to
         * `ChunkedHttpContentHandler`.
         */
        private boolean chunked = false;

        private HttpRelayHandler(
                final URI uri, final URI sourceUri, final HttpHeaders headers,
                final Promise<StreamingConnection> promise, final RelayMountPoint mountPoint) {

            this.uri = uri;
            this.sourceUri = sourceUri;
            this.headers = headers;
            this.promise = promise;
            this.mountPoint = mountPoint;
            this.closeListener = new Connector.ChainedPromiseCloseListener(promise);
        }

        @Override
        public void channelActive(final ChannelHandlerContext ctx) throws Exception {

            ctx.channel().closeFuture().addListener(closeListener);

            String path = uri.getRawPath();

            if (path == null) {
                path = "/";
            }

            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }

            final FullHttpRequest request = new DefaultFullHttpRequest(
                    HttpVersion.HTTP_1_1, HttpMethod.GET, path);

            request.headers().add(HttpHeaderNames.HOST, uri.getHost());

            if (headers != null) {
                request.headers().add(headers);
            }

            // Asks an ICY server to interleave metadata into the stream; the reply's `icy-metaint`
            // header is checked in `handleResponse`.
            request.headers().add("Icy-MetaData", "1");

            ctx.writeAndFlush(request).addListener(
                    new Connector.ChainedPromiseListener(promise, LOGGER, "Request written.", "Request write failed."));

            // Propagates activation so handlers added later in the pipeline also see it.
            ctx.fireChannelActive();
        }

        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {

            try {
                if (msg instanceof HttpResponse) {
                    // turn off auto read to avoid getting source payload
                    // before the source connection is created
                    ctx.channel().config().setAutoRead(false);

                    final HttpResponse response = (HttpResponse) msg;

                    handleResponse(ctx, response);

                } else if (msg instanceof HttpContent) {
                    final HttpContent content = (HttpContent) msg;

                    // retain the payload content for source connection
                    content.retain();

                    LOGGER.debug("Received HttpContent: [{}] bytes.", content.content().readableBytes());

                    if (!chunked) {
                        // keep the received content to be read later
                        ctx.pipeline().addFirst(new DelayedReadHandler(content.content()));
                    }

                } else if (!(msg instanceof HttpObject)) {
                    throw new StreamingException("Unexpected message type: " + msg.getClass().getName());
                }
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }

        private void handleResponse(final ChannelHandlerContext ctx,
                                    final HttpResponse response) {

            final URI redirectUri = checkHttpRedirect(response);

            if (redirectUri != null) {
                // For example, a hop created with 10 passes the check and starts a hop with 11; a
                // redirect on that hop then closes the channel.
                int redirects = ctx.attr(REDIRECTS).get();

                if (redirects > MAX_REDIRECTS) {
                    LOGGER.warn("Max redirects reached. Closing channel.");
                    // This close keeps `closeListener` attached, so it is reported through that
                    // listener.
                    ctx.close();
                    return;
                }

                LOGGER.debug("[{}] redirects to [{}], following..", uri, redirectUri);

                // follow the redirect on a new connection,
                // keeping the original source URI
                DefaultRelayConnector.this.connect(redirectUri, sourceUri, headers, mountPoint, promise, ++redirects);
                // Detached so that closing this hop does not act on the promise, which the new
                // connection now owns.
                ctx.channel().closeFuture().removeListener(closeListener);
                ctx.close();
                return;
            }

            // check status and media type of the response
            final String cause = checkHttpResponse(ctx, response);

            if (cause != null) {
                LOGGER.warn("Invalid response for [{}]: [{}], closing channel.", mountPoint.getUri(), cause);
                promise.setFailure(new Exception(cause));
                ctx.close();
                return;
            }

            // Must be read before the pipeline is reshaped, since it decides whether the decoder
            // stays.
            chunked = HttpHeaderUtil.isTransferEncodingChunked(response);

            final ChannelPipeline pipeline = ctx.channel().pipeline();

            // Requests are no longer sent once the response has arrived.
            pipeline.remove(HttpRequestEncoder.class);

            if (!chunked) {
                // non-chunked streams no longer need the HTTP decoder,
                // chunked ones keep it to decode the chunks
                pipeline.remove(IcyHttpResponseDecoder.class);
            } else {
                // unwrap the decoded chunks into raw content
                pipeline.addAfter(ctx.name(), null, new ChunkedHttpContentHandler());
            }

            // This handler is removed last, after the handlers placed relative to it.
            pipeline.remove(this);

            final String icyName = response.headers().getAndConvert("icy-name");

            if (icyName != null) {
                mountPoint.setDisplayName(icyName);
            }

            final String contentType = response.headers().getAndConvert(HttpHeaderNames.CONTENT_TYPE);
            final StreamingMediaType mediaType = StreamingMediaType.forMediaType(contentType);

            if (HttpStreamingUtil.mediaTypeSupportsMetadata(mediaType) && response.headers().contains("icy-metaint")) {
                final String metaInt = response.headers().getAndConvert("icy-metaint");
                // `parseInt` throws on a non-numeric `icy-metaint` value, and `handleResponse`
                // passes the exception on.
                final int metaInterval = Integer.parseInt(metaInt);

                LOGGER.debug("MP3 source stream supports MP3 metadata.");

                // handle metadata String received in http content
                pipeline.addLast(new ShoutcastMetadataDecoder(metaInterval));
            }

            final SocketStreamingConnection sourceConnection = new SocketStreamingConnection(
                    (SocketChannel) ctx.channel(), mountPoint.getUri(), mountPoint.getStreamingContext(), mediaType);

            // Detached before success so that a later close of the source channel no longer
            // reaches the completed promise through this listener.
            ctx.channel().closeFuture().removeListener(closeListener);
            promise.setSuccess(sourceConnection);
        }

        private URI checkHttpRedirect(final HttpResponse response) {
            final int statusCode = response.status().code();

            if (!REDIRECT_CODES.contains(statusCode)) {
                return null;
            }

            final String location = response.headers().getAndConvert(HttpHeaderNames.LOCATION);

            if (location == null) {
                LOGGER.warn("Invalid redirect response, '{}' header is missing.", HttpHeaderNames.LOCATION);
                return null;
            }

            try {
                return uri.resolve(new URI(location));
            } catch (final URISyntaxException e) {
                LOGGER.warn("Invalid redirect response, bad value of '{}' header: [{}].",
                        HttpHeaderNames.LOCATION, location);
                return null;
            }
        }

        /**
         * Returns a failure reason, or null to accept. A response is accepted only with status
         * 200, a Content-Type header, and a media type that `StreamingMediaType` recognises.
         */
        private String checkHttpResponse(final ChannelHandlerContext ctx, final HttpResponse response) {

            final int code = response.status().code();

            if (code != HttpResponseStatus.OK.code()) {
                final String reason = response.status().reasonPhrase().toString();
                return String.format("Invalid status code: [%s], Reason phrase: [%s].", code, reason);
            }

            final String contentType = response.headers().getAndConvert(HttpHeaderNames.CONTENT_TYPE);

            if (contentType == null) {
                return "No content type.";
            }

            if (StreamingMediaType.forMediaType(contentType) == null) {
                return String.format("Unsupported media type: [%s].", contentType);
            }

            final String contentLength = response.headers().getAndConvert(HttpHeaderNames.CONTENT_LENGTH);
            // No Content-Length, or a length of "0", marks the channel as a live source; any other
            // length is logged as a static relay.
            final boolean live = contentLength == null || "0".equals(contentLength);

            if (live) {
                RelayMountPoint.markLive(ctx);
            } else {
                LOGGER.debug("Source is a static relay.");
            }

            // the response is fine, a connection object will be created
            return null;
        }
    }

    /**
     * Sits after `HttpRelayHandler`'s position in chunked mode and turns each `HttpContent` into
     * its raw buffer.
     */
    private static final class ChunkedHttpContentHandler
            extends ChannelHandlerAdapter {

        private boolean delay = true;

        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object msg)
                throws Exception {

            if (msg instanceof HttpContent) {
                final HttpContent content = (HttpContent) msg;
                // Only the first chunk is held back, in a `DelayedReadHandler` placed after this
                // handler; the flag then switches to forwarding.
                if (delay) {
                    // hold back the first chunk with a delayed read handler
                    ctx.pipeline().addAfter(ctx.name(), null,
                            new DelayedReadHandler(content.content()));
                    delay = false;
                    return;
                }

                // pass remaining content further as raw buffer
                ctx.fireChannelRead(content.content());
            } else {
                throw new StreamingException("Unexpected message type: " + msg.getClass().getName());
            }
        }
    }
}
