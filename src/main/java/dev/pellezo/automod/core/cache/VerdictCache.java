package dev.pellezo.automod.core.cache;

import dev.pellezo.automod.core.model.Verdict;
import dev.pellezo.automod.core.text.Normalized;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Two-tier, bounded, TTL'd verdict cache.
 *
 * <h2>Tiers</h2>
 *
 * <ol>
 *   <li><b>Folded tier</b> — keyed on the canonical Normalizer output. Two
 *       surface variants that normalize identically share an entry.</li>
 *   <li><b>Hot tier</b> — keyed on the raw message string, so it can be
 *       consulted <em>before</em> the Normalizer runs. Catches
 *       byte-identical replays, but misses the fold-equivalence case.</li>
 * </ol>
 *
 * <h2>Bounds</h2>
 *
 * <p>Both tiers are LRU-capped at construction and enforce a TTL on read.</p>
 */
public final class VerdictCache {

    /** Wallclock abstraction so unit tests can fast-forward TTL deterministically. */
    public interface Clock { long millis(); }

    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override public long millis() { return System.currentTimeMillis(); }
    };

    /**
     * expiresAt is an absolute clock time in millis, not a duration.
     */
    private static final class CacheEntry {
        final Verdict verdict;
        final long expiresAt;

        CacheEntry(Verdict verdict, long expiresAt) {
            this.verdict = verdict;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * LRU backed by {@link LinkedHashMap} with access-order semantics so
     * we get O(1) eviction of least-recently-used entries without a
     * hand-rolled doubly-linked list.
     */
    private static final class Lru extends LinkedHashMap<String, CacheEntry> {
        private final int capacity;
        private final AtomicLong evicted;

        /**
         * The initial table size is only a sizing hint; the cap is enforced by removeEldestEntry.
         */
        Lru(int capacity, AtomicLong evicted) {
            // accessOrder = true is what makes LinkedHashMap behave as an
            // LRU rather than insertion-order FIFO.
            super(Math.max(16, capacity / 2), 0.75f, true);
            this.capacity = capacity;
            this.evicted = evicted;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            // Called after every put. Dropping the least recently accessed entry once size exceeds
            // capacity keeps size <= capacity.
            if (size() > capacity) {
                // Both tiers share this counter, so stats report combined evictions.
                evicted.incrementAndGet();
                return true;
            }
            return false;
        }
    }

    private final Lru folded;
    private final Lru hot;
    private final long foldedTtlMillis;
    private final long hotTtlMillis;
    private final Clock clock;
    private final String normalizerSignature;

    private final AtomicLong hotHits = new AtomicLong();
    private final AtomicLong foldedHits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final AtomicLong expired = new AtomicLong();
    private final AtomicLong evicted = new AtomicLong();

    /**
     * Namespace is volatile so {@link #rebindNamespace} can be called while
     * lookups are running. A rebind clears both tiers.
     */
    private volatile String namespace;

    /**
     * @param namespace            canonical namespace; {@code null} becomes "".
     * @param normalizerSignature  version / flag tuple so incompatible
     *                             normalizer settings don't share keys.
     * @param foldedCapacity       entries in the canonical tier (at least 16).
     * @param foldedTtlMillis      entry lifetime; 0 or less disables storing in this tier.
     * @param hotCapacity          entries in the raw-text tier (at least 16).
     * @param hotTtlMillis         entry lifetime; 0 or less disables storing in this tier.
     */
    public VerdictCache(String namespace, String normalizerSignature,
                        int foldedCapacity, long foldedTtlMillis,
                        int hotCapacity, long hotTtlMillis) {
        this(namespace, normalizerSignature, foldedCapacity, foldedTtlMillis,
                hotCapacity, hotTtlMillis, SYSTEM_CLOCK);
    }

    public VerdictCache(String namespace, String normalizerSignature,
                        int foldedCapacity, long foldedTtlMillis,
                        int hotCapacity, long hotTtlMillis,
                        Clock clock) {
        this.namespace = namespace == null ? "" : namespace;
        this.normalizerSignature = normalizerSignature == null ? "" : normalizerSignature;
        // The evicted field initializer runs before this body, so the shared counter is non-null
        // here.
        this.folded = new Lru(Math.max(16, foldedCapacity), this.evicted);
        this.hot = new Lru(Math.max(16, hotCapacity), this.evicted);
        // TTLs are not clamped; store skips a tier whose TTL is 0 or less.
        this.foldedTtlMillis = foldedTtlMillis;
        this.hotTtlMillis = hotTtlMillis;
        this.clock = clock == null ? SYSTEM_CLOCK : clock;
    }

    /** Returns the current namespace. */
    public String namespace() { return namespace; }

    /**
     * Swap the namespace. Every previously cached entry is dropped.
     *
     * <p>Idempotent: rebinding to the same value is a no-op.</p>
     */
    public void rebindNamespace(String newNamespace) {
        String safe = newNamespace == null ? "" : newNamespace;
        // Keys embed the namespace, so old entries would already be unreachable; the clear frees
        // their memory.
        if (safe.equals(namespace)) return;
        this.namespace = safe;
        clear();
    }

    // ── Lookups ────────────────────────────────────────────────────────

    /**
     * Fast-path: consult the raw-text tier BEFORE normalizing.
     *
     * <p>Returning {@code null} means no live entry; callers fall through
     * to {@link #lookupFolded(Normalized)}.</p>
     */
    public Verdict lookupExact(String rawText) {
        // namespace is read once per call, so the key is consistent even during a rebind.
        String key = CacheKey.exact(namespace, normalizerSignature, rawText);
        Verdict hit = read(hot, key);
        if (hit != null) {
            // A hot miss is not counted. The following folded lookup records the single miss or
            // hit.
            hotHits.incrementAndGet();
        }
        return hit;
    }

    /** @return the cached verdict from the canonical tier, or {@code null}. */
    public Verdict lookupFolded(Normalized normalized) {
        String key = CacheKey.folded(namespace, normalizerSignature, normalized);
        Verdict hit = read(folded, key);
        if (hit != null) {
            foldedHits.incrementAndGet();
        } else {
            misses.incrementAndGet();
        }
        return hit;
    }

    // ── Writes ─────────────────────────────────────────────────────────

    /**
     * Memoise a verdict into both tiers (raw + folded), skipping a tier
     * whose key input is {@code null} or whose TTL is not positive.
     */
    public void store(String rawText, Normalized normalized, Verdict verdict) {
        if (verdict == null) return;
        // One timestamp serves both tiers, so their expiries share a base. A TTL near
        // Long.MAX_VALUE overflows and the entry reads as expired.
        long now = clock.millis();
        // A null rawText skips only the hot tier; the folded tier is still written.
        if (rawText != null && hotTtlMillis > 0) {
            String hotKey = CacheKey.exact(namespace, normalizerSignature, rawText);
            write(hot, hotKey, verdict, now + hotTtlMillis);
        }
        if (normalized != null && foldedTtlMillis > 0) {
            String foldedKey = CacheKey.folded(namespace, normalizerSignature, normalized);
            write(folded, foldedKey, verdict, now + foldedTtlMillis);
        }
    }

    // ── Housekeeping ──────────────────────────────────────────────────

    /** Drop every entry. */
    public void clear() {
        // The tiers are locked one at a time, so a concurrent lookup may see one tier cleared and
        // the other not yet.
        synchronized (folded) { folded.clear(); }
        synchronized (hot) { hot.clear(); }
    }

    /** Immutable snapshot of the counters and tier sizes. */
    public CacheStats stats() {
        int foldedSize;
        // Sizes are taken under separate locks and counters without one, so the snapshot is not
        // atomic across fields.
        synchronized (folded) { foldedSize = folded.size(); }
        int hotSize;
        synchronized (hot) { hotSize = hot.size(); }
        return new CacheStats(
                hotHits.get(), foldedHits.get(), misses.get(),
                expired.get(), evicted.get(),
                hotSize, foldedSize);
    }

    // ── Internal ──────────────────────────────────────────────────────

    private Verdict read(Lru map, String key) {
        CacheEntry entry;
        // The lock is needed even for reads because an access-order get relinks the entry.
        synchronized (map) {
            entry = map.get(key);
            // <= makes an entry dead at exactly expiresAt: stored at 1000 with TTL 500, it is gone
            // at 1500. Expired entries not read linger until LRU eviction.
            if (entry != null && entry.expiresAt <= clock.millis()) {
                map.remove(key);
                entry = null;
                expired.incrementAndGet();
            }
        }
        // Read outside the lock; the entry's fields are final.
        return entry == null ? null : entry.verdict;
    }

    private void write(Lru map, String key, Verdict verdict, long expiresAt) {
        synchronized (map) {
            // Replacing an existing key refreshes its expiry and recency without growing the size,
            // so no eviction happens.
            map.put(key, new CacheEntry(verdict, expiresAt));
        }
    }
}
