/*
 * Shared framing for systems descriptors. get checks the tag and reads the size before handing the
 * payload to the subclass, and put writes both from the fields. fullSize reports the encoded
 * length for parents that sum their children.
 */
package com.belnovik.streaming.codec.mp4.systems;

import com.belnovik.codec.BitBuffer;

/**
 * Descriptor of ISO/IEC 14496-1: an 8-bit tag, the expandable size of the payload, then the
 * payload. The size is not computed when writing, so it has to be set before.
 */
public abstract class BaseDescriptor {
    /**
     * Descriptor tags.
     */
    public enum Tag {
        OBJECT_DESC(0x01),
        INITIAL_OBJECT_DESC(0x02),
        ES_DESC(0x03),
        DECODER_CONFIG_DESC(0x04),
        DEC_SPECIFIC_INFO(0x05),
        SL_CONFIG_DESC(0x06),
        MP4_INITIAL_OBJECT_DESC(0x10),
        MP4_OBJECT_DESC(0x11);

        public final int value;

        Tag(final int value) {
            this.value = value;
        }
    }

    public final int tag;

    /**
     * Number of payload bytes after the tag and size.
     */
    public final ExpandableSize size = new ExpandableSize();

    protected BaseDescriptor(final int tag) {
        this.tag = tag;
    }

    public void get(final BitBuffer buf) {
        final int readTag = buf.read(8);
        // A mismatch throws before the size is read, leaving the buffer just past the tag byte.
        if (readTag != this.tag) {
            throw new RuntimeException("Unexpected descriptor tag: " + readTag);
        }
        // Read before the payload so that subclasses can compare their progress against
        // sizeOfInstance.
        this.size.get(buf);
        descriptorGet(buf);
    }

    public void put(final BitBuffer buf) {
        buf.write(this.tag, 8);
        this.size.put(buf);
        descriptorPut(buf);
    }

    /**
     * Returns the whole encoded length: tag, size bytes and payload. A size of 0 still takes one
     * byte.
     */
    public long fullSize() {
        // Example: a payload of 0 still counts one size byte, giving 1 + 1 + 0 = 2.
        return 1 + Math.max(1, ExpandableSize.bytesRequired(this.size.sizeOfInstance)) + this.size.sizeOfInstance;
    }

    protected abstract void descriptorGet(BitBuffer buf);

    protected abstract void descriptorPut(BitBuffer buf);
}
