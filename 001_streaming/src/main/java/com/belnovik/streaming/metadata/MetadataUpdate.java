/*
 * Event types that carry a metadata payload of type M: Shoutcast and Icecast updates carry a raw
 * string, Vorbis updates carry a parsed comment header. GenericMetadataUpdate holds the payload
 * and gives every subtype value equality, so two updates compare equal when they share the same
 * concrete class and have equal payloads, with two null payloads counting as equal.
 */
package com.belnovik.streaming.metadata;

import com.belnovik.streaming.codec.vorbis.VorbisCommentHeader;

import java.util.Objects;

/**
 * Metadata {@link io.netty.channel.ChannelInboundHandler user event}.
 */
public interface MetadataUpdate<M> {

    M getMetadata();

    abstract class GenericMetadataUpdate<M> implements MetadataUpdate<M> {
        private final M meta;

        protected GenericMetadataUpdate(M meta) {
            this.meta = meta;
        }

        @Override
        public M getMetadata() {
            return meta;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing runtime classes, not instanceof, keeps a Shoutcast and an Icecast update
            // with the same string unequal, so the update's source stays part of its identity.
            if (o == null || getClass() != o.getClass()) return false;
            GenericMetadataUpdate<?> that = (GenericMetadataUpdate<?>) o;
            return Objects.equals(this.meta, that.meta);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(meta);
        }
    }

    class ShoutcastMetadataUpdate extends GenericMetadataUpdate<String> {
        public ShoutcastMetadataUpdate(String meta) {
            super(meta);
        }
    }
    class IcecastMetadataUpdate extends GenericMetadataUpdate<String> {
        public IcecastMetadataUpdate(String meta) {
            super(meta);
        }
    }
    class VorbisMetadataUpdate extends GenericMetadataUpdate<VorbisCommentHeader> {
        public VorbisMetadataUpdate(VorbisCommentHeader meta) {
            super(meta);
        }
    }

}
