/*
 * Wraps an MP4 initial object descriptor as the body of an iods full box and sizes both.
 */
package com.belnovik.streaming.codec.mp4.file;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.bmff.Box;
import com.belnovik.streaming.codec.mp4.bmff.FullBox;
import com.belnovik.streaming.codec.mp4.systems.BaseDescriptor.Tag;
import com.belnovik.streaming.codec.mp4.systems.InitialObjectDescriptor;

/**
 * Object descriptor box (iods) of ISO/IEC 14496-14 holding an MP4 initial object descriptor.
 */
public class ObjectDescriptorBox extends FullBox {
    public static final short VERSION = 0x0;
    public static final int FLAGS = 0x0;

    /**
     * Built with the MP4 tag, so get throws unless the stream carries that tag rather than the
     * plain initial object descriptor tag.
     */
    public final InitialObjectDescriptor iod = new InitialObjectDescriptor(Tag.MP4_INITIAL_OBJECT_DESC) {
    };

    public ObjectDescriptorBox() {
        super(Box.Type.IODS.value, VERSION, FLAGS);
    }

    /**
     * Sizes the descriptor too: 2 bytes of id and flags, then the URL or five profile levels.
     */
    @Override
    public void setupSize() {
        // Example: without a URL the payload is 2 + 5 = 7 bytes and iod.fullSize() is 1 + 1 + 7 =
        // 9; with a 10-byte URL the payload is 2 + 1 + 10 = 13.
        iod.size.sizeOfInstance = 2 + (iod.url ? 1 + iod.urlLength : 5);
        size = FULL_EMPTY_SIZE + iod.fullSize();
    }

    @Override
    protected void fullBoxGet(BitBuffer buffer) {
        iod.get(buffer);
    }

    @Override
    protected void fullBoxPut(BitBuffer buffer) {
        iod.put(buffer);
    }
}
