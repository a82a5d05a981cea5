/*
 * Serves one HTTP request per TCP channel, then lets the request handler switch the channel to a
 * raw byte stream. Each accepted channel gets a codec that decodes a single request, an aggregator
 * that never answers 100-continue, and the shared dispatcher. The dispatcher stores the aggregated
 * request in a channel attribute, registers a close listener that releases it, and calls the
 * RequestHandler. A decode failure or a false return ends in 400 and a close. Switching to
 * streaming goes through removeHttpInbound, which strips the inbound HTTP handlers and parks
 * leftover bytes.
 */
package com.belnovik.io.endpoint.http;

import com.belnovik.io.endpoint.Endpoint;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.util.handler.DelayedReadHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP endpoint that decodes one request per channel into a {@link FullHttpRequest}, keeps it
 * in a channel attribute and hands the channel to a {@link RequestHandler}. The pipeline is: idle
 * handler, request decoder and response encoder, aggregator, dispatcher.
 */
public class HttpEndpoint extends Endpoint.AbstractSocket {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpEndpoint.class);

    private static final AttributeKey<FullHttpRequest> REQUEST = AttributeKey.valueOf(
            HttpEndpoint.class, "request");

    /**
     * Requests carry no body except admin ones, so a small limit is enough.
     */
    private static final int MAX_CONTENT_LENGTH = 8192;

    /**
     * The endpoint holds one reference to the request until the channel closes.
     */
    private static final ChannelFutureListener RELEASE_REQUEST = future -> {
        FullHttpRequest request = future.channel().attr(REQUEST).get();
        if (request != null) {
            // Releases whatever request the attribute holds at close time, which is the last one
            // dispatched on the channel.
            ReferenceCountUtil.release(request);
        }
    };

    /**
     * One instance serves every channel of this endpoint, which is why it is sharable and keeps
     * its per-channel state in the attribute.
     */
    private final Dispatcher dispatcher = new Dispatcher();

    private final RequestHandler handler;

    public HttpEndpoint(InetSocketAddress address, long timeout, RequestHandler handler) {
        super(address, timeout);
        this.handler = handler;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        HttpServerCodec codec = new HttpServerCodec();
        // Decoding stops after the request, so that stream data following the headers in the same
        // read is kept as raw bytes and never parsed as another request.
        codec.decoder().setSingleDecode(true);
        // Order matters. The codec turns bytes into HTTP objects, the aggregator joins them into
        // one FullHttpRequest for the dispatcher, and the base class has already put the idle
        // handler ahead of all three.
        ch.pipeline().addLast(codec, new NoContinueAggregator(MAX_CONTENT_LENGTH), dispatcher);
    }

    /**
     * Returns the request received on the channel. The same instance is returned every time, so
     * changes made to it are seen by later calls. Attributes are per channel, so a handler
     * context or the channel itself can be passed.
     */
    public static FullHttpRequest request(AttributeMap map) {
        // Null until the first request has been dispatched on the channel.
        return map.attr(REQUEST).get();
    }

    /**
     * Handles the requests of every channel of an endpoint, so implementations keep per-channel
     * state in channel attributes.
     */
    public static abstract class RequestHandler {

        /**
         * Handles the request that {@link HttpEndpoint#request(AttributeMap)} returns.
         *
         * @return false if the request was left unhandled; the endpoint then answers it with an
         *         error and closes the channel
         */
        public abstract boolean handle(ChannelHandlerContext ctx) throws Exception;

        /**
         * Removes the request decoding from the pipeline (decoder, aggregator and dispatcher), so
         * that raw bytes reach the handlers added afterwards. The response encoder stays for the
         * responses still to be written. Bytes that came after the request headers in the same
         * read are parked in a {@link DelayedReadHandler} and read once the handler returns.
         */
        protected static void removeHttpInbound(ChannelHandlerContext ctx) {
            // Meant to be called from handle. The Dispatcher checks afterwards whether its own
            // context was removed and, if so, issues the read that lets the parked bytes through.
            ChannelPipeline pipeline = ctx.pipeline();
            // The dispatcher's context keeps pointing at the response encoder after its removal,
            // so writes through it are still encoded.
            pipeline.remove(NoContinueAggregator.class);
            pipeline.remove(Dispatcher.class);

            // A removed decoder fires what it still holds, so a catcher takes its place first.
            ChannelHandlerContext decoder = pipeline.context(HttpRequestDecoder.class);
            BodyCatcher catcher = new BodyCatcher();
            // Added right after the decoder, so it receives what the decoder fires during removal
            // and sits where raw bytes will flow next.
            pipeline.addAfter(decoder.name(), null, catcher);
            pipeline.remove(decoder.handler());

            // Null when the decoder held no bytes beyond the request, so nothing needs to be
            // parked.
            if (catcher.body != null) {
                LOGGER.debug("Parking [{}] bytes received with the request.",
                        catcher.body.readableBytes());
                // Takes the catcher's place and holds its buffer, so the buffer is read after the
                // stream handlers have been added.
                pipeline.replace(catcher, null, new DelayedReadHandler(catcher.body));
            } else {
                pipeline.remove(catcher);
            }
        }
    }

    /**
     * The aggregator would answer "Expect: 100-continue" by itself as soon as the headers arrive.
     * The request handlers write their own 100 Continue, and only ahead of an OK response.
     */
    private static final class NoContinueAggregator extends HttpObjectAggregator {

        private NoContinueAggregator(int maxContentLength) {
            super(maxContentLength);
        }

        @Override
        protected Object newContinueResponse(HttpMessage start) {
            // Returning null means no interim response is produced, so nothing is written when the
            // headers arrive.
            return null;
        }
    }

    /**
     * Takes the bytes a decoder fires while it is removed.
     */
    private static final class BodyCatcher extends ChannelHandlerAdapter {

        private ByteBuf body;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Takes over the buffer's reference, which removeHttpInbound then hands to the
            // DelayedReadHandler.
            body = (ByteBuf) msg;
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext ctx) {
            // The read is still in progress; nothing is passed on.
        }
    }

    /**
     * Stores each request in the channel attribute and calls the request handler.
     */
    @ChannelHandler.Sharable
    private final class Dispatcher extends ChannelHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)) {
                // Anything other than an aggregated request passes through unchanged.
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;

            // Stored before the failure check, so even a request that failed to decode is released
            // on close.
            FullHttpRequest previous = ctx.attr(REQUEST).getAndSet(request);
            // The close listener is added only with the first request, so it runs once per
            // channel. A later request on the same channel drops the reference of the one it
            // replaces.
            if (previous == null) {
                ctx.channel().closeFuture().addListener(RELEASE_REQUEST);
            } else {
                previous.release();
            }

            // Decode failures are carried on the request rather than thrown, so they must be
            // checked here.
            if (request.decoderResult().isFailure()) {
                LOGGER.warn("Could not decode request from [{}].", EndpointUtil.remoteAddress(ctx),
                        request.decoderResult().cause());
                HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
                return;
            }

            // On true, the handler has answered the request or taken over the channel. Either way
            // the request stays in the attribute until close.
            if (!handler.handle(ctx)) {
                LOGGER.warn("Unhandled [{}] request for [{}] from [{}].", request.method(),
                        request.uri(), EndpointUtil.remoteAddress(ctx));
                HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
                return;
            }

            // A handler that kept the dispatcher in place gets no extra read here.
            if (ctx.isRemoved()) {
                // The stream handlers are in place now, so parked bytes may be read.
                ctx.channel().read();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.error("Error handling request from [{}].", EndpointUtil.remoteAddress(ctx), cause);
            // Any exception from the handler or earlier in the pipeline closes the channel, which
            // also triggers the release of the stored request.
            ctx.close();
        }
    }
}
