package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Data Information Box (dinf).
 */
public class DataInformationBox extends Box {
    /** Box type identifier for a data information box. */
    public static final int TYPE = BmffUtil.asInt("dinf");
    /** Self-contained data information box size. */
    public static final int SELF_CONTAINED_SIZE = EMPTY_SIZE + DataReferenceBox.SELF_CONTAINED_SIZE;
    /** A data reference box. */
    public final DataReferenceBox reference;

    /** Constructs a new data information box. */
    public DataInformationBox() {
        // The single dref child is created eagerly and never replaced.
        super(TYPE);
        this.reference = new DataReferenceBox();
    }

    @Override
    public void setupSize() {
        // The child is sized first because this size sums it: 8 + 28 = 36 for a self-contained
        // reference.
        this.reference.setupSize();
        this.size = EMPTY_SIZE + this.reference.size;
    }

    @Override
    protected void getRest(BitBuffer buffer) {
        // The body is exactly one dref box.
        this.reference.get(buffer);
    }

    @Override
    protected void putRest(BitBuffer buffer) {
        this.reference.put(buffer);
    }
}
