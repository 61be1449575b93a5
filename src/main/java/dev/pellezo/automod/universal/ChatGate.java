/*
 * Checks chat submissions with the moderation client on a fixed pool of four daemon threads. Each
 * player has a FIFO queue, so one player's messages are checked strictly in order while different
 * players proceed in parallel. submit starts a job only when it heads its queue, and run starts
 * the next one after delivering. Overflow, closure, deadline expiry and client errors all yield a
 * failed Result rather than an exception.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.Verdict;
import dev.pellezo.automod.core.net.ModerationClient;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class ChatGate implements Closeable {
  /**
   * verdict is null whenever failed is true.
   */
  public static final class Result {
    public final Verdict verdict;
    public final boolean failed;

    Result(Verdict verdict, boolean failed) {
      this.verdict = verdict;
      this.failed = failed;
    }
  }

  private static final class Job {
    final ChatSubmission submission;
    final Consumer<Result> deliver;
    final CompletableFuture<Result> result = new CompletableFuture<>();
    /**
     * Set at construction, so time spent waiting behind a player's earlier messages counts against
     * the deadline.
     */
    final long expires;

    Job(ChatSubmission submission, Consumer<Result> deliver, int waitMillis) {
      this.submission = submission;
      this.deliver = deliver;
      this.expires = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis);
    }
  }

  /**
   * At most one job per player is in the executor, and pending is capped at MAX_GLOBAL, so the
   * executor queue of the same capacity cannot overflow.
   */
  private static final int MAX_GLOBAL = 256;
  private static final int MAX_PER_PLAYER = 16;

  private final Settings settings;
  private final ModerationClient client;
  private final Sanctions sanctions;
  private final ThreadPoolExecutor workers;
  private final Map<String, ArrayDeque<Job>> queues = new HashMap<>();
  /**
   * Counts every queued job including each running head; guarded by this object's monitor.
   */
  private int pending;
  private boolean closed;
  private long lastWarning;

  public ChatGate(Settings settings, Sanctions sanctions) {
    this.settings = settings;
    this.sanctions = sanctions;
    this.client = new ModerationClient(settings.config);
    AtomicInteger index = new AtomicInteger();
    this.workers = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_GLOBAL), task -> { Thread thread = new Thread(task, "automod-universal-" + index.incrementAndGet()); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
  }

  public synchronized CompletableFuture<Result> submit(ChatSubmission submission, Consumer<Result> deliver) {
    Job job = new Job(submission, deliver, settings.waitMillis);
    String id = submission.playerId();
    ArrayDeque<Job> queue = queues.get(id);
    // Rejected jobs complete at once with a failed result, and the callback runs on the caller's
    // thread while the lock is held.
    if (closed || pending >= MAX_GLOBAL || (queue != null && queue.size() >= MAX_PER_PLAYER)) { finish(job, new Result(null, true)); return job.result; }
    if (queue == null) { queue = new ArrayDeque<>(); queues.put(id, queue); }
    // Messages of one player are checked one after another.
    queue.add(job); pending++; if (queue.size() == 1) start(job); return job.result;
  }

  private void start(Job job) { workers.execute(() -> run(job)); }

  private void run(Job job) {
    Result result;
    try {
      long remaining = TimeUnit.NANOSECONDS.toMillis(job.expires - System.nanoTime());
      // For example, with waitMillis 1500, a job that waited 1600 ms in its queue fails here
      // without calling the client.
      if (remaining < 1) throw new IllegalStateException("chat queue deadline exceeded");
      // The first timeout is capped at 2000 ms, and the second is the full remaining time.
      Verdict verdict = client.moderateFinal(job.submission, Math.min(2000L, remaining), remaining, settings.config.dryRun());
      if (!settings.config.dryRun()) sanctions.apply(job.submission.playerId(), verdict);
      result = new Result(verdict, false);
    } catch (Exception error) { warning(); result = new Result(null, true); }
    // Delivery happens outside the lock, so a slow callback does not block submit.
    finish(job, result);
    synchronized (this) {
      ArrayDeque<Job> queue = queues.get(job.submission.playerId());
      // A missing queue means close cleared everything, so nothing more is started; otherwise the
      // head removed is this job.
      if (queue == null) return; queue.remove(); pending--;
      if (queue.isEmpty()) queues.remove(job.submission.playerId()); else start(queue.element());
    }
  }

  private static void finish(Job job, Result result) {
    // The callback runs before the future completes; if it throws, the future completes
    // exceptionally instead.
    try { if (job.deliver != null) job.deliver.accept(result); job.result.complete(result); }
    catch (RuntimeException error) { job.result.completeExceptionally(error); System.err.println("[Automod] chat delivery failed: " + error.getClass().getSimpleName()); }
  }

  private synchronized void warning() {
    long now = System.currentTimeMillis();
    // Limits the warning to one line per 30 seconds.
    if (now - lastWarning > 30_000) { lastWarning = now; System.err.println("[Automod] moderation unavailable; applying configured failure_action; check API access, scopes and quota"); }
  }
  public synchronized int pending() { return pending; }
  /**
   * shutdownNow interrupts the running workers; a worker that finishes afterwards finds no queue
   * and stops.
   */
  @Override public synchronized void close() { closed = true; workers.shutdownNow(); client.close(); for (ArrayDeque<Job> queue : queues.values()) for (Job job : queue) job.result.completeExceptionally(new IllegalStateException("server stopping")); queues.clear(); pending = 0; }
}
