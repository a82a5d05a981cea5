/*
 * Answers three questions used when serving a stream: whether the client asked for Shoutcast
 * metadata, whether the request path ends in .mp4, and whether a media type can carry metadata. It
 * also supplies two shared, stateless write listeners that can be attached to confirmation writes
 * on any channel. When such a write fails, the listener logs the cause and closes the channel.
 */
package com.belnovik.streaming.util.http;

import com.belnovik.streaming.StreamingMediaType;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.HttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for normal operations in {@code belnovik-streaming}.
 *
 */
public class HttpStreamingUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpStreamingUtil.class);

    public static final ChannelFutureListener SOURCE_CONFIRM = new SourceConfirmListener();
    public static final ChannelFutureListener TARGET_CONFIRM = new TargetConfirmListener();

    private HttpStreamingUtil() {
        // Static only
    }

    /**
     * True only when the Icy-MetaData header is present with exactly the value "1". The contains
     * check comes first, so equals is never called on a missing header.
     */
    public static boolean supportsShoutcastMeta(final HttpRequest request) {
        return request.headers().contains("Icy-MetaData")
                && request.headers().get("Icy-MetaData").equals("1");
    }

    public static boolean isMp4Request(final HttpRequest request) {
        // Matches only the end of the raw URI, so "/a.mp4" is true but "/a.mp4?x=1" is false.
        return request.uri().endsWith(".mp4");
    }

    public static boolean mediaTypeSupportsMetadata(final StreamingMediaType mediaType) {
        return StreamingMediaType.AAC.equals(mediaType) || StreamingMediaType.MP3.equals(mediaType);
    }

    private static final class SourceConfirmListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) {

            // Netty calls listeners only on completed futures; this assert is checked only when
            // assertions are enabled.
            assert future.isDone();

            if (future.isSuccess()) {
                LOGGER.debug("Source confirmation sent.");

            } else {
                LOGGER.error("Could not send source confirmation.", future.cause());
                future.channel().close();
            }
        }
    }

    private static final class TargetConfirmListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) {

            assert future.isDone();

            if (future.isSuccess()) {
                LOGGER.debug("Target confirmation sent.");

            } else {
                LOGGER.error("Could not send target confirmation.", future.cause());
                future.channel().close();
            }
        }
    }

}
