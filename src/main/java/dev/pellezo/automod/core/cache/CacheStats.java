/*
 * Holds a fixed snapshot of cache counters and tier sizes, built by VerdictCache.stats(); the
 * total hit count and hit ratio are computed from the stored counts on each call.
 */
package dev.pellezo.automod.core.cache;

/**
 * Snapshot of cache metrics, returned by {@link VerdictCache#stats()}.
 */
public final class CacheStats {

    private final long hotHits;
    private final long foldedHits;
    /**
     * Only lookupFolded counts misses, so a hot-tier miss that falls through to a folded hit adds
     * no miss.
     */
    private final long misses;
    private final long expired;
    private final long evicted;
    private final int hotSize;
    private final int foldedSize;

    CacheStats(long hotHits, long foldedHits, long misses,
               long expired, long evicted,
               int hotSize, int foldedSize) {
        this.hotHits = hotHits;
        this.foldedHits = foldedHits;
        this.misses = misses;
        this.expired = expired;
        this.evicted = evicted;
        this.hotSize = hotSize;
        this.foldedSize = foldedSize;
    }

    public long hotHits() { return hotHits; }
    public long foldedHits() { return foldedHits; }
    public long hits() { return hotHits + foldedHits; }
    public long misses() { return misses; }
    public long expired() { return expired; }
    public long evicted() { return evicted; }
    public int hotSize() { return hotSize; }
    public int foldedSize() { return foldedSize; }

    /** @return hit ratio in {@code [0, 1]}; 0 when there have been no lookups. */
    public double hitRatio() {
        // Expired and evicted entries are left out of the total; for example 3 hot hits, 1 folded
        // hit and 4 misses give 4 / 8 = 0.5.
        long total = hits() + misses;
        return total == 0 ? 0.0 : (double) hits() / total;
    }

    @Override
    public String toString() {
        return "CacheStats{"
                + "hot=" + hotHits
                + " folded=" + foldedHits
                + " miss=" + misses
                + " ratio=" + String.format("%.3f", hitRatio())
                + "}";
    }
}
