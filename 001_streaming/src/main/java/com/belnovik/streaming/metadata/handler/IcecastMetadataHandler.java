/*
 * Serves Icecast-style metadata update requests sent to /admin/metadata. handle returns false for
 * any other path so the caller can route the request elsewhere. For this path it always writes a
 * response, closes the connection and returns true. The checks run in a fixed order: query
 * present, then the mount, mode and song parameters with mode equal to updinfo, then the mount
 * point exists, then the request is authorized, then the mount point has a live source. Only when
 * every check passes is the song URL-decoded and fired as an IcecastMetadataUpdate user event into
 * the source connection's pipeline.
 */
package com.belnovik.streaming.metadata.handler;

import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.streaming.mountpoint.HttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPointResolver;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcecastMetadataHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(IcecastMetadataHandler.class);

    private static final String META_PATH = "/admin/metadata";
    private static final String MODE = "updinfo";

    /**
     * The fixed ASCII bodies are encoded once and reused for each error response.
     */
    private static final byte[] MISSING_QUERY = "Missing query.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] MALFORMED_QUERY = "Malformed query.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] MP_NOT_FOUND = "Mount point not found.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] ACCESS_DENIED = "Access denied.\n".getBytes(CharsetUtil.US_ASCII);
    private static final byte[] MP_INACTIVE = "Mount point is not active.\n".getBytes(CharsetUtil.US_ASCII);

    private final StreamingContext context;

    public IcecastMetadataHandler(StreamingContext context) {
        this.context = context;
    }

    public boolean handle(MountPointResolver<HttpMountPoint> mpResolver, ChannelHandlerContext ctx) {

        FullHttpRequest request = HttpEndpoint.request(ctx);
        // URI.create throws an unchecked IllegalArgumentException on a malformed request URI, and
        // that exception leaves this method uncaught.
        URI uri = URI.create(request.uri());

        if (!META_PATH.equals(uri.getPath())) {
            return false;
        }

        // The raw query keeps percent escapes, so an encoded '&' or '=' inside the song cannot
        // break the splitting below. Only the song is decoded, and only later.
        String query = uri.getRawQuery();
        if (query == null) {
            LOGGER.warn("Icecast metadata update request with no query.");
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST, MISSING_QUERY);
            return true;
        }

        String mount = null;
        String mode = null;
        String song = null;

        String[] params = query.split("&");
        for (String p : params) {
            // Pairs that do not split into exactly two parts are skipped. "song=a=b" gives three
            // parts, and "song=" gives one because trailing empty strings are dropped. When a key
            // repeats, the last value wins.
            String[] keyVal = p.split("=");
            if (keyVal.length == 2) {
                if ("mount".equals(keyVal[0])) {
                    mount = keyVal[1];
                } else if ("mode".equals(keyVal[0])) {
                    mode = keyVal[1];
                } else if ("song".equals(keyVal[0])) {
                    song = keyVal[1];
                }
            }
        }

        // All three parameters are required and mode must be exactly "updinfo". Anything else gets
        // a 400 before any mount point lookup.
        if (mount == null || mode == null || !MODE.equals(mode) || song == null) {
            LOGGER.warn("Icecast metadata update request with malformed query: [{}]", query);
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST, MALFORMED_QUERY);
            return true;
        }

        // The mount value is passed still percent-encoded, as a URI, to the resolver.
        HttpMountPoint mountPoint = mpResolver.resolve(context, URI.create(mount));
        if (mountPoint == null) {
            LOGGER.warn("Icecast metadata update request for non existing mount point: [{}]", mount);
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND, MP_NOT_FOUND);
            return true;
        }

        // Authorization is checked only after the mount point is found, so an unknown mount
        // answers 404 even for an unauthorized request.
        if (!mountPoint.authorize(request)) {
            LOGGER.warn("Unauthorized Icecast metadata update request for mount point: [{}].", mountPoint.getUri());
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.UNAUTHORIZED, ACCESS_DENIED);
            return true;
        }

        StreamingConnection source = mountPoint.getSource();

        // A mount point without a source connection has nobody to receive the update, so the
        // request is rejected with 400.
        if (source == null) {
            LOGGER.warn("Icecast metadata update for inactive mount point: [{}].", mountPoint.getUri());
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST, MP_INACTIVE);
            return true;
        }

        try {
            // Decoding turns '+' into a space and %XX escapes into UTF-8 characters. UTF-8 is
            // always supported by the JVM, so the catch branch is not reached. An invalid escape
            // throws an unchecked IllegalArgumentException instead.
            song = URLDecoder.decode(song, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unexpected error.");
        }

        LOGGER.debug("Icecast metadata update: [{}].", song);
        // The event starts at the head of the source channel's pipeline, not at this request's
        // context, so handlers on the source connection receive it.
        source.getChannel().pipeline().fireUserEventTriggered(new MetadataUpdate.IcecastMetadataUpdate(song));
        HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK);
        return true;
    }
}
