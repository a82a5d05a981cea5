/*
 * Routes each decoded request by protocol name and method to one of five abstract handlers. PUT
 * and SOURCE are source uploads, a GET under "/admin/" is administration, any other GET is a mount
 * point connect, and HEAD has its own handler. handle returns false for a protocol name other than
 * HTTP or ICE and for any other method, and true once a handler has been called. PUT, SOURCE and
 * non-admin GET call removeHttpInbound before their handler, while admin GET and HEAD keep HTTP
 * inbound handling. PutContinueHandler is added to a client pipeline by IcecastProxy.handlePut.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.streaming.protocol.icecast.IcecastSourceRequest;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for handling Icecast requests.
 * 
 */
public abstract class IcecastRequestHandler extends HttpEndpoint.RequestHandler {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(IcecastRequestHandler.class);

	private static final String ADMIN_PATH = "/admin/";

	/**
	 * A single shared instance. The handler keeps no state and is Sharable, so many pipelines can
	 * hold it.
	 */
	static final PutContinueHandler CONTINUE_HANDLER = new PutContinueHandler();

	/**
	 * Compared with the protocol name of the request version; for example, "ICE/1.0" gives "ICE".
	 */
	public static final Set<String> KNOWN_PROTOCOLS = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("HTTP", "ICE")));

	@Override
	public boolean handle(final ChannelHandlerContext ctx) throws Exception {
		final FullHttpRequest request = HttpEndpoint.request(ctx);
		// Checked before the method. An unknown protocol returns false without writing anything.
		if (!KNOWN_PROTOCOLS.contains(request.protocolVersion().protocolName().toString())) {
			// only known protocols are accepted
			LOGGER.warn("Received a request of an unknown protocol from [{}].",
					EndpointUtil.remoteAddress(ctx));
			return false;
		}
		// check HTTP method
		if (HttpMethod.PUT.equals(request.method())) {
			LOGGER.debug("Handling PUT source request from [{}].",
					EndpointUtil.remoteAddress(ctx));
			removeHttpInbound(ctx);
			handlePut(ctx);
		} else if (IcecastSourceRequest.METHOD.equals(request.method())) {
			LOGGER.debug("Handling source request from [{}].",
					EndpointUtil.remoteAddress(ctx));
			removeHttpInbound(ctx);
			handleSource(ctx);
		} else if (HttpMethod.GET.equals(request.method())) {
			// URI.create throws IllegalArgumentException on a malformed uri, and it propagates out
			// of handle. Only the path is compared, so "/admin/stats?mount=/x" counts as admin.
			if (URI.create(request.uri()).getPath().startsWith(ADMIN_PATH)) {
				LOGGER.debug("Handling administration request from [{}].",
						EndpointUtil.remoteAddress(ctx));
				handleAdmin(ctx);
			} else {
				// not producing content, but connect requests
				LOGGER.debug("Handling mount point connect request from [{}].",
						EndpointUtil.remoteAddress(ctx));
				removeHttpInbound(ctx);
				handleTarget(ctx);
			}
		} else if (HttpMethod.HEAD.equals(request.method())) {
			LOGGER.debug("Handling HEAD request from [{}].",
					EndpointUtil.remoteAddress(ctx));
			handleHead(ctx);
		} else {
			// other methods not supported
			return false;
		}
		return true;
	}

	/**
	 * Handle Ice PUT request.
	 */
	protected abstract void handlePut(final ChannelHandlerContext ctx);

	/**
	 * Handle Ice SOURCE request.
	 */
	protected abstract void handleSource(final ChannelHandlerContext ctx);

	/**
	 * Handle Ice admin request.
	 */
	protected abstract void handleAdmin(final ChannelHandlerContext ctx);

	/**
	 * Handle Ice mount point connect request.
	 */
	protected abstract void handleTarget(final ChannelHandlerContext ctx);

	/**
	 * Handle HEAD requests.
	 */
	protected abstract void handleHead(final ChannelHandlerContext ctx);

	/**
	 * Writes a 100 Continue response ahead of an OK response to a PUT
	 * request.
	 */
	@ChannelHandler.Sharable
	protected final static class PutContinueHandler
			extends ChannelHandlerAdapter {

		/**
		 * Only a response with status 200 first triggers a separate 100 Continue, which is written
		 * with its own future. Every message, including that 200, then passes on with the original
		 * promise. For example, a 200 from the target reaches the client as 100 then 200, while a
		 * 403 passes alone.
		 */
		@Override
		public void write(final ChannelHandlerContext ctx, final Object msg,
				final ChannelPromise promise) {
			if (msg instanceof HttpResponse) {
				final HttpResponse response = (HttpResponse) msg;
				if (HttpResponseStatus.OK.code() == response.status().code()) {
					LOGGER.debug("Appending 100 Continue.");
					ctx.write(HttpUtil.createFullResponse(HttpEndpoint.request(ctx),
							HttpResponseStatus.CONTINUE));
				}
			}
			// pass the message on
			ctx.write(msg, promise);
		}
	}
}
