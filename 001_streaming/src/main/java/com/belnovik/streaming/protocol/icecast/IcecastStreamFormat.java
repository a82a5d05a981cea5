/*
 * Maps the stream formats used by Icecast onto StreamingMediaType values and adds two markers, one
 * for a missing content type and one for an unknown content type. forContentType resolves a
 * Content-Type string to one of these constants.
 */
package com.belnovik.streaming.protocol.icecast;

import com.belnovik.streaming.StreamingMediaType;

public enum IcecastStreamFormat {
    MP3(StreamingMediaType.MP3),
    OGG(StreamingMediaType.OGG_VORBIS),
    AAC(StreamingMediaType.AAC),
    UNSPECIFIED(null),
    UNSUPPORTED(null);

    private final StreamingMediaType mediaType;

    IcecastStreamFormat(StreamingMediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Throws NullPointerException for UNSPECIFIED and UNSUPPORTED, whose media type is null.
     */
    public String getContentType() {
        return mediaType.mediaType;
    }

    public StreamingMediaType getMediaType() {
        return mediaType;
    }

    public static IcecastStreamFormat forContentType(String contentType) {
        if (contentType == null) {
            return UNSPECIFIED;
        }

        StreamingMediaType mediaType = StreamingMediaType.forMediaType(contentType);

        if (mediaType == null) {
            return UNSUPPORTED;
        }

        // A media type that StreamingMediaType recognises but that no constant here maps falls
        // through to UNSUPPORTED, and the two null-typed markers never match.
        for (IcecastStreamFormat format : IcecastStreamFormat.values()) {
            if (mediaType.equals(format.getMediaType())) {
                return format;
            }
        }

        return UNSUPPORTED;
    }
}
