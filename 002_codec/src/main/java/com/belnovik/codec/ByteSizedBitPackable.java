/*
 * Reads or writes a byte-aligned structure through a BitBuffer in two phases: first a header that
 * the subclass checks or writes, then the rest. get and put wrap each operation in begin and end,
 * which record where the buffer stood, so remaining() can report how many of size() bytes are
 * still unhandled, both during the operation and after it. put calls setupSize first, so size()
 * must be derivable from the content before any byte goes out.
 */
package com.belnovik.codec;

/**
 * Structure of a whole number of bytes that is read from and written to a {@link BitBuffer}: a
 * header checked by {@link #follows(BitBuffer)} or written by {@link #signal(BitBuffer)}, then the
 * rest handled by {@link #getRest(BitBuffer)} or {@link #putRest(BitBuffer)}.
 */
public abstract class ByteSizedBitPackable {
    /**
     * Buffer of the get or put in progress, null when none is.
     */
    private BitBuffer active;
    /**
     * True while a get is active; it chooses whether progress is counted in readable bits or in
     * writer index bytes.
     */
    private boolean reading;
    /**
     * Readable bits (get) or writer index (put) when the get or put began.
     */
    private long mark;
    /**
     * Bytes handled since the last get or put began, counted when it ended.
     */
    protected long handled;

    /**
     * @return size in bytes, including the header
     */
    public abstract long size();

    /**
     * Sets the size, in bytes, from the content.
     */
    public abstract void setupSize();

    /**
     * Reads and validates the header.
     *
     * @return false without consuming anything when too few bits are readable
     */
    public abstract boolean follows(BitBuffer buffer);

    /**
     * Writes the header.
     */
    public abstract void signal(BitBuffer buffer);

    protected abstract void getRest(BitBuffer buffer);

    protected abstract void putRest(BitBuffer buffer);

    /**
     * Reads the header and the rest.
     *
     * @throws RuntimeException when the header does not follow
     */
    public void get(BitBuffer buffer) {
        begin(buffer, true);
        try {
            if (!follows(buffer)) {
                throw new RuntimeException("Expected structure does not follow.");
            }
            getRest(buffer);
        } finally {
            // This runs in finally so that handled and active are reset even when follows fails or
            // getRest throws; a later remaining() then reports from the partial count.
            end();
        }
    }

    /**
     * Sets up the size, then writes the header and the rest.
     */
    public void put(BitBuffer buffer) {
        setupSize();
        begin(buffer, false);
        try {
            signal(buffer);
            putRest(buffer);
        } finally {
            end();
        }
    }

    /**
     * @return bytes of this structure not yet read or written since the last get or put began
     */
    public long remaining() {
        return size() - (active == null ? handled : handledNow());
    }

    private void begin(BitBuffer buffer, boolean reading) {
        this.active = buffer;
        this.reading = reading;
        this.mark = reading ? buffer.readableBits() : buffer.getBuffer().writerIndex();
    }

    private void end() {
        handled = handledNow();
        active = null;
    }

    private long handledNow() {
        // Example: a get that began with 800 readable bits and now has 640 has handled (800 - 640)
        // / 8 = 20 bytes, while a put counts writer index bytes directly.
        return reading ? (mark - active.readableBits()) / 8 : active.getBuffer().writerIndex() - mark;
    }
}
