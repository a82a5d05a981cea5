/*
 * Opens a local channel to a streaming endpoint and performs the mount handshake before handing
 * the channel to the caller. Each connect puts META_HANDLER and a one-shot MountHandler in the new
 * pipeline. On activation the handler writes a MountTarget or MountSource request. The returned
 * promise is completed by the endpoint's reply: success on a Mounted message, failure on
 * MountError, or through the chained connect, write and close listeners. For target mounts the
 * reply's media type is kept as a channel attribute, which mediaType reads back.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.streaming.StreamingMediaType;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalConnector implements LocalProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalConnector.class);

    /**
     * Set only from a TargetMounted reply, so for source mounts this code never fills it and
     * mediaType returns null.
     */
    private static final AttributeKey<StreamingMediaType> MEDIA_TYPE = AttributeKey.valueOf(
            LocalConnector.class, "mediaType");

    private final Connector.Local connector;

    public LocalConnector(Connector.Local connector) {
        this.connector = connector;
    }

    /**
     * Without a stream handler nothing is added to the pipeline after a successful mount.
     */
    public Future<LocalChannel> connectTarget(LocalAddress address, URI uri) {
        return connectTarget(address, uri, null);
    }

    public Future<LocalChannel> connectTarget(LocalAddress address, URI uri, ChannelHandler streamHandler) {
        return connect(address, new MountTarget(uri), streamHandler);
    }

    public Future<LocalChannel> connectSource(LocalAddress address, URI uri, StreamingMediaType mediaType) {
        return connectSource(address, uri, mediaType, null);
    }

    public Future<LocalChannel> connectSource(LocalAddress address, URI uri, StreamingMediaType mediaType,
                                              ChannelHandler streamHandler) {
        return connect(address, new MountSource(uri, mediaType), streamHandler);
    }

    /**
     * The returned promise completes on the mount reply, not when the socket connects. The connect
     * future is chained to the same promise with its own success and failure log messages.
     * META_HANDLER sits ahead of the MountHandler in the new pipeline.
     */
    private Future<LocalChannel> connect(LocalAddress address, Mount mount, ChannelHandler streamHandler) {
        Promise<LocalChannel> promise = connector.newPromise();

        MountHandler mountHandler = new MountHandler(mount, promise, streamHandler);

        connector.connect(address, new ChannelHandlerAppender(
                LocalStreamingEndpoint.META_HANDLER, mountHandler))
                .addListener(new Connector.ChainedPromiseListener(promise, LOGGER, "Connected.",
                        "Connection failed."));

        return promise;
    }

    public static StreamingMediaType mediaType(AttributeMap map) {
        return map.attr(MEDIA_TYPE).get();
    }

    private static class MountHandler extends ChannelHandlerAdapter {

        private final Mount mount;
        private final Promise<LocalChannel> promise;
        private final ChannelHandler streamHandler;
        private final Connector.ChainedPromiseCloseListener closeListener;

        private MountHandler(Mount mount, Promise<LocalChannel> promise, ChannelHandler streamHandler) {
            this.mount = mount;
            this.promise = promise;
            this.streamHandler = streamHandler;

            this.closeListener = new Connector.ChainedPromiseCloseListener(promise);
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            // Registered before the mount request is written, so a close during the handshake
            // reaches the close listener, which holds the promise.
            ctx.channel().closeFuture().addListener(closeListener);

            ctx.writeAndFlush(mount)
                    .addListener(new Connector.ChainedPromiseListener(promise,
                            LOGGER, "Mount written.", "Mount write failed."));

            ctx.fireChannelActive();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Exactly one reply is handled here. Whatever arrives, the message is released and
            // this handler removes itself in finally, so later traffic passes to the handlers
            // behind it.
            try {
                if (msg instanceof Mounted) {
                    onMounted(ctx, (Mounted) msg);
                } else if (msg instanceof MountError) {
                    // The server's cause string becomes the exception message. tryFailure leaves a
                    // promise that is already complete unchanged.
                    promise.tryFailure(new Exception(((MountError) msg).cause));
                } else {
                    throw new IllegalArgumentException("Unexpected message: " + msg);
                }
            } finally {
                ReferenceCountUtil.release(msg);
                ctx.pipeline().remove(this);
            }
        }

        private void onMounted(ChannelHandlerContext ctx, Mounted mounted) {
            if (mounted instanceof TargetMounted) {
                ctx.attr(MEDIA_TYPE).set(((TargetMounted) mounted).mediaType);
            }
            if (streamHandler != null) {
                // Inserted right after this handler, which channelRead then removes, so the stream
                // handler ends up in its place.
                ctx.pipeline().addAfter(ctx.name(), "streamHandler", streamHandler);
            }
            // Detached before success, so a later close of the established channel no longer
            // involves the promise.
            ctx.channel().closeFuture().removeListener(closeListener);
            promise.setSuccess((LocalChannel) ctx.channel());
        }
    }
}
