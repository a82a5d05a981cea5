/*
 * Converts any metadata update into an artist and title pair. The public metadataFor picks a
 * private overload by the update's runtime type. Vorbis updates read the first ARTIST and TITLE
 * comments. Shoutcast and Icecast strings are split once on a spaced hyphen. A null or
 * unrecognised update gets a shared pair of empty strings.
 */
package com.belnovik.streaming.metadata;

import com.belnovik.streaming.codec.vorbis.VorbisCommentHeader;

import java.util.regex.Pattern;

public class MetadataUtil {

    /**
     * Whitespace is required on both sides of the hyphen, so "Jay-Z" stays whole while "Jay-Z -
     * Song" splits.
     */
    private static final Pattern METADATA_PATTERN = Pattern.compile("\\s-\\s");

    /**
     * Both fields are final, so one empty instance can be handed out for every unknown or null
     * input.
     */
    private static final StreamMetadata DEFAULT_METADATA = new StreamMetadata("", "");

    private MetadataUtil() {
    }

    /**
     * A null update fails every instanceof test and falls through to the empty default.
     */
    public static StreamMetadata metadataFor(MetadataUpdate metaUpdate) {
        if (metaUpdate instanceof MetadataUpdate.VorbisMetadataUpdate) {
            return metadataFor(((MetadataUpdate.VorbisMetadataUpdate) metaUpdate).getMetadata());
        } else if (metaUpdate instanceof MetadataUpdate.ShoutcastMetadataUpdate) {
            return metadataFor(((MetadataUpdate.ShoutcastMetadataUpdate) metaUpdate).getMetadata());
        } else if (metaUpdate instanceof MetadataUpdate.IcecastMetadataUpdate) {
            return metadataFor(((MetadataUpdate.IcecastMetadataUpdate) metaUpdate).getMetadata());
        }
        return DEFAULT_METADATA;
    }

    private static StreamMetadata metadataFor(VorbisCommentHeader comment) {
        String artist = comment.getFirstComment("ARTIST");
        // A missing comment becomes an empty string, so callers never see null fields.
        artist = artist == null ? "" : artist.trim();

        String title = comment.getFirstComment("TITLE");
        title = title == null ? "" : title.trim();

        return new StreamMetadata(artist, title);
    }

    private static StreamMetadata metadataFor(String metaUpdate) {
        if (metaUpdate == null) {
            return DEFAULT_METADATA;
        }
        String artist = "";
        String title;

        // A limit of 2 splits only at the first separator. "A - B - C" gives artist "A" and title
        // "B - C". A string with no separator gives one element, so the whole text becomes the
        // title and the artist stays empty.
        String[] split = METADATA_PATTERN.split(metaUpdate, 2);
        if (split.length > 1) {
            artist = split[0];
            title = split[1];
        } else {
            title = split[0];
        }
        return new StreamMetadata(artist.trim(), title.trim());
    }

    public static class StreamMetadata {

        public final String artist;
        public final String title;

        private StreamMetadata(String artist, String title) {
            this.artist = artist;
            this.title = title;
        }
    }
}
