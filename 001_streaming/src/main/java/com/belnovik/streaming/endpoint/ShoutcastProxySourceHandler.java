/*
 * Proxies an authenticating Shoutcast source to an upstream server chosen by a Resolver. Once the
 * source's credentials arrive, onAuth resolves a target address, records it on the source channel
 * and opens an outbound connection that carries a ForwardProxyHandler. When that connection
 * completes, ConnectListener links the two channels with proxy handlers, installs a message
 * decoder on the outbound side and asks upstream for a cipher key. ForwardProxyHandler answers the
 * key with the encrypted credentials and from then on relays upstream message contents back to the
 * source. A failed resolve or connect is reported to the source as a NAK auth reply before its
 * channel is closed.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.handler.ProxyHandler;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastCipher;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessageDecoder;
import com.belnovik.streaming.util.shoutcast.ShoutcastUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShoutcastProxySourceHandler extends ShoutcastEndpoint.SourceHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShoutcastProxySourceHandler.class);
    /**
     * Holds the resolved target on the source channel so the connect listener can log it whether
     * the connect succeeds or fails.
     */
    private static final AttributeKey<SocketAddress> TARGET = AttributeKey.valueOf(ShoutcastProxySourceHandler.class, "target");

    private final Resolver resolver;
    private final Connector.Socket connector;

    public ShoutcastProxySourceHandler(Resolver resolver, Connector.Socket connector) {
        this.resolver = resolver;
        this.connector = connector;
    }

    @Override
    public void onAuth(ChannelHandlerContext ctx, String uid, String auth) {
        // A null result from the resolver rejects the source with a "Stream Moved" NAK instead of
        // connecting.
        final SocketAddress target = resolver.resolve(ctx.channel());
        if (target != null) {
            ctx.attr(TARGET).set(target);
            LOGGER.debug("Forwarding source from [{}] to [{}].", EndpointUtil.remoteAddress(ctx), target);
            // The ForwardProxyHandler gets the source channel as its peer and keeps the plain
            // credentials until the upstream cipher key arrives.
            connector.connect(
                target,
                new ForwardProxyHandler(ctx.channel(), uid, auth)
            ).addListener(new ConnectListener(ctx));
        } else {
            LOGGER.error("Could not resolve target address for [{}]", uid);
            ShoutcastUtil.sendAndClose(ctx, Qualifier.BROADCAST_AUTH, "NAK:2.1:Stream Moved");
        }
    }

    @Override
    public void onPostAuth(ChannelHandlerContext ctx, ShoutcastMessage message) {
        // Passes the message content on to the rest of the source pipeline, where ConnectListener
        // appends a ProxyHandler bound to the upstream channel; retain gives that next handler its
        // own reference.
        ctx.fireChannelRead(message.content().retain());
    }

    private static class ConnectListener implements ChannelFutureListener {

        final ChannelHandlerContext reverse;

        private ConnectListener(ChannelHandlerContext reverse) {
            this.reverse = reverse;
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            assert future.isDone();
            if (future.isSuccess()) onSuccess((SocketChannel) future.channel());
            else onFailure(future.cause());
        }

        private void onSuccess(SocketChannel forward) {
            LOGGER.debug("Connection established to [{}].", reverse.attr(TARGET).get());
            // The ProxyHandler is appended to the source pipeline with the upstream channel as its
            // peer. The decoder goes first on the upstream pipeline so ForwardProxyHandler
            // receives ShoutcastMessage objects rather than raw bytes.
            reverse.pipeline().addLast(new ProxyHandler(forward));
            forward.pipeline().addFirst(new ShoutcastMessageDecoder());
            LOGGER.debug("Requesting cipher key.");
            // This request opens the upstream handshake; its reply is handled by
            // ForwardProxyHandler.handleKey.
            ShoutcastUtil.send(forward, Qualifier.BROADCAST_CIPHER_KEY, "2.1.");
        }

        private void onFailure(Throwable cause) {
            LOGGER.debug("Failed to connect to host [{}].", reverse.attr(TARGET).get());
            LOGGER.warn("Error connecting to host.", cause);
            // The NAK is sent only while the source is still open, since it may have disconnected
            // while the connect was pending.
            if (reverse.channel().isOpen()) {
                ShoutcastUtil.sendAndClose(reverse, Qualifier.BROADCAST_AUTH, "NAK:2.1:Internal Error");
            }
        }
    }

    private static class ForwardProxyHandler extends ProxyHandler {

        private final String uid;
        private final String auth;
        private String key;

        private ForwardProxyHandler(Channel peer, String uid, String auth) {
            super(peer);
            this.uid = uid;
            this.auth = auth;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // key doubles as the handshake state: null means the next message must be the cipher
            // key reply, and otherwise the content is relayed to the source. The finally releases
            // every incoming message, so relayed content is retained first to outlive that
            // release.
            try {
                final ShoutcastMessage message = (ShoutcastMessage) msg;
                if (key == null) {
                    handleKey(ctx, message);
                } else {
                    super.channelRead(ctx, message.content().retain());
                }
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }

        private void handleKey(ChannelHandlerContext ctx, ShoutcastMessage message) {
            final Qualifier qualifier = message.header.qualifier;
            // Any qualifier other than the cipher key closes the upstream channel and ends the
            // handshake.
            if (!Qualifier.BROADCAST_CIPHER_KEY.equals(qualifier)) {
                LOGGER.error("Unexpected message qualifier: [{}].", qualifier);
                ctx.close();
                return;
            }
            final String response = new String(message.payloadBytes());
            // The key is the text after the four-character "ACK:" prefix, cut to at most 16
            // characters; for example, a 20-character key keeps only its first 16.
            if (response.startsWith("ACK:")) {
                key = response.substring(4);
                if (key.length() > 16) {
                    key = key.substring(0, 16);
                }
                LOGGER.debug("Got cipher key: [{}].", key);
                final ShoutcastCipher cipher = new ShoutcastCipher(true, key);
                // Credentials go out as "2.1:1:" followed by the processed uid and auth joined by
                // a colon, using a cipher built from the truncated key.
                final String payload = "2.1:1:" + cipher.process(uid) + ":" + cipher.process(auth);
                ShoutcastUtil.send(ctx, Qualifier.BROADCAST_AUTH, payload);
            } else {
                LOGGER.error("Unexpected cipher response: [{}].", response);
                ctx.close();
            }
        }
    }

    /**
     * Maps an incoming source channel to its upstream address; returning null rejects the source.
     */
    public interface Resolver {
        SocketAddress resolve(Channel channel);
    }
}
