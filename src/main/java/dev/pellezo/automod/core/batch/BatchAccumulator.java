package dev.pellezo.automod.core.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Clock-driven batch accumulator. Not thread-safe — caller owns the
 * single-writer contract. Used by {@link BatchQueue} inside its worker
 * thread.
 *
 * <h2>What it does</h2>
 *
 * <p>Given a stream of items plus a clock, returns them in chunks sized
 * {@code <= maxSize}, cut at each {@code windowMillis}.</p>
 *
 * <h2>Constraints honoured</h2>
 * <ul>
 *   <li><b>Bounded batches.</b> A batch is ready once it reaches the
 *       configured {@code maxSize}.</li>
 *   <li><b>Window deadline.</b> A batch is also ready once
 *       {@code windowMillis} has passed since its first item arrived.</li>
 *   <li><b>No real threads.</b> Everything is driven by the caller.</li>
 * </ul>
 */
public final class BatchAccumulator<T> {

    private final int maxSize;
    private final long windowMillis;
    private final List<T> pending;
    private long windowOpenedAt; // millis when the first item landed; 0 when empty

    public BatchAccumulator(int maxSize, long windowMillis) {
        // maxSize is at least 1 and the window at least 0. With a window of 0, every add reports
        // ready immediately.
        this.maxSize = Math.max(1, maxSize);
        this.windowMillis = Math.max(0, windowMillis);
        this.pending = new ArrayList<>(this.maxSize);
    }

    public int maxSize() { return maxSize; }
    public long windowMillis() { return windowMillis; }
    public int size() { return pending.size(); }
    public boolean isEmpty() { return pending.isEmpty(); }

    /**
     * Append an item. Returns {@code true} if the batch is now ready
     * (full or window elapsed); the caller should flush in that case.
     */
    public boolean add(T item, long nowMillis) {
        // Only the first item into an empty batch opens the window. Later adds do not extend it;
        // only drain resets it.
        if (pending.isEmpty()) windowOpenedAt = nowMillis;
        pending.add(item);
        return isReady(nowMillis);
    }

    /** @return true when size == max OR the window has elapsed. */
    public boolean isReady(long nowMillis) {
        if (pending.isEmpty()) return false;
        if (pending.size() >= maxSize) return true;
        // Example: window 100, opened at 1000, then at now = 1100 the batch is ready.
        return (nowMillis - windowOpenedAt) >= windowMillis;
    }

    /** Milliseconds the dispatcher should sleep until the next possible flush. */
    public long waitMillis(long nowMillis) {
        // When empty, the full window is used as the idle sleep.
        if (pending.isEmpty()) return windowMillis;
        long elapsed = nowMillis - windowOpenedAt;
        long remaining = windowMillis - elapsed;
        // An overdue window yields 0, never a negative wait.
        return remaining < 0 ? 0 : remaining;
    }

    /**
     * Drain the current pending list and reset state. Caller owns the returned
     * list. Safe to call while `isEmpty()` — returns an immutable empty list.
     */
    public List<T> drain() {
        if (pending.isEmpty()) return Collections.emptyList();
        // Copied so that clearing pending leaves the caller's list intact. The empty case returns
        // the shared immutable list instead.
        List<T> out = new ArrayList<>(pending);
        pending.clear();
        windowOpenedAt = 0;
        return out;
    }
}
