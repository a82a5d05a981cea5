package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;
import com.belnovik.codec.ByteSizedBitPackable;

/**
 * ISO base media file format box base class.
 * <p>
 * This is an abstract class. It must be derived and the abstract methods
 * implemented and the size field set correctly.
 */
public abstract class Box extends ByteSizedBitPackable {
    /** Minimum size of an empty, header only box. */
    public static final int EMPTY_SIZE = 8;
    /** Extension box minimum size, when there is no contents. */
    public static final int EMPTY_EXTENSION_SIZE = EMPTY_SIZE + 16;
    
    /** Indication of a variable size or length. */
    protected static final int VARIABLE_SIZE = -1;

    /** Size of the box, including any children. */
    public long size;

    /** 32 bit unsigned integer that declares the box's type.*/
    public int type;
    
    /** Box's user type UUID. */
    public byte[] userType = new byte[16];
    /** Fixed box size, for built-ins, VARIABLE_SIZE for custom boxes. */
    protected final long fixedSize;
    /** Fixed box type, for built-ins, EXTENSION for custom boxes. */
    protected final int fixedType;

    /**
     * False only for the no-arg constructor used by make(), so any size and type are accepted.
     */
    private final boolean validate;

    /** Box types.*/
    public enum Type {

        UNKNOWN(0),

        EXTENSION(BmffUtil.asInt("uuid")),

        MOVIE(BmffUtil.asInt("moov")),
        MOVIE_HEADER(BmffUtil.asInt("mvhd")),
        MOVIE_EXTENDS(BmffUtil.asInt("mvex")),
        IODS(BmffUtil.asInt("iods")),

        TRACK(BmffUtil.asInt("trak")),
        TRACK_FRAGMENT(BmffUtil.asInt("traf")),
        TRACK_FRAGMENT_HEADER(BmffUtil.asInt("tfhd")),
        TRACK_RUN(BmffUtil.asInt("trun")),
        MEDIA_HEADER(BmffUtil.asInt("mdhd")),

        MEDIA_DATA(BmffUtil.asInt("mdat"));

        /** Raw integer value. */
        public final int value;

        private Type(int value) {
            this.value = value;
        }

        /**
         * Linear search. Unlisted codes give UNKNOWN, never null.
         */
        public static Type valueOf(int intValue) {
            for (Type tag : values()) {
                if (tag.value == intValue) {
                    return tag;
                }
            }
            return UNKNOWN;
        }
    }

    /** Reserved for extensions. */
    protected Box() {
        // Size, fixed size and fixed type all stay 0 for unvalidated boxes.
        this.validate = false;
        this.fixedSize = 0;
        this.fixedType = 0;
    }

    protected Box(int fixedType) {
        this(VARIABLE_SIZE, fixedType);
    }

    protected Box(long fixedSize, int fixedType) {
        // A fixed size must cover at least the header: 8 bytes, or 24 when a 16-byte uuid user
        // type follows.
        if (fixedSize != VARIABLE_SIZE) {
            if (fixedType != Type.EXTENSION.value && fixedSize < EMPTY_SIZE) {
                throw new IllegalArgumentException("Invalid fixed size: " + fixedSize);
            }
            if (fixedType == Type.EXTENSION.value && fixedSize < EMPTY_EXTENSION_SIZE) {
                throw new IllegalArgumentException("Invalid extension size: " + fixedSize);
            }
        }
        this.validate = true;
        this.fixedSize = fixedSize;
        this.fixedType = fixedType;
        // Starts at the header-only size so an unpopulated box is consistent before setupSize
        // runs.
        if (fixedSize != VARIABLE_SIZE) {
            this.size = fixedSize;
        } else if (fixedType != Type.EXTENSION.value) {
            this.size = EMPTY_SIZE;
        } else {
            this.size = EMPTY_EXTENSION_SIZE;
        }
        this.type = fixedType;
    }

    /**
     * Returns the size of the box after packing.
     * @return size of the box, including any contents
     */
    public final long size() {
        return this.size;
    }

    @Override
    public boolean follows(BitBuffer buffer) {
        // Needs 64 bits for size and type. Returns false without consuming anything when fewer are
        // readable.
        if (buffer.readableBits() < EMPTY_SIZE * 8) {
            return false;
        }
        // The header always starts on a byte boundary.
        this.size = buffer.readAlign().read(32) & 0xffffffffL;
        this.type = buffer.read(32);
        // With validation on, a size or type mismatch throws here, so the final return can only be
        // true.
        if (this.validate) {
            validate();
        }
        // Size 1 means a 64-bit largesize field follows, which this class does not read or write.
        if (this.size == 1) {
            throw new UnsupportedOperationException("64-bit size unsupported.");
        }
        // Only uuid boxes carry the 16-byte user type, right after size and type.
        if (this.type == Type.EXTENSION.value) {
            buffer.read(this.userType);
        }
        return !this.validate || this.type == this.fixedType;
    }

    @Override
    public void signal(BitBuffer buffer) {
        if (this.validate) {
            validate();
        }
        // The size is narrowed to 32 bits, so it must stay below 2^32.
        buffer.writeAlign().write((int) this.size, 32);
        buffer.write(this.type, 32);
        if (this.size == 1) {
            throw new UnsupportedOperationException("64-bit size unsupported.");
        }
        if (this.type == Type.EXTENSION.value) {
            buffer.write(this.userType);
        }
    }

    /**
     * Returns an instance of a Box base class without the setupSize method implemented.
     * @return instance of Box base class
     */
    public static Box make() {
        // Unvalidated box with an empty body, used to read the header of a box of any type.
        return new Box() {
            @Override
            public void setupSize() {
            }
            @Override
            protected void getRest(BitBuffer buffer) {
            }
            @Override
            protected void putRest(BitBuffer buffer) {
            }
        };
    }

    /**
     * Size must be non-negative, must equal fixedSize unless variable, and type must equal
     * fixedType.
     */
    private void validate() {
        if (this.size < 0) {
            throw new RuntimeException("Negative box size: " + this.size);
        }
        if (this.fixedSize != VARIABLE_SIZE && this.size != this.fixedSize) {
            throw new RuntimeException("Unexpected box size:" + this.size);
        }
        if (this.type != this.fixedType) {
            throw new RuntimeException("Unexpected box type: " + this.type);
        }
    }
}
