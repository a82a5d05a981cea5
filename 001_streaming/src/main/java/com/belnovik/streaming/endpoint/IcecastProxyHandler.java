package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.HttpEndpoint;

import io.netty.channel.ChannelHandlerContext;

/**
 * Implements {@link IcecastRequestHandler} with {@link IcecastProxy}.
 * 
 */
public class IcecastProxyHandler extends IcecastRequestHandler {

	/**
	 * Holds no per-connection state; that is kept in attributes of each client channel.
	 */
	private final IcecastProxy proxy;

	/**
	 * Create a new handler with the given resolver and connector.
	 * 
	 * @param resolver
	 *            Resolver to resolve client connection targets
	 * @param connector
	 *            Connector to build forwards
	 */
	public IcecastProxyHandler(final IcecastProxy.Resolver resolver,
			final Connector.Socket connector) {
		proxy = new IcecastProxy(resolver, connector);
	}

	@Override
	protected void handlePut(final ChannelHandlerContext ctx) {
		// Each case passes the request HttpEndpoint holds for this channel on to the proxy.
		proxy.handlePut(ctx, HttpEndpoint.request(ctx));
	}

	@Override
	protected void handleSource(final ChannelHandlerContext ctx) {
		proxy.handleSource(ctx, HttpEndpoint.request(ctx));
	}

	@Override
	protected void handleAdmin(final ChannelHandlerContext ctx) {
		proxy.handleAdmin(ctx, HttpEndpoint.request(ctx));
	}

	@Override
	protected void handleTarget(final ChannelHandlerContext ctx) {
		proxy.handleTarget(ctx, HttpEndpoint.request(ctx));
	}

	@Override
	protected void handleHead(ChannelHandlerContext ctx) {
		proxy.handleHead(ctx, HttpEndpoint.request(ctx));
	}
}
