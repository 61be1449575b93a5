package dev.pellezo.automod.core;

import dev.pellezo.automod.StandIn;
import dev.pellezo.automod.core.batch.BatchQueue;
import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.model.Action;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.DecidedBy;
import dev.pellezo.automod.core.model.Verdict;
import dev.pellezo.automod.core.net.FailureKind;
import dev.pellezo.automod.core.net.ModerationClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Remote completion, degradation, ordered delivery and batches against the API stand-in. */
class RemoteTest {
    /**
     * Shared by all tests except the slow-API test. It is started on port 0, and its address is
     * then read from api.url.
     */
    private static StandIn api;

    @BeforeAll
    static void start() throws Exception {
        api = StandIn.api(0);
    }

    @AfterAll
    static void stop() throws Exception {
        api.close();
    }

    /**
     * The extra text is spliced in after the api object and before the closing brace, so it must
     * be empty or begin with a comma, as in ", \"local_rules\": {...}".
     */
    static AutomodConfig config(String url, String extra) {
        return AutomodConfig.parse("{\"api\": {\"base_url\": \"" + url + "\", \"api_key\": \"" + StandIn.KEY
                + "\", \"project_id\": \"" + StandIn.PROJECT + "\"}" + extra + "}");
    }

    static LocalAnalysis analyze(AutomodCore core, String player, String text) {
        return core.analyze(ChatSubmission.builder().playerId(player).text(text).build());
    }

    @Test
    void remoteVerdictsBecomeOutcomesAndAreCached() throws Exception {
        // No local_rules are configured here, so every word in these texts is left for the API to
        // judge.
        AutomodCore core = AutomodCore.create(config(api.url, ""));
        LocalAnalysis censored = analyze(core, "remote", "you darn noob");
        // needsRemote must hold before the analysis is handed to requestRemote.
        assertTrue(censored.needsRemote());
        // The 2000 is the hold window passed to requestRemote; the 5-second get only bounds how
        // long the test itself waits.
        ChatOutcome rewrite = core.requestRemote(censored, 2000).toCompletableFuture().get(5, TimeUnit.SECONDS);
        assertEquals(ChatOutcome.Kind.REWRITE, rewrite.kind());
        assertEquals("you **** ****", rewrite.text());
        // The request carries the hold window it was given as its latency budget.
        api.await("max_latency_ms=2000");
        // The same text, analysed again, is answered from the cache without any request, which
        // shows that the remote verdict was stored.
        assertEquals(DecidedBy.CACHE, analyze(core, "remote", "you darn noob").outcome().verdict().decidedBy());
        // awaitRemote is the blocking form and returns the ChatOutcome directly instead of a
        // stage.
        ChatOutcome blocked = core.awaitRemote(analyze(core, "remote", "scum"), 2000);
        assertEquals(ChatOutcome.Kind.BLOCK, blocked.kind());
        assertEquals("Message insults another player.", blocked.reasonPublic());
        // On its own, "noob" gets BLOCK from the API, while inside "you darn noob" it was only
        // masked, so the API judges the whole message.
        assertEquals(ChatOutcome.Kind.BLOCK, core.awaitRemote(analyze(core, "remote", "noob"), 2000).kind());
        assertTrue(core.awaitRemote(analyze(core, "remote", "buy gold"), 2000).isPass());
        core.close();
    }

    @Test
    void aVerdictPastTheHoldWindowDegradesAndReachesTheListener() throws Exception {
        // The 700 ms delay on every answer is longer than the 100 ms hold windows used below, so
        // each verdict here arrives late.
        try (StandIn slow = StandIn.api(0, "--delay-ms", "700")) {
            AutomodCore core = AutomodCore.create(config(slow.url, ""));
            BlockingQueue<Verdict> late = new LinkedBlockingQueue<>();
            // The listener is called with the verdict that arrives after its hold window has
            // already closed.
            core.lateVerdictListener((message, verdict) -> late.add(verdict));
            ChatOutcome outcome = core.requestRemote(analyze(core, "late", "you darn noob"), 100)
                    .toCompletableFuture().get(5, TimeUnit.SECONDS);
            // With no local rules and the remote timed out, the degraded outcome passes the
            // message; its reason code records TIMEOUT.
            assertTrue(outcome.isPass());
            assertEquals(FailureKind.TIMEOUT.code(), outcome.verdict().reasonCode());
            assertEquals(Action.CENSOR, late.poll(5, TimeUnit.SECONDS).action());
            // A second late request is also answered in degraded form rather than blocking until
            // the real verdict arrives.
            assertTrue(core.awaitRemote(analyze(core, "late", "darn"), 100).verdict().degraded());
            // Waiting for that late verdict leaves the hold timers free: another window ends on time.
            assertTrue(core.requestRemote(analyze(core, "late", "noob"), 100)
                    .toCompletableFuture().get(400, TimeUnit.MILLISECONDS).verdict().degraded());
            assertEquals(Action.CENSOR, late.poll(5, TimeUnit.SECONDS).action());
            core.close();
        }
    }

    @Test
    void failuresTakeTheOutcomeTheMatrixNames() {
        // Both terms have severity 0.3, below the default local block severity of 0.85, so a local
        // hit censors instead of blocking.
        String rules = ", \"local_rules\": {\"deny_terms\": ["
                + "{\"term\": \"heck\", \"category\": \"profanity\", \"severity\": 0.3, \"hard\": false},"
                + "{\"term\": \"hunt\", \"category\": \"threat\", \"severity\": 0.3, \"hard\": false}]}";
        // Outage with the default matrix: only the local rules decide, and every local hit censors.
        AutomodCore down = AutomodCore.create(config("http://127.0.0.1:1", rules));
        ChatOutcome local = down.awaitRemote(analyze(down, "degraded", "oh heck"), 2000);
        assertEquals("oh ****", local.text());
        assertTrue(down.awaitRemote(analyze(down, "degraded", "hello"), 2000).isPass());
        // A suspected safety-hard category is queued for review whatever the failure.
        assertEquals(Action.REVIEW, down.awaitRemote(analyze(down, "degraded", "I hunt you"), 2000).verdict().action());
        down.close();
        // Setting on_outage to block makes even clean text such as "hello" blocked while the API
        // cannot be reached.
        AutomodCore strict = AutomodCore.create(config("http://127.0.0.1:1", rules + ", \"degradation\": {\"on_outage\": \"block\"}"));
        assertEquals(ChatOutcome.Kind.BLOCK, strict.awaitRemote(analyze(strict, "degraded", "hello"), 2000).kind());
        strict.close();
        // A refused key passes by default.
        AutomodCore badKey = AutomodCore.create(AutomodConfig.parse("{\"api\": {\"base_url\": \"" + api.url
                + "\", \"api_key\": \"wrong\", \"project_id\": \"" + StandIn.PROJECT + "\"}}"));
        ChatOutcome outcome = badKey.awaitRemote(analyze(badKey, "degraded", "scum"), 2000);
        assertTrue(outcome.isPass());
        assertEquals(FailureKind.BAD_KEY.code(), outcome.verdict().reasonCode());
        badKey.close();
    }

    @Test
    void outcomesAreDeliveredInMessageOrder() throws Exception {
        AutomodCore core = AutomodCore.create(config(api.url, ""));
        LocalAnalysis first = analyze(core, "ordered", "first");
        LocalAnalysis second = analyze(core, "ordered", "second");
        // This future is completed by hand, so the first message stays undecided for as long as
        // the test chooses.
        CompletableFuture<ChatOutcome> slow = new CompletableFuture<>();
        List<String> delivered = Collections.synchronizedList(new ArrayList<>());
        // Runnable::run runs each callback on the thread that completes the future, so the
        // deliveries happen inline.
        core.deliverOrdered(first, slow, outcome -> delivered.add("first"), Runnable::run);
        core.deliverOrdered(second, core.requestRemote(second, 1500), outcome -> delivered.add("second"), Runnable::run);
        // Within 500 ms the second message's remote request has had time to finish. Its delivery
        // must still wait behind the first message.
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), delivered);
        // Completing the first future on this thread releases both callbacks inline, in message
        // order, before the next assertion runs.
        slow.complete(ChatOutcome.pass());
        assertEquals(Arrays.asList("first", "second"), delivered);
        core.close();
    }

    @Test
    void batchesAreCutBySizeAndWindowAndAnsweredInItemOrder() throws Exception {
        // The client is used here without a core, so batches go straight to submitBatch.
        ModerationClient client = new ModerationClient(config(api.url, ""));
        BlockingQueue<List<String>> answered = new LinkedBlockingQueue<>();
        // The first two arguments are the batch size limit of 3 and a 200 ms window; the handler
        // runs once for each cut batch.
        BatchQueue<ChatSubmission> queue = new BatchQueue<>(3, 200, 16, batch -> {
            List<String> decisions = new ArrayList<>();
            try {
                // get blocks the batch thread until the whole batch is answered; the verdicts are
                // read back in item order.
                for (Verdict verdict : client.submitBatch(batch, 1000).get()) decisions.add(verdict.action().code());
            } catch (Exception e) {
                // A failure is added to the list as text, so a mismatch in the assertion shows the
                // error itself.
                decisions.add(e.toString());
            }
            answered.add(decisions);
        }, "batch-test");
        // With five items and a size limit of 3, the first batch is cut at three items and the
        // last two are sent when the 200 ms window ends.
        for (String text : new String[] {"hello", "darn it", "noob", "buy gold", "fine"}) {
            queue.offer(ChatSubmission.builder().playerId("batched").text(text).build());
        }
        assertEquals(Arrays.asList("allow", "censor", "review"), answered.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("flag", "allow"), answered.poll(5, TimeUnit.SECONDS));
        assertNotNull(api.await("POST /v1/moderate/batch -> 200"));
        // Closing flushes what the queue still holds, and that flush can wait for its answers.
        queue.offer(ChatSubmission.builder().playerId("batched").text("noob").build());
        queue.close();
        assertEquals(Collections.singletonList("review"), answered.poll(5, TimeUnit.SECONDS));
        client.close();
        // Items still in the inbox when the queue closes are flushed in batches of at most maxSize.
        CompletableFuture<Void> busy = new CompletableFuture<>();
        BlockingQueue<List<String>> flushed = new LinkedBlockingQueue<>();
        // With a size limit of 1, and a handler that blocks until busy completes, the three items
        // are still waiting when close is called.
        BatchQueue<String> closing = new BatchQueue<>(1, 200, 16, batch -> {
            busy.join();
            flushed.add(batch);
        }, "batch-close");
        for (String text : new String[] {"a", "b", "c"}) {
            assertTrue(closing.offer(text));
        }
        // close returns while the handler is still blocked, because busy is completed only
        // afterwards on this same thread.
        closing.close();
        busy.complete(null);
        for (String text : new String[] {"a", "b", "c"}) {
            assertEquals(Collections.singletonList(text), flushed.poll(5, TimeUnit.SECONDS));
        }
    }
}
