/*
 * Reads data points of one type between two timestamps in pages of at most maxBufferSize, so a
 * long range is never loaded at once. The constructor fetches the first page, refillBuffer fetches
 * each later page, hasNext steps over points that shouldSkip rejects, and next hands out the
 * current point. Only hasNext refills the buffer, so callers must call hasNext before each next,
 * or next throws at the end of the first page.
 */
package com.gallevo.sdk.core;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class BufferIterator<T extends DataPoint> implements Iterator<T> {
    public List<T> buffer = null;
    public final DataStore dataStore;
    public final long endTimestamp;
    public int index = 0;
    public final int maxBufferSize;
    public final Class<T> type;

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not supported when iterating datastore");
    }

    public BufferIterator(DataStore dataStore, Class<T> type, long startTimestamp, long endTimestamp, int maxBufferSize) {
        this.dataStore = dataStore;
        this.type = type;
        this.endTimestamp = endTimestamp;
        this.maxBufferSize = maxBufferSize;
        this.buffer = dataStore.getDataPoints(type, startTimestamp, endTimestamp, maxBufferSize);
    }

    /**
     * Fetches a new page only when the current one is fully read and was not empty, starting just
     * past the last timestamp seen: a page ending at 1000 leads to a query from 1001. A page that
     * comes back empty, or a next start that reaches endTimestamp, ends the iteration. Returns
     * whether a point is ready at index.
     */
    public final boolean refillBuffer() {
        if (this.buffer == null) {
            return false;
        }
        if (this.index == this.buffer.size() && !this.buffer.isEmpty()) {
            long nextStart = this.buffer.get(this.buffer.size() - 1).timestamp + 1;
            if (nextStart < this.endTimestamp) {
                this.buffer = this.dataStore.getDataPoints(this.type, nextStart, this.endTimestamp, this.maxBufferSize);
                this.index = 0;
            }
        }
        if (this.index < this.buffer.size()) {
            return true;
        }
        return false;
    }

    /**
     * Hook for subclasses that want to filter points; the default keeps every point.
     */
    public boolean shouldSkip(T t) {
        return false;
    }

    @Override
    public boolean hasNext() {
        // Skipped points are consumed here, so next never returns one of them.
        while (refillBuffer() && shouldSkip(this.buffer.get(this.index))) {
            this.index++;
        }
        return refillBuffer();
    }

    @Override
    public T next() {
        // Does not refill the buffer, so it throws at a page boundary unless hasNext ran first.
        if (this.index >= this.buffer.size()) {
            throw new NoSuchElementException("No datapoint to iterate");
        }
        T dataPoint = this.buffer.get(this.index);
        this.index++;
        return dataPoint;
    }
}
