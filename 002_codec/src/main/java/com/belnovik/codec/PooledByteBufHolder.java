/*
 * Gives a ByteBuf a reference count of its own and pools the holder objects through a Netty
 * Recycler. The factories take an instance from the recycler, attach a buffer and set the count to
 * 1. retain and release change the count with compare-and-set loops, and the release that brings
 * it to zero releases the buffer and hands the holder back through its handle. copy and duplicate
 * draw a new holder from the same recycler, and copyTo lets subclasses carry their state across.
 */
package com.belnovik.codec;

import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufHolder;
import io.netty.util.IllegalReferenceCountException;
import io.netty.util.Recycler;

/**
 * Pooled, reference counted holder of a {@link ByteBuf}.
 * <p/>
 * When the reference count drops to zero the buffer is released and the holder goes back to its
 * recycler. Subclass fields are not reset by the factories.
 *
 * @param <T> the subclass type
 */
public abstract class PooledByteBufHolder<T extends PooledByteBufHolder<T>> implements ByteBufHolder {
    /**
     * A field updater over the volatile refCnt, so each holder needs no separate atomic object;
     * the field name string must match the field.
     */
    @SuppressWarnings("rawtypes")
    private static final AtomicIntegerFieldUpdater<PooledByteBufHolder> REF_CNT_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(PooledByteBufHolder.class, "refCnt");

    /**
     * Kept so that copy and duplicate draw from the same pool this instance came from.
     */
    private final Recycler<T> recycler;
    private final Recycler.Handle<T> handle;
    private volatile int refCnt;

    protected ByteBuf buffer;

    protected PooledByteBufHolder(Recycler<T> recycler, Recycler.Handle<T> handle) {
        this.recycler = recycler;
        this.handle = handle;
    }

    protected static <T extends PooledByteBufHolder<T>> T newInstance(Recycler<T> recycler, ByteBufAllocator alloc,
            int initialCapacity) {
        return newInstance(recycler, alloc.buffer(initialCapacity));
    }

    protected static <T extends PooledByteBufHolder<T>> T newInstance(Recycler<T> recycler, ByteBufAllocator alloc,
            int initialCapacity, int maxCapacity) {
        return newInstance(recycler, alloc.buffer(initialCapacity, maxCapacity));
    }

    protected static <T extends PooledByteBufHolder<T>> T newInstance(Recycler<T> recycler, ByteBufAllocator alloc,
            int initialCapacity, int maxCapacity, ByteOrder order) {
        return newInstance(recycler, alloc.buffer(initialCapacity, maxCapacity).order(order));
    }

    /**
     * Wrap the given buffer; its ownership passes to the holder.
     */
    protected static <T extends PooledByteBufHolder<T>> T newInstance(Recycler<T> recycler, ByteBuf buffer) {
        // This may return a recycled holder: buffer and count are overwritten below, but subclass
        // fields keep their old values.
        T instance = recycler.get();
        instance.buffer = buffer;
        // A recycled holder was left at 0 by its final release, so the count must be restored
        // before use.
        REF_CNT_UPDATER.set(instance, 1);
        return instance;
    }

    /**
     * Method which copies this object's state to another instance. Subclasses with state override it.
     *
     * @return The given instance.
     */
    protected T copyTo(T instance) {
        return instance;
    }

    @Override
    public ByteBuf content() {
        return buffer;
    }

    /**
     * @return new pooled instance holding a copy of the readable bytes
     */
    @Override
    public T copy() {
        return copyTo(newInstance(recycler, buffer.copy()));
    }

    /**
     * @return new pooled instance sharing the content; the content is not retained
     */
    @Override
    public T duplicate() {
        return copyTo(newInstance(recycler, buffer.duplicate()));
    }

    @Override
    public int refCnt() {
        return refCnt;
    }

    @Override
    public T retain() {
        return retain(1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T retain(int increment) {
        for (;;) {
            int count = refCnt;
            // A count of 0 means the holder was already recycled; the second test catches int
            // overflow, e.g. a count of Integer.MAX_VALUE plus 1 wraps negative.
            if (count == 0 || count + increment < count) {
                throw new IllegalReferenceCountException(count, increment);
            }
            // A failed compare-and-set means another thread changed the count, so the loop rereads
            // it and retries.
            if (REF_CNT_UPDATER.compareAndSet(this, count, count + increment)) {
                return (T) this;
            }
        }
    }

    @Override
    public T touch() {
        return touch(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T touch(Object hint) {
        buffer.touch(hint);
        return (T) this;
    }

    @Override
    public boolean release() {
        return release(1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean release(int decrement) {
        for (;;) {
            int count = refCnt;
            // Releasing more than is held throws without changing the count; the exception is
            // given the negative of the decrement.
            if (count < decrement) {
                throw new IllegalReferenceCountException(count, -decrement);
            }
            if (REF_CNT_UPDATER.compareAndSet(this, count, count - decrement)) {
                // Only the thread whose decrement reaches exactly zero frees the buffer; buffer is
                // cleared first so content() returns null on the recycled holder.
                if (count == decrement) {
                    ByteBuf content = buffer;
                    buffer = null;
                    content.release();
                    handle.recycle((T) this);
                    return true;
                }
                return false;
            }
        }
    }
}
