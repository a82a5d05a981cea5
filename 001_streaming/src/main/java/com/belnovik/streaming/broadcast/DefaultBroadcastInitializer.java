/*
 * Builds the source channel's pipeline for the hub's media type. The chain is a format-specific
 * decoder chain, then an optional interceptor from an overridable hook, then a broadcast handler
 * that holds the hub's live read-only target collection. Call init only after a source is
 * connected, since it reads getMediaType and the source's channel.
 */
package com.belnovik.streaming.broadcast;

import com.belnovik.streaming.StreamingException;
import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.broadcast.handler.AacBroadcastHandler;
import com.belnovik.streaming.broadcast.handler.Mp3BroadcastHandler;
import com.belnovik.streaming.broadcast.handler.OggVorbisBroadcastHandler;
import com.belnovik.streaming.codec.mp3.Mp3FrameDecoder;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrameDecoder;
import com.belnovik.streaming.codec.ogg.OggPageDecoder;
import com.belnovik.streaming.codec.ogg.OggSyncStateHandler;
import com.belnovik.streaming.codec.vorbis.OggVorbisStreamHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * by default this initializer installs decoders, optional interceptors
 * and broadcast handlers for following media types:
 * <ul>
 * <li>{@link StreamingMediaType#OGG_VORBIS} </li>
 * <li>{@link StreamingMediaType#MP3}</li>
 * <li>{@link StreamingMediaType#AAC}</li>
 * </ul>
 */
public class DefaultBroadcastInitializer implements BroadcastInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBroadcastInitializer.class);

    @Override
    public void init(BroadcastHub hub) throws StreamingException {
        StreamingMediaType mediaType = hub.getMediaType();
        // A null type makes init fail before it touches any pipeline.
        if (mediaType == null) {
            throw new StreamingException("No media type specified.");
        }

        switch (mediaType) {
            case OGG_VORBIS: {
                initOggVorbis(hub, interceptor(mediaType));
                break;
            }
            case MP3: {
                initMp3(hub, interceptor(mediaType));
                break;
            }
            case AAC: {
                initAac(hub, interceptor(mediaType));
                break;
            }
            // Reached only if a constant is added to StreamingMediaType without a matching case
            // here.
            default:
                throw new StreamingException("Unsupported media type: " + mediaType);
        }
    }

    /**
     * returns media specific frame/page interceptor, if needed.
     *
     * @param mediaType the media type of the source
     * @return media specific frame/page interceptor
     */
    protected ChannelHandler interceptor(StreamingMediaType mediaType) {
        // Returning null installs no interceptor. An override's handler is added on each init, so
        // under Netty's rules a reused instance must be @Sharable.
        return null;
    }

    private static void initOggVorbis(BroadcastHub hub, ChannelHandler interceptor) {
        LOGGER.debug("Initializing Ogg Vorbis broadcast..");
        ChannelPipeline pipeline = hub.getSource().getChannel().pipeline();
        // Each addLast appends, so data flows page decoder, then sync-state handler, then Vorbis
        // stream handler, then the interceptor and broadcast handler.
        pipeline.addLast(new OggPageDecoder(), new OggSyncStateHandler(), new OggVorbisStreamHandler());
        if (interceptor != null) {
            pipeline.addLast(interceptor);
        }
        // Receives the live view, so targets that join later are served without re-initializing
        // the pipeline.
        pipeline.addLast(new OggVorbisBroadcastHandler(hub.getTargets()));
    }

    private static void initMp3(BroadcastHub hub, ChannelHandler interceptor) {
        LOGGER.debug("Initializing MP3 broadcast..");
        ChannelPipeline pipeline = hub.getSource().getChannel().pipeline();
        // MP3 needs only a frame decoder before the interceptor and broadcast handler.
        pipeline.addLast(new Mp3FrameDecoder());
        if (interceptor != null) {
            pipeline.addLast(interceptor);
        }
        pipeline.addLast(new Mp3BroadcastHandler(hub.getTargets()));
    }

    private static void initAac(BroadcastHub hub, ChannelHandler interceptor) {
        LOGGER.debug("Initializing AAC broadcast..");
        ChannelPipeline pipeline = hub.getSource().getChannel().pipeline();
        // AAC frames are decoded from ADTS before being broadcast.
        pipeline.addLast(new AdtsFrameDecoder());
        if (interceptor != null) {
            pipeline.addLast(interceptor);
        }
        pipeline.addLast(new AacBroadcastHandler(hub.getTargets()));
    }


}
