/*
 * Handles Icecast-style HTTP requests against a streaming context: source uploads (PUT or the
 * native source method), listener GETs, admin metadata requests and HEAD probes. Source and
 * listener requests resolve a mount point through the shared resolver. If resolution,
 * authorization, format or capacity checks fail, they answer with a plain-text error and close.
 * Otherwise they append a per-connection event handler to the pipeline and then ask the mount
 * point to connect. That handler's accepted or rejected callback writes the HTTP response, removes
 * the HTTP response encoder so raw media bytes follow, and for listeners may insert a metadata or
 * MP4 encoder ahead of itself.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.util.handler.DiscardHandler;
import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.broadcast.BroadcastHub;
import com.belnovik.streaming.connection.HttpTargetConnection;
import com.belnovik.streaming.connection.IcecastSourceConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.format.handler.Mp4AacTargetFormatHandler;
import com.belnovik.streaming.metadata.handler.IcecastMetadataHandler;
import com.belnovik.streaming.metadata.handler.ShoutcastMetadataEncoder;
import com.belnovik.streaming.mountpoint.DefaultMountPointResolver;
import com.belnovik.streaming.mountpoint.HttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.belnovik.streaming.mountpoint.MountPointResolver;
import com.belnovik.streaming.protocol.icecast.IcecastSourceRequest;
import com.belnovik.streaming.protocol.icecast.IcecastStreamFormat;
import com.belnovik.streaming.util.http.HttpStreamingUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Icecast request handler.
 *
 */
public class DefaultIcecastRequestHandler extends IcecastRequestHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIcecastRequestHandler.class);

    /**
     * Read once at class load, with a default of true. Boolean.parseBoolean gives true only for
     * "true" in any letter case, so any other value, such as "yes", turns the display-name copy
     * off.
     */
    private static final boolean USE_SOURCE_DISPLAY_NAME = Boolean.parseBoolean(
        System.getProperty("com.belnovik.streaming.useSourceDisplayName", "true"));

    /**
     * Error bodies are encoded to US-ASCII once and reused for every response that needs them.
     */
    private static final byte[] MP_NOT_FOUND = "No matching mount point found.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] ACCESS_DENIED = "Access denied.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] UNSPECIFIED_MEDIA_TYPE = "Unspecified streaming media type.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] UNSUPPORTED_MEDIA_TYPE = "Unsupported streaming media type.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] SOURCE_REJECTED = "Source connection rejected.\n".getBytes(CharsetUtil.US_ASCII);

    public static final byte[] MP_INACTIVE = "Mount point not active, try again later.\n".getBytes(CharsetUtil.US_ASCII);
    /**
     * The same number goes into the icy-metaint response header and into the
     * ShoutcastMetadataEncoder, so the interval a listener is told matches where metadata is
     * actually inserted.
     */
    public static final int METADATA_INTERVAL = 16000;

    protected final StreamingContext context;
    private final IcecastMetadataHandler metaHandler;

    /**
     * Not final and replaceable through the setter. Source, target and admin requests all read
     * whichever resolver is current at request time.
     */
    private MountPointResolver<HttpMountPoint> mountPointResolver = new DefaultMountPointResolver();

    /**
     * Create a new handler.
     *
     * @param context The streaming context to which this handler is attached
     */
    public DefaultIcecastRequestHandler(StreamingContext context)
    {
        this.context = context;
        // The metadata handler gets the resolver passed in on each admin call rather than at
        // construction, so a resolver set later also applies to admin requests.
        this.metaHandler = new IcecastMetadataHandler(context);
    }

    public MountPointResolver<HttpMountPoint> getMountPointResolver()
    {
        return mountPointResolver;
    }

    /**
     * Set the resolver used to find a mount point based on URI. By default a
     * {@link DefaultMountPointResolver} is used. The resolver is used for source,
     * target and metadata requests.
     *
     * @param mountPointResolver The resolver
     */
    public void setMountPointResolver(MountPointResolver<HttpMountPoint> mountPointResolver)
    {
        this.mountPointResolver = mountPointResolver;
    }

    @Override
    protected void handlePut(ChannelHandlerContext ctx)
    {
        FullHttpRequest request = HttpEndpoint.request(ctx);

        if (HttpHeaderUtil.is100ContinueExpected(request)) {
            /* Drop the 100-continue expectation regardless of case, keeping any
            * other Expect values, and answer it with the continue handler.
            * */
            request.headers().getAllAndRemove(HttpHeaderNames.EXPECT).stream()
                .filter(value -> !HttpHeaderValues.CONTINUE.equalsIgnoreCase(value))
                .forEach(value -> request.headers().add(HttpHeaderNames.EXPECT, value));
            ctx.pipeline().addLast(CONTINUE_HANDLER);
        }
        // The method is rewritten in place on the same request object that handleSource wraps. As
        // a result, a PUT upload goes down exactly the same path as a native source request.
        request.setMethod(IcecastSourceRequest.METHOD);

        handleSource(ctx);
    }

    @Override
    protected void handleSource(ChannelHandlerContext ctx)
    {
        Channel channel = ctx.channel();

        // Connections are built only on socket channels. Any other channel type throws an
        // unchecked exception instead of getting an HTTP error response.
        if (!(channel instanceof SocketChannel)) {
            throw new RuntimeException("Unexpected channel type: " + channel);
        }

        IcecastSourceConnection sourceConnection = new IcecastSourceConnection(
            (SocketChannel) channel, context, new IcecastSourceRequest(HttpEndpoint.request(ctx)));

        routeIcecastSource(ctx, sourceConnection);
    }

    @Override
    protected void handleAdmin(ChannelHandlerContext ctx)
    {
        // The metadata handler returns false when it does not take the request, and only then is a
        // 404 sent.
        if (!metaHandler.handle(mountPointResolver, ctx)) {
            HttpUtil.flushResponseAndClose(ctx, HttpEndpoint.request(ctx), HttpResponseStatus.NOT_FOUND);
        }
    }

    @Override
    protected void handleTarget(ChannelHandlerContext ctx)
    {
        Channel channel = ctx.channel();

        if (!(channel instanceof SocketChannel)) {
            throw new RuntimeException("Unexpected channel type: " + channel);
        }

        // Added before routing, so the TargetHandler appended later by handleHttpTarget sits after
        // it in the pipeline.
        ctx.pipeline().addLast(DiscardHandler.SINGLETON);

        HttpTargetConnection targetConnection = new HttpTargetConnection(
            (SocketChannel) channel, context, HttpEndpoint.request(ctx));

        // The BURST attribute is set on the channel before routing, so it is already present when
        // the mount point receives the connection.
        targetConnection.getChannel().attr(BroadcastHub.BURST).set(true);

        routeHttpTarget(ctx, targetConnection);
    }

    @Override
    protected void handleHead(ChannelHandlerContext ctx)
    {
        FullHttpRequest request = HttpEndpoint.request(ctx);

        // Only the exact root path gets 200. Every other URI, including "/stream", gets 404, so
        // HEAD works as a bare liveness probe.
        if ("/".equals(request.uri())) {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK);
        } else {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
        }
    }

    protected void routeIcecastSource(ChannelHandlerContext ctx, IcecastSourceConnection conn)
    {
        FullHttpRequest request = conn.getSourceRequest().getHttpRequest();
        String mountPath = request.uri();

        LOGGER.info("An Icecast source is requesting connection to [{}].", mountPath);

        // Resolution uses the connection's URI, while the log lines show the raw request URI; the
        // two may not read the same.
        HttpMountPoint mp = mountPointResolver.resolve(context, conn.getUri());

        if (mp == null) {
            LOGGER.info("Rejecting Icecast source. Could not resolve a mount point for [{}].", mountPath);
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND, MP_NOT_FOUND);
            return;
        }

        handleIcecastSource(ctx, mp, conn);
    }

    protected void routeHttpTarget(ChannelHandlerContext ctx, HttpTargetConnection conn)
    {
        FullHttpRequest request = conn.request();
        String mountPath = request.uri();

        LOGGER.info("An HTTP target is requesting connection to [{}].", mountPath);

        HttpMountPoint mp = mountPointResolver.resolve(context, conn.getUri());

        if (mp == null) {
            LOGGER.info("Rejecting HTTP target. Could not resolve a mount point for [{}].", mountPath);
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND, MP_NOT_FOUND);
            return;
        }

        handleHttpTarget(ctx, mp, conn);
    }

    /**
     * Checks run in a fixed order: authorization, then unspecified format, then unsupported
     * format. For example, an unauthorized source that also sends an unspecified format gets 401,
     * not 400.
     */
    protected void handleIcecastSource(ChannelHandlerContext ctx, HttpMountPoint mp, IcecastSourceConnection conn)
    {
        FullHttpRequest request = conn.getSourceRequest().getHttpRequest();

        if (!mp.authorize(request)) {
            LOGGER.info("Rejecting Icecast source. Authorization failed.");
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.UNAUTHORIZED, ACCESS_DENIED);
            return;
        }

        /* Check for an unspecified or unsupported stream format.
         * */
        if (IcecastStreamFormat.UNSPECIFIED.equals(conn.getSourceRequest().getStreamFormat())) {
            LOGGER.info("Rejecting Icecast source. Unspecified streaming media type.");
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST, UNSPECIFIED_MEDIA_TYPE);
            return;
        }

        if (IcecastStreamFormat.UNSUPPORTED.equals(conn.getSourceRequest().getStreamFormat())) {
            LOGGER.info("Rejecting Icecast source. Unsupported streaming media type.");
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST, UNSUPPORTED_MEDIA_TYPE);
            return;
        }

        StreamingMediaType mediaType = conn.getMediaType();

        // Asserts run only with -ea. Once both format rejections above have passed, the media type
        // is expected to be set, and the assert message reports the raw content type.
        assert (mediaType != null) : conn.getSourceRequest().getContentType();
        LOGGER.info("Icecast source media type: [{}]", mediaType);

        try {
            // The handler goes into the pipeline before connectSource, so it is already in place
            // if connecting leads to an accepted or rejected event. On a StreamingException it
            // stays in the pipeline while the client gets a 500 and the channel closes.
            ctx.pipeline().addLast(new SourceHandler(conn, mp));
            mp.connectSource(conn);
        } catch (StreamingException ex) {
            LOGGER.error("Source connection failed.", ex);
            HttpUtil.flushInternalErrorAndClose(ctx, request);
        }
    }

    protected void handleHttpTarget(ChannelHandlerContext ctx, HttpMountPoint mp, HttpTargetConnection conn)
    {
        /* Keep the channel open for writing after the target closes its input.
        * */
        conn.getChannel().config().setAllowHalfClosure(true);

        FullHttpRequest request = conn.request();

        // A mount point that cannot take targets answers 503 with the "try again later" body, the
        // same response used when a TargetHandler is rejected.
        if (!mp.canAcceptTarget()) {
            LOGGER.info("Rejecting HTTP target. The requested mount point cannot accept targets.");
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.SERVICE_UNAVAILABLE, MP_INACTIVE);
            return;
        }

        try {
            ctx.pipeline().addLast(new TargetHandler(conn, mp));
            mp.connectTarget(conn);
        } catch (StreamingException ex) {
            LOGGER.error("Target connection failed.", ex);
            // Unlike the source path, a failed target connect closes the channel without sending
            // any HTTP response.
            ctx.close();
        }
    }

    private final class SourceHandler extends StreamingConnection.EventHandler<IcecastSourceConnection>
    {
        private SourceHandler(IcecastSourceConnection connection, MountPoint mountPoint)
        {
            super(connection, mountPoint);
        }

        @Override
        protected void rejected(ChannelHandlerContext ctx)
        {
            LOGGER.info("Icecast source rejected by [{}].", mountPoint.getUri());
            // A rejected source gets 406 with a plain-text body, and the channel is closed.
            HttpUtil.flushResponseAndClose(ctx, connection.getSourceRequest().getHttpRequest(),
                HttpResponseStatus.NOT_ACCEPTABLE, SOURCE_REJECTED);
        }

        @Override
        protected void accepted(ChannelHandlerContext ctx)
        {
            LOGGER.info("Icecast source accepted by [{}].", mountPoint.getUri());

            FullHttpRequest request = connection.getSourceRequest().getHttpRequest();
            // The OK response is written while HttpResponseEncoder is still in the pipeline. Once
            // the encoder is removed below, later outbound messages reach the socket as raw bytes.
            ChannelFuture future = ctx.writeAndFlush(HttpUtil.createFullResponse(request, HttpResponseStatus.OK));
            future.addListener(HttpStreamingUtil.SOURCE_CONFIRM);

            if (USE_SOURCE_DISPLAY_NAME) {
                // Copies the name from the source request onto the mount point. Listeners then see
                // it in their icy-name header, because TargetHandler reads getDisplayName.
                mountPoint.setDisplayName(connection.getSourceRequest().getName());
            }

            ctx.pipeline().remove(HttpResponseEncoder.class);
        }

        @Override
        protected void released(ChannelHandlerContext ctx)
        {
        }
    }

    private final class TargetHandler extends StreamingConnection.EventHandler<HttpTargetConnection>
    {
        /**
         * Holds stream bytes written toward this listener before accepted or rejected removes the
         * handler. It stays null until the first such write.
         */
        private ByteBuf buffer = null;

        protected TargetHandler(HttpTargetConnection connection, MountPoint mountPoint)
        {
            super(connection, mountPoint);
        }

        /* Hold back outgoing data until the response has been sent and this handler is removed.
        * */
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
        {
            if (ctx.isRemoved()) {
                ctx.write(msg, promise);
                return;
            }

            if (buffer == null) {
                buffer = ctx.alloc().buffer();
            }

            // Every outbound message reaching this handler must be a ByteBuf. Its bytes are
            // copied, the original is released, and the promise is completed at once, even though
            // nothing has reached the socket yet.
            ByteBuf in = (ByteBuf) msg;
            buffer.writeBytes(in);
            in.release();
            promise.setSuccess();
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception
        {
            // Runs when accepted or rejected removes this handler. Writing through this ctx sends
            // the held bytes to the handlers before it, so after acceptance they go through any
            // encoder just inserted, and after the already-written OK response.
            if (buffer != null) {
                ctx.writeAndFlush(buffer);
            }
        }

        @Override
        protected void rejected(ChannelHandlerContext ctx)
        {
            LOGGER.warn("HTTP target rejected by [{}].", mountPoint.getUri());

            HttpUtil.flushResponseAndClose(ctx, connection.request(), HttpResponseStatus.SERVICE_UNAVAILABLE, MP_INACTIVE);
            ctx.pipeline().remove(this);
        }

        @Override
        protected void accepted(ChannelHandlerContext ctx)
        {
            LOGGER.info("HTTP target accepted by [{}].", mountPoint.getUri());

            FullHttpResponse response = HttpUtil.createFullResponse(connection.request(), HttpResponseStatus.OK);

            /* Set the response content type based on the streaming media type of the mount point.
            * */
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, mountPoint.getMediaType().mediaType);
            // The icy-name header carries the mount point's display name, which a source may have
            // set when it was accepted.
            response.headers().set("icy-name", mountPoint.getDisplayName());

            // Both flags can be true. For example, an AAC mount point whose client asks for both
            // Shoutcast metadata and MP4 gets only the metadata branch below: icy-metaint is set
            // and the content type stays the mount point's.
            boolean shoutcastMetaRequested = HttpStreamingUtil.mediaTypeSupportsMetadata(mountPoint.getMediaType()) &&
                HttpStreamingUtil.supportsShoutcastMeta(connection.request());

            boolean mp4AacRequested = StreamingMediaType.AAC.equals(mountPoint.getMediaType()) &&
                HttpStreamingUtil.isMp4Request(connection.request());

            if (shoutcastMetaRequested) {
                LOGGER.debug("HTTP target supports MP3/AAC metadata.");
                response.headers().set("icy-metaint", Integer.toString(METADATA_INTERVAL));
            } else if (mp4AacRequested) {
                LOGGER.debug("HTTP target requested MP4 AAC.");
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, "audio/mp4");
            }

            // Written while HttpResponseEncoder is still present, so this response is encoded as
            // HTTP before the pipeline switches to raw bytes.
            ChannelFuture f = ctx.writeAndFlush(response);
            f.addListener(HttpStreamingUtil.TARGET_CONFIRM);

            ctx.pipeline().remove(HttpResponseEncoder.class);

            if (shoutcastMetaRequested) {
                // Adding the encoder before this handler's name places it between this handler and
                // the head. Writes issued from this ctx, including the buffered bytes flushed on
                // removal, therefore pass through it. A null name lets Netty generate one.
                ctx.pipeline().addBefore(ctx.name(), null, new ShoutcastMetadataEncoder(METADATA_INTERVAL));
            } else if (mp4AacRequested) {
                ctx.pipeline().addBefore(ctx.name(), null, new Mp4AacTargetFormatHandler());
            }

            // Removing the handler triggers handlerRemoved, which flushes any buffered stream
            // bytes through the encoder added above.
            ctx.pipeline().remove(this);
        }

        @Override
        protected void released(ChannelHandlerContext ctx)
        {
        }
    }
}
