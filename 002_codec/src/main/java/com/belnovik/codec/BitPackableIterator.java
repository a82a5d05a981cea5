/*
 * Keeps a read position and a byte budget over one BitBuffer. After setup, each step calls follows
 * with a check instance and then either get into a target or skip; both lower the budget.
 */
package com.belnovik.codec;

/**
 * Iterates over consecutive structures within a limited number of bytes of a {@link BitBuffer}.
 * The header of the next structure is peeked into a check instance and rewound, so the target
 * chosen for it reads it again.
 *
 * @param <T> type of the check instance
 */
public class BitPackableIterator<T extends ByteSizedBitPackable> {
    private BitBuffer buffer;
    private long remaining;
    private T check;

    /**
     * @param buffer buffer to read from
     * @param remaining bytes left to iterate over
     */
    public void setup(BitBuffer buffer, long remaining) {
        this.buffer = buffer;
        this.remaining = remaining;
        this.check = null;
    }

    /**
     * Peeks the next header into the given instance.
     *
     * @return true when a header fits in the remaining bytes and was read
     */
    public boolean follows(T check) {
        this.check = null;
        // With fewer than 8 bytes left, iteration ends without reading anything.
        if (remaining < 8) {
            return false;
        }
        // Aligning first drops any partial byte, so the peek starts on a byte boundary; the saved
        // index is restored so the peek consumes nothing.
        int readerIndex = buffer.readAlign().getBuffer().readerIndex();
        boolean follows = check.follows(buffer);
        buffer.getBuffer().readerIndex(readerIndex);
        if (follows) {
            this.check = check;
        }
        return follows;
    }

    /**
     * Reads the peeked structure into the target.
     */
    public void get(ByteSizedBitPackable target) {
        target.get(buffer);
        // The budget drops by the target's size, which may differ from the check's.
        remaining -= target.size();
    }

    /**
     * Skips the peeked structure.
     */
    public void skip() {
        // Uses the check kept by the last follows; after a false result check is null.
        buffer.getBuffer().skipBytes((int) check.size());
        remaining -= check.size();
    }
}
