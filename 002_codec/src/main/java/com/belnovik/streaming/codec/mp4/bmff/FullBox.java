package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * ISO base media file format full box base class.
 * <p>
 * This is an abstract class. It must be derived and the abstract methods
 * implemented and the size field set correctly.
 *
 */
public abstract class FullBox extends Box {
    /** Minimum size of an empty, header only box. */
    public static final int FULL_EMPTY_SIZE = EMPTY_SIZE + 4;
    /** Indication of variable flags. */
    protected static final int VARIABLE_FLAGS = -1;

    /** A full box's version. */
    public short version;
    /** A full box's flags. */
    public int flags;
    /** Fixed box version, the highest version accepted. */
    protected final short fixedVersion;
    /** Fixed box flags, for built-ins, VARIABLE_FLAGS for custom boxes. */
    protected final int fixedFlags;

    /**
     * False only for the no-arg constructor, so make() boxes accept any version and flags.
     */
    private final boolean validate;

    /** Reserved for extensions. */
    protected FullBox() {
        this.validate = false;
        this.fixedVersion = 0;
        this.fixedFlags = 0;
    }

    protected FullBox(int fixedType, short fixedVersion) {
        this(VARIABLE_SIZE, fixedType, fixedVersion, VARIABLE_FLAGS);
    }

    protected FullBox(long fixedSize, int fixedType, short fixedVersion) {
        this(fixedSize, fixedType, fixedVersion, VARIABLE_FLAGS);
    }

    protected FullBox(int fixedType, short fixedVersion, int fixedFlags) {
        this(VARIABLE_SIZE, fixedType, fixedVersion, fixedFlags);
    }

    /**
     * fixedVersion is the highest accepted version and also the initial version.
     */
    protected FullBox(long fixedSize, int fixedType, short fixedVersion, int fixedFlags) {
        super(fixedSize, fixedType);
        this.validate = true;
        this.fixedVersion = fixedVersion;
        this.fixedFlags = fixedFlags;
        // Box's constructor set 8 for variable size, so this resets it to include the 4 version
        // and flag bytes.
        if (fixedSize != VARIABLE_SIZE) {
            this.size = fixedSize;
        } else {
            this.size = FULL_EMPTY_SIZE;
        }
        this.version = fixedVersion;
        // With VARIABLE_FLAGS, flags start at 0.
        if (fixedFlags != VARIABLE_FLAGS) {
            this.flags = fixedFlags;
        }
    }

    @Override
    protected final void getRest(BitBuffer buffer) {
        // Cast through byte, so versions 0x80..0xFF become negative and validate rejects them.
        this.version = (short) (byte) buffer.read(8);
        // Both header fields are checked before the subclass body is read.
        this.flags = buffer.read(24);
        if (this.validate) {
            validate();
        }
        fullBoxGet(buffer);
    }

    /**
     * Method invoked after the box size, type, version and flags have been read.
     * Implemented by sub classes to read the rest of their data.
     * @param buffer buffered bit readable
     */
    protected abstract void fullBoxGet(BitBuffer buffer);

    @Override
    protected final void putRest(BitBuffer buffer) {
        // Checked before any version or flag byte is written.
        if (this.validate) {
            validate();
        }
        buffer.write(this.version, 8);
        buffer.write(this.flags, 24);
        fullBoxPut(buffer);
    }

    /**
     * Method invoked after the box size, type, version and flags have been written.
     * Implemented by sub classes to write the rest of their data.
     * @param buffer buffered bit writable
     */
    protected abstract void fullBoxPut(BitBuffer buffer);

    /**
     * Returns whether a specific flag is set.
     * The index correspond to the bit to be tested.
     * @param index   bit index, 0-23
     * @return {@code true} if the bit set, {@code false} otherwise
     * @throws IllegalArgumentException if the index is out of range
     */
    protected boolean isFlagOn(int index) throws IllegalArgumentException {
        // Indices 0..23 cover the 24-bit flags field.
        if (index < 0 || index > 23) {
            throw new IllegalArgumentException("Invalid bit index: " + index);
        }
        return ((this.flags >> index) & 1) == 1;
    }

    /**
     * Sets or clears a specific flag bit.
     * 
     * @param index   bit index, 0-23
     * @param on      true to set the bit, false to clear it
     * @exception IllegalArgumentException if the index is out of range,
     * @exception IllegalStateException if the box only supports fixed flags,
     */
    protected void setFlag(int index, boolean on) throws IllegalStateException, IllegalArgumentException {
        // Fixed-flag boxes refuse changes, since validate would reject any other flags.
        if (this.validate && this.fixedFlags != VARIABLE_FLAGS) {
            throw new IllegalStateException("Fixed flags box");
        }
        if (index < 0 || index > 23) {
            throw new IllegalArgumentException("Invalid bit index: " + index);
        }
        if (!on) {
            this.flags &= ~(1 << index);
        } else {
            this.flags |= 1 << index;
        }
    }

    /**
     * Returns an instance of a FullBox base class without the setupSize method implemented.
     * @return instance of FullBox base class
     */
    public static FullBox make() {
        // Unvalidated full box with an empty body that accepts any version and flags.
        return new FullBox() {
            @Override
            public void setupSize() {
            }
            @Override
            protected void fullBoxGet(BitBuffer buffer) {
            }
            @Override
            protected void fullBoxPut(BitBuffer buffer) {
            }    
        };
    }

    /**
     * Version must be in 0..fixedVersion, flags must fit in 24 bits, and flags must equal
     * fixedFlags when fixed.
     */
    private void validate() {
        if (this.version < 0) {
            throw new RuntimeException("Negative box version: " + this.version);
        }
        if ((this.flags >>> 24) != 0) {
            throw new RuntimeException("Out of range flags: " + this.flags);
        }
        if (this.version > this.fixedVersion) {
            throw new RuntimeException("Unexpected box version: " + this.version);
        }
        if (this.fixedFlags != VARIABLE_FLAGS && this.flags != this.fixedFlags) {
            throw new RuntimeException("Unexpected box flags: " + this.flags);
        }
    }
}
