/*
 * Resolves a MIME type string to one of three audio stream formats by matching each format's
 * primary type or its aliases.
 */
package com.belnovik.streaming;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum StreamingMediaType {

    OGG_VORBIS("application/ogg", "audio/ogg"),
    MP3("audio/mpeg", "audio/mp3", "audio/mpeg3", "audio/x-mpeg-3"),
    AAC("audio/aac", "audio/aacp", "audio/x-aac"),
    ;
    public final String mediaType;
    public final List<String> aliases;

    private StreamingMediaType(String mediaType, String... aliases) {
        this.mediaType = mediaType;
        this.aliases = Collections.unmodifiableList(Arrays.asList(aliases));
    }

    /**
     * Matching is exact and case-sensitive, so "audio/x-aac" yields AAC but "Audio/AAC" or null
     * yields null.
     */
    public static StreamingMediaType forMediaType(String mediaType) {
        for (StreamingMediaType streamType : values()) {
            if (streamType.mediaType.equals(mediaType) || streamType.aliases.contains(mediaType)) {
                return streamType;
            }
        }
        return null;
    }

}
