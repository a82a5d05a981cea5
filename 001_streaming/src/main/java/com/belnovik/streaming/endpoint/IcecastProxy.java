/*
 * Proxies Icecast client connections to a target address that the Resolver picks per connection.
 * Source uploads (SOURCE, or PUT rewritten to SOURCE) become long-lived forwards, admin GETs
 * become a single request/response exchange, and "/" GET and HEAD requests are answered locally.
 * When the Connector finishes, a connect listener either answers the client with an internal error
 * or installs a reverse handler at the end of the client pipeline. On the forward channel,
 * ForwardHandler encodes the request into buffers, decodes the target's response head and writes
 * what it reads into the client channel, where ReverseHandler intercepts those writes and counts
 * the body by Content-Length. The resolved target is shared between these steps through the TARGET
 * attribute, which is set before connecting.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.util.handler.CoupledCloseHandler;
import com.belnovik.io.util.handler.ReadByteCounter;
import com.belnovik.streaming.protocol.icecast.IcecastSourceRequest;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Icecast server protocol on top of end-to-end connections.
 * 
 */
public class IcecastProxy {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(IcecastProxy.class);
	/**
	 * Target chosen by the resolver. It is set before connect and read back by the connect
	 * listeners and by ForwardHandler for logging and the byte counter title.
	 */
	private static final AttributeKey<SocketAddress> TARGET = AttributeKey
			.valueOf(IcecastProxy.class, "target");
	/**
	 * One listener instance, built on this class's logger, is attached to every forwarded write in
	 * this file.
	 */
	private static final EndpointUtil.WriteFailureListener ON_WRITE = new EndpointUtil.WriteFailureListener(
			LOGGER);

	private final Resolver resolver;
	private final Connector.Socket connector;

	public IcecastProxy(final Resolver resolver,
			final Connector.Socket connector) {
		this.resolver = resolver;
		this.connector = connector;
	}

	/**
	 * Rewrites the PUT in place so that the target only ever receives a SOURCE request; the rest
	 * of the flow is shared with handleSource.
	 */
	public void handlePut(final ChannelHandlerContext ctx,
			final FullHttpRequest request) {
		// PUT -> SOURCE
		request.setMethod(IcecastSourceRequest.METHOD);
		// Only the "100-continue" value is taken out of Expect, and any other values are put back.
		// For example, "Expect: 100-continue" alone leaves no Expect header for the target.
		if (HttpHeaderUtil.is100ContinueExpected(request)) {
			// drop the 100-continue expectation, the continue handler
			// answers it instead
			request.headers().getAllAndRemove(HttpHeaderNames.EXPECT).stream()
					.filter(value -> !HttpHeaderValues.CONTINUE.equalsIgnoreCase(value))
					.forEach(value -> request.headers().add(HttpHeaderNames.EXPECT, value));
			// Added before connecting, so it sits in the pipeline before the reverse handler that
			// is added later. The target's OK therefore passes through it on the way out and gets
			// a 100 Continue in front.
			ctx.pipeline().addLast(IcecastRequestHandler.CONTINUE_HANDLER);
		}
		// ... now handle as SOURCE
		handleSource(ctx, request);
	}

	public void handleSource(final ChannelHandlerContext ctx,
			final FullHttpRequest request) {
		// With no target, the client gets a 400 and is closed, and no connection is attempted.
		final SocketAddress target = resolver.resolve(ctx.channel());
		if (target == null) {
			LOGGER.warn("Could not resolve target of source connection from [{}].",
					EndpointUtil.remoteAddress(ctx));
			HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
			return;
		}
		LOGGER.debug("Forwarding [{}] request from [{}] to [{}].",
				HttpEndpoint.request(ctx).method(), EndpointUtil.remoteAddress(ctx), target);
		// Must be set before connect, because ForwardHandler.handlerAdded and the listeners read
		// it from the channel.
		ctx.attr(TARGET).set(target);
		// admin=false makes ForwardHandler also install a read byte counter on the client channel.
		connector
				.connect(target, new ForwardHandler(ctx.channel(), false))
				.addListener(new SourceConnectListener(ctx));
	}

	public void handleAdmin(final ChannelHandlerContext ctx,
			final FullHttpRequest request) {
		// find admin endpoint
		final SocketAddress target = resolver.resolve(ctx.channel());
		if (target == null) {
			LOGGER.warn("Could not resolve target of admin connection from [{}].",
					EndpointUtil.remoteAddress(ctx));
			// Same rejection as for sources: a 400, then the client is closed.
			HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
			return;
		}
		LOGGER.debug("Forwarding [{}] request from [{}] to [{}].",
				HttpEndpoint.request(ctx).method(), EndpointUtil.remoteAddress(ctx), target);
		ctx.attr(TARGET).set(target);
		// connect and forward
		final ChannelHandler handler = new ForwardHandler(ctx.channel(), true);
		// The extra retain belongs to the listener. It is released in onFailure, consumed by the
		// forward write when the client has already closed, or released later by
		// AdminReverseHandler.handlerRemoved.
		connector.connect(target, handler).addListener(
				new AdminConnectListener(ctx, handler, request.retain()));
	}

	public void handleTarget(final ChannelHandlerContext ctx,
			final FullHttpRequest request) {
		// A GET of "/" gets its own OK. Any other mount point gets a 400 that is built from the
		// request after its version is set to HTTP/1.0.
		if ("/".equals(request.uri())) {
			// respond on "/" request with ours own 'OK' response
			HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK);
		} else {
			// respond as HTTP/1.0
			request.setProtocolVersion(HttpVersion.HTTP_1_0);
			HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
		}
	}

	protected void handleHead(final ChannelHandlerContext ctx,
			final FullHttpRequest request) {
		// HEAD "/" gets 200; any other path gets 404.
		if ("/".equals(request.uri())) {
			// respond 'OK' to "HEAD /" requests
			HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK);
		} else {
			HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
		}
	}

	public interface Resolver {

		/**
		 * Resolve target of the given connection.
		 * 
		 * @param channel
		 *            Client connection to resolve
		 * @return Socket address of the target or null.
		 */
		SocketAddress resolve(final Channel channel);
	}

	/**
	 * Handles source connection.
	 */
	static class SourceConnectListener extends ConnectListener {
		SourceConnectListener(final ChannelHandlerContext ctx) {
			super(ctx);
		}

		/**
		 * The client may have closed while the connect was pending. In that case the new forward
		 * is closed and nothing is installed. Otherwise, adding SourceReverseHandler starts
		 * sending the request in its handlerAdded.
		 */
		@Override
		protected void onSuccess(final SocketChannel forward) {
			final SocketAddress target = ctx.attr(TARGET).get();
			final String uri = HttpEndpoint.request(ctx).uri();
			LOGGER.debug("Source connection established to [{}]@[{}].", uri,
					target);
			// final verification after connection
			if (!ctx.channel().isOpen()) {
				LOGGER.warn("Source channel closed before connection to [{}]@[{}].",
						uri, target);
				forward.close();
				return;
			}
			ctx.pipeline().addLast(new SourceReverseHandler(forward));
		}
	}

	/**
	 * Handles short lived connection (start of forward).
	 */
	static class AdminConnectListener extends ConnectListener {
		final ChannelHandler handler;
		final FullHttpRequest request;

		AdminConnectListener(final ChannelHandlerContext ctx,
				final ChannelHandler handler, final FullHttpRequest request) {
			super(ctx);
			this.handler = handler;
			this.request = request;
		}

		/**
		 * If the client has closed, the admin request is still sent to the target. The
		 * ForwardHandler, which would write into the dead client, is swapped for a
		 * VoidForwardHandler that reads the reply itself.
		 */
		@Override
		protected void onSuccess(final SocketChannel forward) {
			final SocketAddress target = ctx.attr(TARGET).get();
			final String uri = request.uri();
			LOGGER.debug("Admin connection established to [{}]@[{}].", uri,
					target);
			// final verification after connection
			if (!ctx.channel().isOpen()) {
				LOGGER.warn("Admin channel closed before connection to [{}]@[{}].",
						uri, target);
				// replace forwarding with a void handler
				if (handler instanceof ForwardHandler) {
					LOGGER.debug("Replacing forward handler with a void one.");
					// The ForwardHandler's decoder is removed first, because
					// VoidForwardHandler.handlerAdded puts its own decoder and aggregator at the
					// front; otherwise the pipeline would hold two response decoders.
					forward.pipeline().remove(HttpResponseDecoder.class);
					final VoidForwardHandler voidHandler = new VoidForwardHandler(
							uri);
					forward.pipeline().replace(ForwardHandler.class,
							"voidHandler", voidHandler);
				}
				// Written from the tail, so the HttpRequestEncoder that VoidForwardHandler adds
				// last encodes it. This write consumes the listener's retained reference.
				forward.writeAndFlush(request).addListener(ON_WRITE);
				return;
			}
			// From here AdminReverseHandler holds the retained request and releases it when
			// removed.
			ctx.pipeline()
					.addLast(new AdminReverseHandler(forward, request));
		}

		/**
		 * The listener's retained reference is released even if the base failure handling throws.
		 */
		@Override
		protected void onFailure(final Throwable cause) {
			try {
				super.onFailure(cause);
			} finally {
				request.release();
			}
		}
	}

	/**
	 * Base connection listener.
	 */
	static abstract class ConnectListener implements ChannelFutureListener {
		protected final ChannelHandlerContext ctx;

		ConnectListener(final ChannelHandlerContext ctx) {
			this.ctx = ctx;
		}

		/**
		 * Runs once the connect completes: success hands the new forward channel to onSuccess, and
		 * failure hands the cause to onFailure.
		 */
		@Override
		public final void operationComplete(final ChannelFuture future)
				throws Exception {
			assert future.isDone();
			if (future.isSuccess()) {
				onSuccess((SocketChannel) future.channel());
			} else {
				onFailure(future.cause());
			}
		}

		protected abstract void onSuccess(final SocketChannel forward);

		/**
		 * Default failure path: logs uri and target, then answers the client with an internal
		 * error and closes it.
		 */
		protected void onFailure(final Throwable cause) {
			final SocketAddress target = ctx.attr(TARGET).get();
			final String uri = HttpEndpoint.request(ctx).uri();
			LOGGER.debug("Failed to connect to [{}]@[{}].", uri, target);
			LOGGER.warn("Error connecting to stream.", cause);
			HttpUtil.flushInternalErrorAndClose(ctx, HttpEndpoint.request(ctx));
		}
	}

	/**
	 * Used for source connection forwarding.
	 */
	private static class SourceReverseHandler extends ReverseHandler {
		SourceReverseHandler(final SocketChannel forward) {
			super(forward);
		}

		/**
		 * Runs when the handler is added to the client pipeline. The CoupledCloseHandler is given
		 * the client channel and placed first on the forward, and a retained source request is
		 * written, so the endpoint keeps its own reference.
		 */
		@Override
		public void handlerAdded(final ChannelHandlerContext ctx)
				throws Exception {
			// close the source channel together with the forward
			forward.pipeline().addFirst(new CoupledCloseHandler(ctx.channel()));
			forward.writeAndFlush(HttpEndpoint.request(ctx).retain()).addListener(ON_WRITE);
		}

		/**
		 * After the request, each inbound client message (the stream bytes once HTTP inbound
		 * decoding is gone) is written straight to the target.
		 */
		@Override
		public void channelRead(final ChannelHandlerContext ctx, Object msg)
				throws Exception {
			forward.writeAndFlush(msg).addListener(ON_WRITE);
		}

		/**
		 * Called once the target's response has been passed to the client. Any status other than
		 * 200 closes the client; with 200 the stream keeps flowing.
		 */
		@Override
		protected void handleResponse(final ChannelHandlerContext ctx) {
			if (response.status().code() != HttpResponseStatus.OK.code()) {
				LOGGER.warn("Source request rejected with status code: [{}].",
						response.status().code());
				ctx.close();
				return;
			}
			// forward established
			LOGGER.debug("Forwarding source from [{}] to [{}]@[{}].",
					EndpointUtil.remoteAddress(ctx), HttpEndpoint.request(ctx).uri(),
					EndpointUtil.remoteAddress(forward));
		}
	}

	/**
	 * Used for short lived connection for request/response only.
	 */
	private static class AdminReverseHandler extends ReverseHandler {
		final FullHttpRequest request;

		AdminReverseHandler(final SocketChannel forward,
				final FullHttpRequest request) {
			super(forward);
			this.request = request;
		}

		@Override
		public void handlerAdded(final ChannelHandlerContext ctx) {
			// Each addition writes a further retained copy; handlerRemoved releases the reference
			// taken in handleAdmin, so every retain has a matching release.
			forward.writeAndFlush(request.retain()).addListener(ON_WRITE);
		}

		@Override
		public void handlerRemoved(final ChannelHandlerContext ctx) {
			request.release();
		}

		/**
		 * The client must send nothing after the admin request, so any read is released and then
		 * rejected by throwing.
		 */
		@Override
		public void channelRead(final ChannelHandlerContext ctx,
				final Object msg) {
			ReferenceCountUtil.release(msg);
			throw new RuntimeException("Unexpected read: " + msg);
		}

		/**
		 * Runs after the whole admin response reached the client; the client is closed whatever
		 * the status was.
		 */
		@Override
		protected void handleResponse(final ChannelHandlerContext ctx) {
			if (response.status().code() != HttpResponseStatus.OK.code()) {
				LOGGER.warn("Admin request rejected with status code: [{}].",
						response.status().code());
			} else {
				LOGGER.debug("Forwarded admin request from [{}] to [{}]@[{}].",
						EndpointUtil.remoteAddress(ctx), request.uri(),
						EndpointUtil.remoteAddress(forward));
			}
			ctx.close();
		}
	}

	/**
	 * Sits at the end of the client pipeline and intercepts the target's response as
	 * ForwardHandler writes it into the client channel.
	 */
	private static abstract class ReverseHandler extends ChannelHandlerAdapter {

		protected final SocketChannel forward;
		protected DefaultHttpResponse response;
		/**
		 * Body bytes still expected. It starts at MAX_VALUE so that completion cannot fire before
		 * a response head arrives.
		 */
		private int remaining = Integer.MAX_VALUE;

		protected ReverseHandler(final SocketChannel forward) {
			this.forward = forward;
		}

		/**
		 * Expected messages are a valid {@link HttpResponse} followed by
		 * optional content messages which all will be simply
		 * forwarded; all other messages will be rejected.
		 */
		@Override
		public final void write(final ChannelHandlerContext ctx,
				final Object msg, final ChannelPromise promise) {
			if (msg instanceof DefaultHttpResponse) {
				response = (DefaultHttpResponse) msg;
				LOGGER.debug("Received HTTP response from [{}]:\n{}",
						EndpointUtil.remoteAddress(forward), HttpUtil.dump(response));
				if (response.headers().contains(HttpHeaderNames.CONTENT_LENGTH)) {
					remaining = response.headers().getInt(HttpHeaderNames.CONTENT_LENGTH);
				} else {
					// just get rid of the encoder if no content length
					remaining = 0;
				}
				ctx.writeAndFlush(response, promise).addListener(ON_WRITE);
			} else if (msg instanceof DefaultHttpContent) {
				final DefaultHttpContent content = (DefaultHttpContent) msg;
				remaining -= content.content().readableBytes();
				ctx.writeAndFlush(content, promise).addListener(ON_WRITE);
			} else {
				// Any other message type is rejected by throwing.
				throw new RuntimeException("Unexpected message: "
						+ msg.getClass());
			}
			if (remaining == 0) {
				// Once the encoder is removed, later writes to the client pass without HTTP
				// encoding.
				ctx.pipeline().remove(HttpResponseEncoder.class);
				handleResponse(ctx);
			}
		}

		protected abstract void handleResponse(final ChannelHandlerContext ctx);
	}

	/**
	 * Forwards the client connection to the target.
	 */
	private static class ForwardHandler extends ChannelHandlerAdapter {
		/**
		 * The client channel; everything read from the target is written into it.
		 */
		final Channel reverse;
		/**
		 * True for admin exchanges, which get no read byte counter on the client.
		 */
		final boolean admin;

		/**
		 * Dumb encoder so writes can pass this handler.
		 */
		final EmbeddedChannel requestEncoder = new EmbeddedChannel(
				new HttpRequestEncoder());

		ForwardHandler(final Channel reverse, final boolean admin) {
			this.reverse = reverse;
			this.admin = admin;
		}

		/**
		 * The decoder goes first on the forward pipeline. For sources, the client gets a
		 * ReadByteCounter titled "source->target(uri)".
		 */
		@Override
		public void handlerAdded(final ChannelHandlerContext ctx) {
			// will be removed on first response message
			ctx.pipeline().addFirst(new HttpResponseDecoder());
			if (!admin) {
				final SocketAddress source = EndpointUtil.remoteAddress(reverse);
				final SocketAddress target = reverse.attr(TARGET).get();
				final String uri = HttpEndpoint.request(reverse).uri();
				final String title = String.format("%s->%s(%s)", source, target,
						uri);
				reverse.pipeline().addFirst(new ReadByteCounter(title));
			}
		}

		/**
		 * A FullHttpRequest is encoded through the embedded channel, and each resulting message is
		 * written with the given promise. finish() closes the embedded channel, so each handler
		 * encodes one request.
		 */
		@Override
		public void write(final ChannelHandlerContext ctx, final Object msg,
				final ChannelPromise promise) {
			if (msg instanceof FullHttpRequest) {
				// encode buffers to be able to pass
				if (!requestEncoder.writeOutbound(msg)) {
					throw new RuntimeException("Could not encode request.");
				}
				for (Object o : requestEncoder.outboundMessages()) {
					ctx.write(o, promise);
				}
				requestEncoder.finish();
			} else {
				// Other messages, such as the source's stream bytes, pass through unchanged.
				ctx.write(msg, promise);
			}
		}

		/**
		 * Every message from the target is written into the client channel, where
		 * ReverseHandler.write intercepts it. Once the response head has passed, the decoder added
		 * in handlerAdded is removed.
		 */
		@Override
		public void channelRead(final ChannelHandlerContext ctx, Object msg)
				throws Exception {
			reverse.writeAndFlush(msg).addListener(ON_WRITE);
			// remove decoder after response was passed
			if (msg instanceof HttpResponse) {
				ctx.pipeline().remove(HttpResponseDecoder.class);
			}
		}
	}

	/**
	 * Used for client connection forwarding of short lived connection that
	 * aren't needed anymore.
	 */
	private static class VoidForwardHandler extends ChannelHandlerAdapter {

		/**
		 * Used only in log messages.
		 */
		private final String uri;

		private VoidForwardHandler(String uri) {
			this.uri = uri;
		}

		/**
		 * Installs a decoder and an aggregator (at most 8192 content bytes) at the front and a
		 * request encoder at the end. A request written from the tail is then encoded, and the
		 * reply arrives as one FullHttpResponse.
		 */
		@Override
		public void handlerAdded(final ChannelHandlerContext ctx)
				throws Exception {
			ctx.pipeline().addFirst(new HttpResponseDecoder(),
					new HttpObjectAggregator(8192));
			ctx.pipeline().addLast(new HttpRequestEncoder());
		}

		/**
		 * The aggregated reply is logged and the forward is closed whatever the status. Any other
		 * message is rejected. The finally block releases msg in every case, including the
		 * exception.
		 */
		@Override
		public void channelRead(final ChannelHandlerContext ctx, Object msg)
				throws Exception {
			try {
				if (msg instanceof FullHttpResponse) {
					final FullHttpResponse response = (FullHttpResponse) msg;
					final SocketAddress target = EndpointUtil.remoteAddress(ctx);
					LOGGER.debug("Received HTTP response from [{}]:\n{}",
							target, HttpUtil.dump(response));
					if (response.status().code() != HttpResponseStatus.OK
							.code()) {
						LOGGER.warn(
								"Admin request rejected with status code: [{}].",
								response.status().code());
					} else {
						LOGGER.debug("Void-forwarded admin request to [{}]@[{}].",
								uri, target);
					}
					ctx.close();
				} else {
					throw new RuntimeException("Unexpected message: " + msg);
				}
			} finally {
				ReferenceCountUtil.release(msg);
			}
		}
	}
}
