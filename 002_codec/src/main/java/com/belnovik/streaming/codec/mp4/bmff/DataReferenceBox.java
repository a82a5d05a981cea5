package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Data Reference Box (dref).
 */
public class DataReferenceBox extends FullBox {
    /** Box type code. */
    public static final int TYPE = BmffUtil.asInt("dref");
    /** Default box version, 0. */
    public static final byte VERSION = 0;
    /** Defaults for no flag set. */
    public static final int FLAGS = 0;
    /** Maximum number of entries. */
    public static final int MAX_ENTRY_COUNT = (1 << 16) - 1;
    /** Size of a self-contained entry. */
    public static final int SELF_CONTAINED_ENTRY_SIZE = FullBox.FULL_EMPTY_SIZE;
    /** Size of a self-contained data reference box. */
    public static final int SELF_CONTAINED_SIZE = FullBox.FULL_EMPTY_SIZE + 4 + SELF_CONTAINED_ENTRY_SIZE;
    /** Self-contained entry flag. */
    public static final int SELF_CONTAINED_FLAG = 1;
    /** Number of entries. */
    public int entryCount;
    /** A single data entry url box. */
    public final DataEntryUrlBox urlBox;

    /** Creates a new data reference box. */
    public DataReferenceBox() {
        // A url child with flag 1 is self-contained and carries no location.
        super(VARIABLE_SIZE, TYPE, VERSION, FLAGS);
        this.urlBox = new DataEntryUrlBox(SELF_CONTAINED_FLAG);
        this.entryCount = 1;
    }

    @Override
    public void setupSize() {
        // Always 28 = 12 header + 4 count + 12 self-contained url box, whatever urlBox holds.
        this.size = SELF_CONTAINED_SIZE;
    }

    /**
     * Returns whether the flags specify a self contained data information box.
     *
     * @param flags
     *            box flags
     * @return true if the flags specify a self contained data information box;
     *         false otherwise
     */
    public static boolean isSelfContained(int flags) {
        // Tests flag bit 0, the same bit as SELF_CONTAINED_FLAG.
        return (flags & SELF_CONTAINED_FLAG) == SELF_CONTAINED_FLAG;
    }

    @Override
    protected void fullBoxGet(BitBuffer buffer) {
        // Read as a signed int, so counts of 2^31 and above become negative and fail the range
        // check.
        this.entryCount = buffer.read(32);
        validateEntryCount();
        // Exactly one entry is read, whatever the count says.
        this.urlBox.get(buffer);
    }

    @Override
    protected void fullBoxPut(BitBuffer buffer) {
        validateEntryCount();
        buffer.write(this.entryCount, 32);
        this.urlBox.put(buffer);
    }

    /**
     * The count must lie in 0..65535.
     */
    private void validateEntryCount() {
        if (this.entryCount > MAX_ENTRY_COUNT || this.entryCount < 0) {
            throw new RuntimeException("Unexpected entry count: " + this.entryCount);
        }
    }

    /**
     * Data Entry Url Box (url).
     */
    public static class DataEntryUrlBox extends FullBox {
        /** Box type code. */
        public static final int TYPE = BmffUtil.asInt("url ");
        /** Default box version, 0. */
        public static final byte VERSION = 0;
        /** The location of the url or null for self-contained file. */
        public String location;

        /**
         * FullBox validation rejects any read or written flags that differ from fixedFlags.
         */
        public DataEntryUrlBox(int fixedFlags) {
            super(VARIABLE_SIZE, TYPE, VERSION, fixedFlags);
        }
        
        @Override
        public void setupSize() {
            // Each string counts its zero terminator, so a 5-char location gives 12 + 6 = 18.
            // location should be null when flag bit 0 is set, because it is then not written.
            this.size = FULL_EMPTY_SIZE;
            if (this.location != null) {
                this.size += this.location.length() + 1;
            }
        }

        @Override
        protected void fullBoxGet(BitBuffer buffer) {
            // A self-contained entry has no payload after the full box header.
            if (DataReferenceBox.isSelfContained(this.flags)) {
                this.location = null;
                return;
            }
            this.location = BmffUtil.getString(buffer);
        }

        @Override
        protected void fullBoxPut(BitBuffer buffer) {
            if (DataReferenceBox.isSelfContained(this.flags)) {
                return;
            }
            // location must be non-null here, since putString calls length() on it.
            BmffUtil.putString(this.location, buffer);
        }
    }

    /**
     * Data Entry Urn Box (urn).
     */
    public static class DataEntryUrnBox extends FullBox {
        /** Box type code. */
        public static final int TYPE = BmffUtil.asInt("urn ");
        /** Default box version, 0. */
        public static final byte VERSION = 0;
        /** The name of the urn or null for self-contained file. */
        public String name;
        /** The location of the url or null for self-contained file. */
        public String location;

        public DataEntryUrnBox(int fixedFlags) {
            super(VARIABLE_SIZE, TYPE, VERSION, fixedFlags);
        }
        
        @Override
        public void setupSize() {
            // name and location each add length + 1: "ab" and "c" give 12 + 3 + 2 = 17.
            this.size = FULL_EMPTY_SIZE;
            if (this.name != null) {
                this.size += this.name.length() + 1;
            }
            if (this.location != null) {
                this.size += this.location.length() + 1;
            }
        }

        @Override
        protected void fullBoxGet(BitBuffer buffer) {
            if (DataReferenceBox.isSelfContained(this.flags)) {
                this.name = null;
                this.location = null;
                return;
            }
            // name comes before location, in both reading and writing.
            this.name = BmffUtil.getString(buffer);
            this.location = BmffUtil.getString(buffer);
        }

        @Override
        protected void fullBoxPut(BitBuffer buffer) {
            if (DataReferenceBox.isSelfContained(this.flags)) {
                return;
            }
            BmffUtil.putString(this.name, buffer);
            BmffUtil.putString(this.location, buffer);
        }
    }
}
