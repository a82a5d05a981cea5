/*
 * Wraps an ES descriptor as the whole body of an esds full box.
 */
package com.belnovik.streaming.codec.mp4.file;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.bmff.BmffUtil;
import com.belnovik.streaming.codec.mp4.bmff.FullBox;
import com.belnovik.streaming.codec.mp4.systems.ESDescriptor;

/**
 * Elementary stream descriptor box (esds) of ISO/IEC 14496-14.
 */
public class ESDBox extends FullBox {
    public static final int TYPE = BmffUtil.asInt("esds");
    public static final short VERSION = 0x0;
    public static final int FLAGS = 0x0;

    public final ESDescriptor descriptor = new ESDescriptor();

    public ESDBox() {
        super(TYPE, VERSION, FLAGS);
    }

    /**
     * Sizes the ES descriptor from the sizes set on its children, then the box.
     */
    @Override
    public void setupSize() {
        // This must run first: the box size adds the descriptor's full size, which depends on the
        // sizeOfInstance set here, and that in turn needs the children's sizes already set.
        descriptor.setupSize();
        size = FULL_EMPTY_SIZE + descriptor.fullSize();
    }

    @Override
    protected void fullBoxGet(BitBuffer buffer) {
        descriptor.get(buffer);
    }

    @Override
    protected void fullBoxPut(BitBuffer buffer) {
        descriptor.put(buffer);
    }
}
