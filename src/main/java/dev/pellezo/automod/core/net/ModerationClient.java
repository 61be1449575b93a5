/*
 * Sends chat submissions as JSON to a remote moderation HTTP API and turns the replies into
 * Verdicts or classified ModerationExceptions. Each entry point builds a body with writeSubmission
 * and passes it to call. call checks configuration and the CircuitBreaker, reports the result back
 * to the breaker, and updates atomic counters. It then hands off to execute, which makes one
 * HttpURLConnection round trip while a watchdog executor schedules a disconnect after the hard
 * timeout. submit and submitBatch queue the same synchronous work on a bounded pool. moderateFinal
 * polls a verdict endpoint until a final decision arrives or its wait runs out. close stops both
 * executors and blocks further submissions.
 */
package dev.pellezo.automod.core.net;

import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.json.JsonException;
import dev.pellezo.automod.core.json.JsonParser;
import dev.pellezo.automod.core.json.JsonValue;
import dev.pellezo.automod.core.json.JsonWriter;
import dev.pellezo.automod.core.model.Action;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.DecidedBy;
import dev.pellezo.automod.core.model.Verdict;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP client for the moderation API.
 *
 * The deadline is enforced two ways: the socket read timeout plus a watchdog
 * task that disconnects the connection once the hard timeout has passed.
 * Asynchronous calls run on a dedicated bounded HTTP pool.
 */
public final class ModerationClient implements Closeable {

    private static final String PATH_MODERATE = "/v1/moderate";
    private static final String PATH_MODERATE_BATCH = "/v1/moderate/batch";

    private final AutomodConfig.Api api;
    private final CircuitBreaker breaker;
    private final ThreadPoolExecutor pool;
    private final ScheduledExecutorService watchdog;
    /**
     * Null leaves the connection's default SSL setup in place; it is set only when a CA bundle is
     * configured.
     */
    private final SSLSocketFactory socketFactory;

    /**
     * rejected counts pool-queue refusals; sent and failed count only calls that got past the
     * configuration and breaker checks in call.
     */
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();

    /**
     * Volatile so a close on one thread is seen by submit calls on other threads.
     */
    private volatile boolean closed;

    public ModerationClient(AutomodConfig config) {
        this(config.api(), new CircuitBreaker(
                config.breaker().failureThreshold(),
                config.breaker().windowMillis(),
                config.breaker().openMillis(),
                config.breaker().halfOpenProbes()));
    }

    public ModerationClient(AutomodConfig.Api api, CircuitBreaker breaker) {
        this.api = api;
        this.breaker = breaker;
        // Core and maximum sizes are equal, so the thread count is fixed and excess work waits in
        // the bounded queue. ArrayBlockingQueue throws IllegalArgumentException for a capacity
        // below 1, so queueCapacity must be positive.
        this.pool = new ThreadPoolExecutor(
                api.poolThreads(), api.poolThreads(),
                30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(api.queueCapacity()),
                namedFactory("automod-http"),
                // Reject instead of running on the submitting thread.
                new ThreadPoolExecutor.AbortPolicy());
        // Idle workers exit after the 30 second keep-alive, so an idle client holds no HTTP
        // threads.
        this.pool.allowCoreThreadTimeOut(true);
        // One watchdog task is scheduled per request. Removing cancelled tasks right away keeps
        // them from piling up in the queue until their delay would have run out.
        this.watchdog = new ScheduledThreadPoolExecutor(1, namedFactory("automod-watchdog"));
        ((ScheduledThreadPoolExecutor) this.watchdog).setRemoveOnCancelPolicy(true);
        // A blank bundle skips TrustStores and leaves the factory null.
        this.socketFactory = api.caBundle().isEmpty()
                ? null
                : TrustStores.fromBundle(api.caBundle(), null);
    }

    /**
     * Workers are daemon threads, so they do not keep the JVM alive. They get numbered names such
     * as automod-http-1 and run one step below normal priority.
     */
    private static ThreadFactory namedFactory(final String prefix) {
        return new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        };
    }

    public CircuitBreaker breaker() {
        return breaker;
    }

    /**
     * Tasks passed straight to this executor share the bounded queue, and a refusal reaches the
     * caller as RejectedExecutionException without being counted in rejected.
     */
    public Executor executor() {
        return pool;
    }

    public long rejectedCount() {
        return rejected.get();
    }

    public long sentCount() {
        return sent.get();
    }

    public long failedCount() {
        return failed.get();
    }

    /**
     * Counts only tasks waiting in the queue, not those already running.
     */
    public int queueDepth() {
        return pool.getQueue().size();
    }

    /**
     * Enqueue a single submission for moderation. Returns the future so callers
     * can optionally wait, but the call itself never blocks.
     * Throws {@link ModerationException} with OVERLOADED when our queue is full.
     */
    public Future<Verdict> submit(final ChatSubmission submission, final long maxLatencyMillis) {
        if (closed) {
            throw ModerationException.of(FailureKind.OUTAGE, "client closed");
        }
        try {
            // The task runs moderate on a pool thread, so breaker refusals and HTTP failures
            // surface from Future.get wrapped in ExecutionException.
            return pool.submit(new Callable<Verdict>() {
                @Override
                public Verdict call() {
                    return moderate(submission, maxLatencyMillis);
                }
            });
        } catch (RejectedExecutionException e) {
            rejected.incrementAndGet();
            // With queueCapacity 64 the message reads "http pool queue full (64)"; status 0 marks
            // that no request was made.
            throw new ModerationException(FailureKind.OVERLOADED, 0, null, 0,
                    "http pool queue full (" + api.queueCapacity() + ")", e);
        }
    }

    public Future<List<Verdict>> submitBatch(final List<ChatSubmission> submissions, final long maxLatencyMillis) {
        if (closed) {
            throw ModerationException.of(FailureKind.OUTAGE, "client closed");
        }
        try {
            return pool.submit(new Callable<List<Verdict>>() {
                @Override
                public List<Verdict> call() {
                    return moderateBatch(submissions, maxLatencyMillis);
                }
            });
        } catch (RejectedExecutionException e) {
            rejected.incrementAndGet();
            throw new ModerationException(FailureKind.OVERLOADED, 0, null, 0,
                    "http pool queue full (" + api.queueCapacity() + ")", e);
        }
    }

    /**
     * Synchronous single moderation. Honors the circuit breaker and counters.
     * Network calls happen on the calling thread.
     */
    public Verdict moderate(ChatSubmission submission, long maxLatencyMillis) {
        String body = encodeSingle(submission, maxLatencyMillis);
        JsonValue response = call(PATH_MODERATE, body, submission.playerId());
        return parseVerdict(response);
    }

    /**
     * Synchronous single moderation that waits for a deferred LLM verdict.
     * When the initial response is pending, its event id is polled until a
     * final verdict arrives or {@code waitMillis} runs out.
     */
    public Verdict moderateFinal(ChatSubmission submission, long maxLatencyMillis, long waitMillis) {
        return moderateFinal(submission, maxLatencyMillis, waitMillis, false);
    }

    public Verdict moderateFinal(ChatSubmission submission,
                                 long maxLatencyMillis,
                                 long waitMillis,
                                 boolean dryRun) {
        // The deadline is fixed before the first request, so the initial call's time counts
        // against waitMillis.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis);
        JsonValue response = call(PATH_MODERATE, encodeSingle(submission, maxLatencyMillis, dryRun),
                submission.playerId());
        // A dry-run or shadow response is reported as an allow by RULES, whatever decision it
        // carries.
        if (response.get("dry_run").asBoolean(false) || response.get("shadow").asBoolean(false)) {
            return Verdict.allow(DecidedBy.RULES);
        }
        Verdict verdict = parseVerdict(response);
        if (!response.get("pending_llm").asBoolean(false)) {
            return verdict;
        }
        String event = response.get("event_id").asString("");
        // Only 1 to 128 letters, digits, underscores or hyphens are accepted before the id is
        // appended to the verdict path.
        if (!event.matches("[A-Za-z0-9_-]{1,128}")) {
            throw ModerationException.of(FailureKind.PROTOCOL_ERROR, "missing event id for deferred verdict");
        }
        // Each poll is preceded by a 200 ms sleep, so a wait of 1000 ms allows about five polls. A
        // waitMillis of zero or less skips polling and ends in TIMEOUT.
        while (System.nanoTime() < deadline) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
                throw ModerationException.of(FailureKind.TIMEOUT, "interrupted while waiting for verdict");
            }
            // Polls send a GET through execute directly, so they neither ask the breaker nor
            // change any counter, and their failures end the wait.
            JsonValue record = execute("/v1/verdicts/" + event, null, null);
            if (record.get("dry_run").asBoolean(false) || record.get("shadow").asBoolean(false)) {
                return Verdict.allow(DecidedBy.RULES);
            }
            verdict = parseVerdict(record);
            // A verdict is final only when its reason is neither llm_deferred nor llm_unavailable
            // and it is not a REVIEW, unless a human or the LLM arbiter decided it; a REVIEW from
            // any other decider keeps polling.
            if (!"llm_deferred".equals(verdict.reasonCode())
                    && !"llm_unavailable".equals(verdict.reasonCode())
                    && (verdict.action() != Action.REVIEW
                    || verdict.decidedBy() == DecidedBy.HUMAN
                    || verdict.decidedBy() == DecidedBy.LLM_ARBITER)) {
                return verdict;
            }
        }
        throw ModerationException.of(FailureKind.TIMEOUT, "final verdict deadline exceeded");
    }

    public List<Verdict> moderateBatch(List<ChatSubmission> submissions, long maxLatencyMillis) {
        // An empty batch returns a fresh list without touching the network or the breaker.
        if (submissions == null || submissions.isEmpty()) {
            return new ArrayList<Verdict>();
        }
        String body = encodeBatch(submissions, maxLatencyMillis);
        // The first submission's playerId scopes the idempotency key for the whole batch.
        JsonValue response = call(PATH_MODERATE_BATCH, body, submissions.get(0).playerId());
        List<JsonValue> items = response.get("verdicts").asArray();
        // Accepts either an object with a "verdicts" array or a bare top-level array.
        if (items.isEmpty() && response.isArray()) {
            items = response.asArray();
        }
        // Verdicts pair with submissions by position, so a count mismatch fails the batch. It is
        // raised after call already recorded a success, so the breaker and the failed counter do
        // not see it.
        if (items.size() != submissions.size()) {
            throw new ModerationException(FailureKind.PROTOCOL_ERROR, 200, null, 0,
                    "batch returned " + items.size() + " verdicts for " + submissions.size() + " items", null);
        }
        List<Verdict> out = new ArrayList<Verdict>(items.size());
        for (JsonValue item : items) {
            // Unlike parseVerdict, batch items are not checked for a decision field here.
            out.add(Verdict.fromJson(item));
        }
        return out;
    }

    static Verdict parseVerdict(JsonValue response) {
        // The verdict may be nested under "verdict" or be the root object itself; it must carry a
        // decision that Action.fromCode recognizes.
        JsonValue verdict = response.has("verdict") ? response.get("verdict") : response;
        if (!verdict.isObject() || Action.fromCode(verdict.get("decision").asString(null)) == null) {
            throw new ModerationException(FailureKind.PROTOCOL_ERROR, 200, null, 0,
                    "response has no decision field", null);
        }
        return Verdict.fromJson(verdict);
    }

    String encodeSingle(ChatSubmission submission, long maxLatencyMillis) {
        return encodeSingle(submission, maxLatencyMillis, false);
    }

    private String encodeSingle(ChatSubmission submission, long maxLatencyMillis, boolean dryRun) {
        JsonWriter w = new JsonWriter();
        w.beginObject();
        writeSubmission(w, submission, maxLatencyMillis);
        // The dry_run field is written only when true, so normal requests omit it.
        if (dryRun) w.field("dry_run", true);
        w.end();
        return w.toString();
    }

    String encodeBatch(List<ChatSubmission> submissions, long maxLatencyMillis) {
        JsonWriter w = new JsonWriter();
        w.beginObject();
        w.field("project_id", api.projectId());
        w.field("provider", "minecraft");
        // Batch bodies repeat project_id and provider at the top level and inside every item,
        // because writeSubmission writes them for each one.
        w.name("items").beginArray();
        for (ChatSubmission submission : submissions) {
            w.beginObject();
            writeSubmission(w, submission, maxLatencyMillis);
            w.end();
        }
        w.end();
        w.end();
        return w.toString();
    }

    /**
     * Writes fields into an object the caller has already opened and will close. A null playerId
     * is sent as an empty author id, and the channel object is written only when it has an id or a
     * name.
     */
    private void writeSubmission(JsonWriter w, ChatSubmission submission, long maxLatencyMillis) {
        w.field("project_id", api.projectId());
        w.field("provider", "minecraft");
        w.field("source_kind", submission.sourceKind().code());
        w.field("text", submission.text());
        w.field("max_latency_ms", maxLatencyMillis);
        if (submission.externalRef() != null) {
            w.field("external_ref", submission.externalRef());
        }
        w.name("context").beginObject();
        w.name("author").beginObject();
        w.field("id", submission.playerId() == null ? "" : submission.playerId());
        if (submission.playerName() != null) {
            w.field("name", submission.playerName());
        }
        if (submission.staff()) {
            w.field("is_staff", true);
        }
        w.end();
        if (submission.channelId() != null || submission.channelName() != null) {
            w.name("channel").beginObject();
            w.field("id", submission.channelId() == null ? "" : submission.channelId());
            if (submission.channelName() != null) {
                w.field("name", submission.channelName());
            }
            w.field("kind", "chat");
            w.end();
        }
        if (!submission.previous().isEmpty()) {
            w.name("previous").beginArray();
            int index = 1;
            for (String previous : submission.previous()) {
                w.beginObject();
                // Each earlier message gets its own numbered ref in order, so ["hi", "bye"]
                // becomes user_1 "hi" and user_2 "bye".
                w.field("author_ref", "user_" + index);
                w.field("text", previous);
                w.end();
                index++;
            }
            w.end();
        }
        // Every submission is tagged with the fixed locale "ru".
        w.field("locale", "ru");
        w.end(); // context
    }

    private JsonValue call(String path, String body, String idempotencyScope) {
        // This check comes before the breaker, so a missing key or URL takes no half-open probe
        // slot, counts in no counter and does not touch the breaker.
        if (!api.configured()) {
            throw new ModerationException(FailureKind.BAD_KEY, 0, "missing_api_key", 0,
                    "api key or base url is not configured", null);
        }
        // In HALF_OPEN a successful acquire holds a probe slot until recordSuccess or
        // recordFailure below releases it.
        if (!breaker.tryAcquire()) {
            throw new ModerationException(FailureKind.CIRCUIT_OPEN, 0, null, 0,
                    "circuit breaker is open", null);
        }
        try {
            JsonValue value = execute(path, body, idempotencyScope);
            breaker.recordSuccess();
            sent.incrementAndGet();
            return value;
        } catch (ModerationException e) {
            failed.incrementAndGet();
            // The breaker decides from the kind whether the failure counts; quota, bad-key and
            // bad-request failures do not.
            breaker.recordFailure(e.kind());
            throw e;
        }
    }

    private JsonValue execute(String path, String body, String idempotencyScope) {
        HttpURLConnection connection = null;
        ScheduledFuture<?> abort = null;
        try {
            URL url = new URL(api.baseUrl() + path);
            connection = (HttpURLConnection) url.openConnection();
            if (socketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setConnectTimeout(api.connectTimeoutMillis());
            connection.setReadTimeout(api.readTimeoutMillis());
            connection.setDoOutput(body != null);
            connection.setUseCaches(false);
            // With redirects off, a 3xx reply reaches classify and, falling to its default branch
            // below 500, becomes PROTOCOL_ERROR.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", api.userAgent());
            connection.setRequestProperty("Authorization", "Bearer " + api.apiKey());
            if (body != null) {
                // Only POSTs get a key, and each gets a new random UUID, so no two requests share
                // one.
                connection.setRequestProperty("Idempotency-Key", idempotencyKey(idempotencyScope));
            }

            // Hard deadline watchdog: disconnects the connection unless the
            // request finishes before the hard timeout.
            abort = scheduleAbort(connection);

            if (body != null) {
                byte[] payload = body.getBytes("UTF-8");
                // The length is in UTF-8 bytes, not characters; a Cyrillic letter takes two bytes.
                connection.setFixedLengthStreamingMode(payload.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(payload);
                    out.flush();
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            String text = readBody(connection, status);
            // The ModerationException thrown here is unchecked, so it passes through the
            // IOException handlers below unchanged.
            if (status < 200 || status >= 300) {
                throw httpFailure(connection, status, text);
            }
            return parseJson(text, status);
        } catch (SocketTimeoutException e) {
            throw new ModerationException(FailureKind.TIMEOUT, 0, null, 0, "socket timeout", e);
        } catch (UnknownHostException e) {
            throw new ModerationException(FailureKind.OUTAGE, 0, null, 0, "unknown host", e);
        } catch (ConnectException e) {
            throw new ModerationException(FailureKind.OUTAGE, 0, null, 0, "connect refused", e);
        } catch (NoRouteToHostException e) {
            throw new ModerationException(FailureKind.OUTAGE, 0, null, 0, "no route to host", e);
        } catch (MalformedURLException e) {
            throw new ModerationException(FailureKind.BAD_REQUEST, 0, null, 0, "malformed base url", e);
        } catch (IOException e) {
            // A disconnect by the watchdog is recognized only by "closed" or "reset" in the
            // exception message; any other IOException is reported as an outage.
            if (isAbortedByWatchdog(e)) {
                throw new ModerationException(FailureKind.TIMEOUT, 0, null, 0, "hard timeout", e);
            }
            throw new ModerationException(FailureKind.OUTAGE, 0, null, 0, "transport failure", e);
        } finally {
            if (abort != null) {
                // cancel(false) does not interrupt a disconnect that has already started; the
                // remove-on-cancel policy drops the pending task from the queue.
                abort.cancel(false);
            }
        }
    }

    private static boolean isAbortedByWatchdog(IOException e) {
        String message = e.getMessage();
        return message != null && (message.contains("closed") || message.contains("reset"));
    }

    private ScheduledFuture<?> scheduleAbort(final HttpURLConnection connection) {
        return watchdog.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs on the single watchdog thread after hardTimeoutMillis. Disconnecting makes
                // the blocked read or write on the request thread fail with an IOException.
                connection.disconnect();
            }
        }, api.hardTimeoutMillis(), TimeUnit.MILLISECONDS);
    }

    private static JsonValue parseJson(String text, int status) {
        try {
            return JsonParser.parse(text);
        } catch (JsonException e) {
            // The status is kept so a 2xx reply with a non-JSON body can be told apart from a
            // transport failure.
            throw new ModerationException(FailureKind.PROTOCOL_ERROR, status, null, 0, "response is not valid json", e);
        }
    }

    /**
     * Reads the error object from "error" or the root. If parsing throws, only the status
     * classifies the failure. Status 401 with code invalid_api_key and message "bad key" gives
     * BAD_KEY and "http 401 invalid_api_key: bad key".
     */
    private static ModerationException httpFailure(HttpURLConnection connection, int status, String text) {
        String serverCode = null;
        String serverMessage = null;
        try {
            JsonValue root = JsonParser.parse(text);
            JsonValue error = root.has("error") ? root.get("error") : root;
            serverCode = error.get("code").asString(null);
            serverMessage = error.get("message").asString(null);
        } catch (RuntimeException ignored) {
            // Unreadable error body - classify by status.
            serverCode = null;
        }
        long retryAfter = retryAfterMillis(connection);
        FailureKind kind = classify(status, serverCode);
        String message = "http " + status + (serverCode == null ? "" : " " + serverCode)
                + (serverMessage == null ? "" : ": " + serverMessage);
        return new ModerationException(kind, status, serverCode, retryAfter, message, null);
    }

    /**
     * Maps an HTTP status plus the server's error code onto a failure kind.
     * The server code wins over the bare status when it is recognized.
     */
    static FailureKind classify(int status, String serverCode) {
        // Server codes are checked before the status, so a 429 carrying quota_exceeded becomes
        // QUOTA_EXCEEDED, which does not count against the breaker.
        if ("quota_exceeded".equals(serverCode) || "insufficient_quota".equals(serverCode)
                || "plan_limit_reached".equals(serverCode)) {
            return FailureKind.QUOTA_EXCEEDED;
        }
        if ("invalid_api_key".equals(serverCode) || "revoked_api_key".equals(serverCode)
                || "project_not_found".equals(serverCode)) {
            return FailureKind.BAD_KEY;
        }
        switch (status) {
            case 401:
            case 403:
                return FailureKind.BAD_KEY;
            case 402:
                return FailureKind.QUOTA_EXCEEDED;
            case 429:
                return FailureKind.RATE_LIMITED;
            case 408:
            case 504:
                return FailureKind.TIMEOUT;
            case 400:
            case 404:
            case 415:
            case 422:
                return FailureKind.BAD_REQUEST;
            default:
                // Unlisted statuses split at 500, so 503 becomes OUTAGE and 418 becomes
                // PROTOCOL_ERROR.
                return status >= 500 ? FailureKind.OUTAGE : FailureKind.PROTOCOL_ERROR;
        }
    }

    private static long retryAfterMillis(HttpURLConnection connection) {
        String header = connection.getHeaderField("Retry-After");
        if (header == null) {
            return 0;
        }
        try {
            // Only whole seconds are understood, so "5" gives 5000; an HTTP date or other text
            // gives 0.
            return Long.parseLong(header.trim()) * 1000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readBody(HttpURLConnection connection, int status) throws IOException {
        // Statuses of 400 and above are read from the error stream, which can be null, and the
        // empty body then falls back to classification by status.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[2048];
            int read;
            int total = 0;
            while ((read = stream.read(buffer)) > 0) {
                total += read;
                // The size check runs before the chunk is kept, so a body of exactly 1048576 bytes
                // is accepted and one more byte is rejected.
                if (total > 1024 * 1024) {
                    throw new ModerationException(FailureKind.PROTOCOL_ERROR, status, null, 0,
                            "response larger than 1048576 bytes", null);
                }
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            stream.close();
        }
    }

    /**
     * Keys take the form scope:UUID, for example playerId:UUID; a null or empty scope gives a bare
     * UUID.
     */
    private static String idempotencyKey(String scope) {
        String suffix = UUID.randomUUID().toString();
        if (scope == null || scope.isEmpty()) {
            return suffix;
        }
        return scope + ":" + suffix;
    }

    @Override
    public void close() {
        // closed is set first, so later submits fail with "client closed". shutdownNow interrupts
        // running workers and discards both queued requests and pending watchdog disconnects.
        closed = true;
        pool.shutdownNow();
        watchdog.shutdownNow();
    }
}
