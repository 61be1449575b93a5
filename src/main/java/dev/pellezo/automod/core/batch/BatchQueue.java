package dev.pellezo.automod.core.batch;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thin wrapper that turns {@link BatchAccumulator} into a thread-safe
 * producer/consumer surface. Drops incoming items when the backing queue is
 * saturated.
 *
 * <h2>Concurrency</h2>
 *
 * <p>Producers call {@link #offer(Object)} from an arbitrary thread; the
 * dispatcher runs on a dedicated daemon thread and invokes the supplied
 * {@link Flusher} on either of two triggers:</p>
 * <ol>
 *   <li>The accumulator reports {@code isReady()} because it hit {@code maxSize}.</li>
 *   <li>At least {@code windowMillis} has elapsed since the first item of the
 *       current window was offered.</li>
 * </ol>
 *
 * <h2>Shutdown</h2>
 *
 * <p>{@link #close()} stops accepting items and wakes the worker, which flushes
 * the batch it has accumulated and the items still in its inbox, and exits.
 * The thread is daemonised so a forgotten close will not block JVM shutdown.</p>
 */
public final class BatchQueue<T> implements Closeable {

    /** Receives a fully-drained batch exactly once per trigger. */
    public interface Flusher<T> {
        void flush(List<T> batch);
    }

    private final BlockingQueue<T> inbox;
    private final BatchAccumulator<T> accumulator;
    private final Flusher<T> flusher;
    private final Thread worker;

    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong flushed = new AtomicLong();

    private volatile boolean running = true;

    public BatchQueue(int maxSize, long windowMillis, int queueCapacity,
                      Flusher<T> flusher, String threadName) {
        // Capacity is at least 1. Once the inbox is full, offers are rejected rather than
        // blocking.
        this.inbox = new ArrayBlockingQueue<>(Math.max(1, queueCapacity));
        this.accumulator = new BatchAccumulator<>(maxSize, windowMillis);
        this.flusher = flusher;
        this.worker = new Thread(new Runnable() {
            @Override public void run() { loop(); }
        }, threadName);
        this.worker.setDaemon(true);
        this.worker.setPriority(Thread.NORM_PRIORITY - 1);
        // All fields are assigned before start(), so the worker sees them fully initialised.
        this.worker.start();
    }

    /**
     * Enqueue an item for the current window.
     *
     * @return {@code true} if accepted; {@code false} if the inbox is full
     *         or the queue has been closed. Items rejected by a full inbox
     *         are counted via {@link #droppedCount()}.
     */
    public boolean offer(T item) {
        // After close, items are rejected without counting as dropped.
        if (!running) return false;
        boolean accepted = inbox.offer(item);
        // Only rejections by a full inbox increase the dropped count.
        if (!accepted) dropped.incrementAndGet();
        return accepted;
    }

    public long droppedCount() { return dropped.get(); }
    public long flushedCount() { return flushed.get(); }
    public int depth() { return inbox.size(); }

    private void loop() {
        while (running) {
            try {
                // An empty batch waits a full window for its first item.
                long wait = accumulator.isEmpty()
                        ? accumulator.windowMillis()
                        : accumulator.waitMillis(System.currentTimeMillis());

                // Wait for the next item — but only until the current window expires.
                T item = inbox.poll(Math.max(1, wait), TimeUnit.MILLISECONDS);
                long now = System.currentTimeMillis();
                // The timestamp is taken after the poll returns, so the window opens when the
                // worker sees the item.
                if (item != null) accumulator.add(item, now);

                // This is checked on timeouts too, so a window deadline flushes even without new
                // items.
                if (accumulator.isReady(now)) emit();
            } catch (InterruptedException interrupted) {
                // Close path wakes the thread to flush and exit.
                Thread.currentThread().interrupt();
                // Items still in the inbox are moved into the final batches below.
                break;
            } catch (RuntimeException unexpected) {
                // Never let a failing flusher kill the worker thread. Drop the batch.
                accumulator.drain();
            }
        }
        // close's interrupt only woke the worker. It is cleared so the final flushes can wait for
        // their answers.
        Thread.interrupted();
        // On shutdown, flush whatever has been accumulated, with the items still in the inbox, in
        // batches of at most maxSize.
        for (T item; (item = inbox.poll()) != null; ) {
            if (accumulator.add(item, System.currentTimeMillis())) emit();
        }
        emit();
    }

    private void emit() {
        List<T> batch = accumulator.drain();
        if (batch.isEmpty()) return;
        // Counts items, not batches. The count is taken before the flusher runs, so items of a
        // throwing flush are still counted.
        flushed.addAndGet(batch.size());
        // Runs on the worker thread. The final emit after the loop is outside the try, so a throw
        // there ends run().
        flusher.flush(batch);
    }

    @Override
    public void close() {
        running = false;
        // close does not wait for the worker; the final flush happens asynchronously.
        worker.interrupt();
    }
}
