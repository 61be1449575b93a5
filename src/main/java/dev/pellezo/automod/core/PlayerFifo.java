package dev.pellezo.automod.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Per-key delivery-ordering primitive used to keep async callbacks in
 * submit order.
 *
 * <p>Results for the same key may become ready out of order. {@code PlayerFifo}
 * chains every delivery for a given key onto the previous delivery, so a later
 * result is only handed to its consumer after the earlier delivery finished:</p>
 *
 * <pre>
 *   seq 1: submit -> completes at 120ms -> callback runs at 121ms
 *   seq 2: submit -> completes at  80ms -> chained on seq1.callback, runs at ~121ms
 * </pre>
 *
 * <p>Only the final hand-off to the delivery body is gated; the upstream work
 * still runs in parallel.</p>
 */
public final class PlayerFifo {

    /** Map of key -> chain tail future. */
    private final ConcurrentMap<String, CompletableFuture<Void>> chains = new ConcurrentHashMap<>();

    /**
     * Enqueue a delivery for {@code key}.
     *
     * @param key       identity to chain under.
     * @param ready     future that resolves when the upstream result is available.
     * @param deliver   consumer to run with the resolved value.
     * @param executor  executor on which the delivery runs.
     * @param <T>       result type.
     * @return the new chain tail future; callers normally discard it.
     */
    public <T> CompletableFuture<Void> enqueue(String key, CompletionStage<T> ready, Consumer<T> deliver, Executor executor) {
        // compute runs atomically per key, so concurrent enqueues for the same key each chain onto
        // the other's link and never onto a stale tail.
        CompletableFuture<Void> link = chains.compute(key, new BiFunction<String, CompletableFuture<Void>, CompletableFuture<Void>>() {
            @Override
            public CompletableFuture<Void> apply(String ignored, CompletableFuture<Void> prev) {
                // With no entry (first submit, or the previous tail already completed and removed
                // itself), delivery waits only on ready.
                CompletableFuture<Void> base = (prev == null) ? CompletableFuture.completedFuture(null) : prev;
                // Wait for both the previous delivery and the upstream result, then
                // deliver on the supplied executor. Failures are swallowed so the
                // chain keeps going for later submissions.
                return base.thenCombine(ready, new BiFunction<Void, T, T>() {
                            @Override
                            public T apply(Void unused, T value) {
                                // The previous link's result is always null; only its completion
                                // matters, so the upstream value passes through unchanged.
                                return value;
                            }
                        })
                        .thenAcceptAsync(deliver, executor)
                        .exceptionally(new Function<Throwable, Void>() {
                            @Override
                            public Void apply(Throwable thrown) {
                                // Returning null completes this link normally, so the next link's
                                // thenCombine still fires. A failed ready skips deliver for that
                                // item and it is not retried.
                                return null;
                            }
                        });
            }
        });
        // Best-effort cleanup: when the tail completes, drop the map entry
        // (only if still the tail, to avoid racing with a newer submission).
        link.whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void v, Throwable t) {
                // If link is already complete here, this runs at once on the calling thread.
                chains.remove(key, link);
            }
        });
        return link;
    }

    /** Forget any pending chain for {@code key}. */
    public void forget(String key) {
        // Pending deliveries still run. The next enqueue starts a fresh chain that is not ordered
        // behind them.
        chains.remove(key);
    }

    /**
     * Counts keys whose tail has not yet completed, because completed tails remove their own
     * entry.
     */
    public int activeChains() { return chains.size(); }

    public void clear() { chains.clear(); }
}
