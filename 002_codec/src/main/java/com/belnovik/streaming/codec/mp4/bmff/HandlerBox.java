package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Handler box (hdlr).
 */
public class HandlerBox extends FullBox {
    /** Size of the fixed fields following the full box header. */
    private static final int FIXED_SIZE = 4 + 4 + 12;
    /** Minimum size for a box without name. */
    public static final int EMPTY_NAME_SIZE = FULL_EMPTY_SIZE + FIXED_SIZE + 1;
    /** Box type code. */
    public static final int TYPE = BmffUtil.asInt("hdlr");
    /** Default box version, 0. */
    public static final byte VERSION = 0;
    /** Defaults for no flag set. */
    public static final int FLAGS = 0;
    /** Pre-defined content. */
    public int predefined;
    /** Handler type, e.g. video, audio, etc. */
    public int handlerType;
    /** Name of the track. */
    public String name;

    /** Constructs a new handler box with version 0 and FLAGS. */
    public HandlerBox() {
        // Variable size, so size comes from setupSize.
        super(TYPE, VERSION, FLAGS);
    }

    @Override
    public void setupSize() {
        // 12 header + 20 fixed + 1 terminator = 33; a name of "Sound" gives 38.
        this.size = EMPTY_NAME_SIZE;
        if (this.name != null) {
            this.size += this.name.length();
        }
    }
    @Override
    protected void fullBoxGet(BitBuffer buffer) {
        // pre_defined, handler type, then three zero words. fullBoxPut writes the same order.
        this.predefined = buffer.read(32);
        this.handlerType = buffer.read(32);
        if (buffer.read(32) != 0) { // 0 reserved bytes
            throw new RuntimeException("Unexpected reserved bits.");
        }
        if (buffer.read(32) != 0) { // 0 reserved bytes
            throw new RuntimeException("Unexpected reserved bits.");
        }
        if (buffer.read(32) != 0) { // 0 reserved bytes
            throw new RuntimeException("Unexpected reserved bits.");
        }

        this.name = BmffUtil.getString(buffer);
    }

    @Override
    protected void fullBoxPut(BitBuffer buffer) {
        buffer.write(this.predefined, 32);
        buffer.write(this.handlerType, 32);
        // 0 reserved bytes
        buffer.write(0, 32);
        buffer.write(0, 32);
        buffer.write(0, 32);

        // name must be non-null when writing, since putString calls length() on it.
        BmffUtil.putString(this.name, buffer);
    }

}
