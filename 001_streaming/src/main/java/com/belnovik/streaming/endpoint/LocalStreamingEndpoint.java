/*
 * Server side of the local mount handshake. Every new channel gets the shared MountHandler, which
 * reads the first message, stores it as a channel attribute and looks up the mount point by its
 * URI in the StreamingContext. If no mount point exists, or it refuses or throws, the endpoint
 * replies with MountError and closes. Otherwise it adds a Source or Target event handler and
 * connects the connection to the mount point. That handler's accepted callback sends the Mounted
 * reply and adds META_HANDLER for metadata updates.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.Endpoint;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.connection.GenericStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.streaming.mountpoint.MountPoint;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStreamingEndpoint extends Endpoint.AbstractLocal implements LocalProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalStreamingEndpoint.class);

    private static final EndpointUtil.WriteFailureListener ON_WRITE = new EndpointUtil
            .WriteFailureListener(LOGGER);

    /**
     * The first message sets exactly one of these two attributes on a channel, and mount() relies
     * on that.
     */
    private static final AttributeKey<MountSource> MOUNT_SOURCE = AttributeKey.valueOf(
            LocalStreamingEndpoint.class, "mountSource");
    private static final AttributeKey<MountTarget> MOUNT_TARGET = AttributeKey.valueOf(
            LocalStreamingEndpoint.class, "mountTarget");

    /**
     * One stateless, Sharable instance is placed in server pipelines here and in client pipelines
     * by LocalConnector.
     */
    public static final MetadataHandler META_HANDLER = new MetadataHandler();

    /**
     * A single instance serves every channel. This is allowed because it is Sharable and keeps
     * per-channel data in attributes.
     */
    private final MountHandler mountHandler = new MountHandler();

    private final StreamingContext context;

    public LocalStreamingEndpoint(LocalAddress address, long timeout, StreamingContext context) {
        super(address, timeout);
        this.context = context;
    }

    @Override
    public void initChannel(LocalChannel ch) {
        ch.pipeline().addLast(mountHandler);
    }

    /**
     * A failed lookup has already replied with MountError, so it simply returns. The SourceHandler
     * is added before connectSource, so it is already in the pipeline whatever the mount point
     * does during that call.
     */
    private void onMountSource(ChannelHandlerContext ctx) {
        MountSource mount = mountSource(ctx);

        MountPoint mountPoint = resolveMountPoint(ctx);
        if (mountPoint == null) return;

        SourceConnection connection = new SourceConnection((LocalChannel) ctx.channel(), context, mount);
        try {
            ctx.pipeline().addLast(new SourceHandler(connection, mountPoint));
            mountPoint.connectSource(connection);
        } catch (StreamingException e) {
            onError(ctx, e);
        }
    }

    private void onMountTarget(ChannelHandlerContext ctx) {
        MountTarget mount = mountTarget(ctx);

        MountPoint mountPoint = resolveMountPoint(ctx);
        if (mountPoint == null) return;

        TargetConnection connection = new TargetConnection((LocalChannel) ctx.channel(), context, mount);

        // Only targets are checked against canAcceptTarget. A refusal replies with MountError and
        // closes without touching the pipeline.
        if (!mountPoint.canAcceptTarget()) {
            onError(ctx, "The requested mount point cannot accept targets.");
            return;
        }
        try {
            ctx.pipeline().addLast(new TargetHandler(connection, mountPoint));
            mountPoint.connectTarget(connection);
        } catch (StreamingException e) {
            onError(ctx, e);
        }
    }

    /**
     * Reads the URI from whichever mount attribute is set. On a miss it has already sent
     * MountError and scheduled the close, and returns null so the caller stops.
     */
    private MountPoint resolveMountPoint(ChannelHandlerContext ctx) {
        URI uri = mount(ctx).uri;

        MountPoint mountPoint = context.getMountPoint(uri);
        if (mountPoint == null) {
            onError(ctx, "No mount point found for URI: " + uri);
        }
        return mountPoint;
    }

    /**
     * Both overloads log, reply with a MountError for the channel's mount, and close once the
     * write completes, whether or not it succeeded.
     */
    private static void onError(ChannelHandlerContext ctx, String cause) {
        LOGGER.error("Mount error: [{}].", cause);
        ctx.writeAndFlush(new MountError(mount(ctx), cause))
                .addListener(ChannelFutureListener.CLOSE);
    }

    private static void onError(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("Mount error.", cause);
        ctx.writeAndFlush(new MountError(mount(ctx), cause.getMessage()))
                .addListener(ChannelFutureListener.CLOSE);
    }


    public static MountSource mountSource(AttributeMap map) {
        return map.attr(MOUNT_SOURCE).get();
    }

    public static MountTarget mountTarget(AttributeMap map) {
        return map.attr(MOUNT_TARGET).get();
    }

    /**
     * The source attribute wins when both are set. Returns null if the first message was neither
     * kind.
     */
    public static Mount mount(AttributeMap map) {
        Mount mount = mountSource(map);
        if (mount == null) {
            mount = mountTarget(map);
        }
        return mount;
    }

    @ChannelHandler.Sharable
    public static class MetadataHandler extends ChannelHandlerAdapter {

        /**
         * Incoming MetadataUpdate objects are turned into user events, so they travel down the
         * pipeline as events rather than as reads. Every other message passes on unchanged.
         */
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof MetadataUpdate) {
                ctx.fireUserEventTriggered(msg);
            } else {
                ctx.fireChannelRead(msg);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            // A MetadataUpdate event reaching this handler is written to the peer, with failures
            // going to the logging ON_WRITE listener. Any other event is forwarded.
            if (evt instanceof MetadataUpdate) {
                ctx.writeAndFlush(evt).addListener(ON_WRITE);
            } else {
                ctx.fireUserEventTriggered(evt);
            }
        }
    }

    @ChannelHandler.Sharable
    private class MountHandler extends ChannelHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Only the first message is handled: the finally removes this handler, so later
            // traffic reaches the handler it added. The attribute is set before the callback
            // because resolveMountPoint and onError read it back through mount().
            try {
                if (msg instanceof MountSource) {
                    ctx.attr(MOUNT_SOURCE).set((MountSource) msg);
                    onMountSource(ctx);
                } else if (msg instanceof MountTarget) {
                    ctx.attr(MOUNT_TARGET).set((MountTarget) msg);
                    onMountTarget(ctx);
                } else {
                    throw new IllegalArgumentException("Unexpected message type: " + msg.getClass());
                }
            } finally {
                ReferenceCountUtil.release(msg);
                ctx.pipeline().remove(this);
            }
        }
    }

    /**
     * The media type comes from the client's MountSource request.
     */
    public static class SourceConnection extends GenericStreamingConnection<LocalChannel> {

        public SourceConnection(LocalChannel channel, StreamingContext context, MountSource mount) {
            super(channel, mount.uri, context, mount.mediaType);
        }
    }

    /**
     * No media type is given here. The client learns it from the TargetMounted reply instead.
     */
    public static class TargetConnection extends GenericStreamingConnection<LocalChannel> {

        public TargetConnection(LocalChannel channel, StreamingContext context, MountTarget mount) {
            super(channel, mount.uri, context);
        }
    }

    private static final class SourceHandler extends StreamingConnection.EventHandler<SourceConnection> {

        protected SourceHandler(SourceConnection connection, MountPoint mountPoint) {
            super(connection, mountPoint);
        }

        @Override
        protected void rejected(ChannelHandlerContext ctx) {
            onError(ctx, "Source rejected.");
        }

        /**
         * The reply echoes the client's own request. META_HANDLER goes to the front, so incoming
         * metadata updates become events before any other handler reads them.
         */
        @Override
        protected void accepted(ChannelHandlerContext ctx) {
            LOGGER.debug("Local source accepted by [{}].", mountPoint.getUri());
            ctx.writeAndFlush(new SourceMounted(mountSource(ctx)))
                    .addListener(ON_WRITE);
            ctx.pipeline().addFirst(META_HANDLER);
        }

        @Override
        protected void released(ChannelHandlerContext ctx) {

        }
    }

    private static class TargetHandler extends StreamingConnection.EventHandler<TargetConnection> {

        protected TargetHandler(TargetConnection connection, MountPoint mountPoint) {
            super(connection, mountPoint);
        }

        @Override
        protected void rejected(ChannelHandlerContext ctx) {
            onError(ctx, "Target rejected.");
        }

        /**
         * The reply carries the mount point's media type, which LocalConnector stores for the
         * client. META_HANDLER goes to the end, so user events passing along the pipeline reach it
         * and are written out.
         */
        @Override
        protected void accepted(ChannelHandlerContext ctx) {
            LOGGER.debug("Local target accepted by [{}].", mountPoint.getUri());
            ctx.writeAndFlush(new TargetMounted(mountTarget(ctx), mountPoint.getMediaType()))
                    .addListener(ON_WRITE);
            ctx.pipeline().addLast(META_HANDLER);
        }

        @Override
        protected void released(ChannelHandlerContext ctx) {}
    }
}
