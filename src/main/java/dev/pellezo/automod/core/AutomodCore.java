/*
 * Moderates chat messages in two stages. analyze works locally, through an exact-text cache, a
 * normalized-text cache and a rule prefilter, and returns either a final outcome or a hold marker.
 * For a hold, the caller then runs requestRemote (asynchronous) or awaitRemote (blocking) to ask
 * the moderation client within a hold window. Remote verdicts that are not degraded are cached,
 * and a verdict that arrives after degrade has already answered goes to the late listener.
 * deliverOrdered sends each outcome through a per-player queue so one player's messages come out
 * in order. One daemon scheduler thread runs both the hold timers and the late-verdict polling,
 * and close shuts it down together with the client and the queues.
 */
package dev.pellezo.automod.core;

import dev.pellezo.automod.core.cache.CacheStats;
import dev.pellezo.automod.core.cache.VerdictCache;
import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.config.DegradeAction;
import dev.pellezo.automod.core.match.LocalPrefilter;
import dev.pellezo.automod.core.match.LocalRules;
import dev.pellezo.automod.core.match.PrefilterResult;
import dev.pellezo.automod.core.model.Action;
import dev.pellezo.automod.core.model.Category;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.DecidedBy;
import dev.pellezo.automod.core.model.Hit;
import dev.pellezo.automod.core.model.ReasonMessages;
import dev.pellezo.automod.core.model.Span;
import dev.pellezo.automod.core.model.Verdict;
import dev.pellezo.automod.core.net.CircuitBreaker;
import dev.pellezo.automod.core.net.FailureKind;
import dev.pellezo.automod.core.net.ModerationClient;
import dev.pellezo.automod.core.net.ModerationException;
import dev.pellezo.automod.core.text.Normalized;
import dev.pellezo.automod.core.text.TextNormalizer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Фасад модерации чата — единственный вход ядра.
 *
 * <p>{@link #analyze} не дёргает сеть, {@link #requestRemote} только ставит задачу в
 * {@link ModerationClient} и сразу возвращает обещание, {@link #awaitRemote} ждёт ответа блокирующе.
 *
 * <p>Лайв-перезагрузка правил ({@link #applyLocalRules}) переключает префильтр одним volatile-полем.
 */
public final class AutomodCore implements Closeable {

    /**
     * Вызывается, когда вердикт API пришёл уже после того, как исход сообщения был выдан без него.
     */
    public interface LateVerdictListener {
        /**
         * Not called for null or ALLOW verdicts, because notifyLate filters them out before
         * calling.
         */
        void onLateVerdict(ChatSubmission message, Verdict verdict);
    }

    private final AutomodConfig config;
    private final TextNormalizer normalizer;
    private final VerdictCache cache;
    private final ModerationClient client;
    /**
     * Delivery queues are keyed by player id; deliverOrdered maps a null id to the empty string,
     * so all such messages share one chain.
     */
    private final PlayerFifo fifo = new PlayerFifo();
    /**
     * This single thread fires hold-window expiries and runs the late polling in watchLate, so a
     * task that blocked on it would delay every pending hold timer.
     */
    private final ScheduledExecutorService scheduler;

    /** Горячее переключение: лайв-перезагрузка правил меняет только это поле. */
    private volatile LocalPrefilter prefilter;
    /**
     * notifyLate reads this once into a local, so a concurrent change to null between its check
     * and its call cannot cause a null call.
     */
    private volatile LateVerdictListener lateVerdictListener;

    private AutomodCore(AutomodConfig config, ModerationClient client) {
        this.config = config;
        this.normalizer = new TextNormalizer(config.normalizer());
        // The same normalizer instance is handed to the rule parser and used on messages.
        LocalRules rules = LocalRules.fromJson(config.localRulesJson(), normalizer);
        this.prefilter = new LocalPrefilter(rules);
        // The cache gets the rules namespace and the normalizer signature alongside the sizes and
        // TTLs for its main and hot tiers; applyLocalRules later rebinds only the namespace.
        this.cache = new VerdictCache(
                rules.cacheNamespace(),
                config.normalizer().signature(),
                config.cache().capacity(),
                config.cache().ttlMillis(),
                config.cache().hotCapacity(),
                config.cache().hotTtlMillis());
        this.client = client;
        // Threads are daemons named automod-hold, so a pending timer does not keep the JVM alive.
        this.scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "automod-hold");
                thread.setDaemon(true);
                return thread;
            }
        });
        ((ScheduledThreadPoolExecutor) scheduler).setRemoveOnCancelPolicy(true);
    }

    /** Ядро со своим клиентом модерации по настройкам. */
    public static AutomodCore create(AutomodConfig config) {
        // The client is built from the same config, and close() closes it.
        return new AutomodCore(config, new ModerationClient(config));
    }

    /** Ядро с готовым клиентом. */
    public static AutomodCore create(AutomodConfig config, ModerationClient client) {
        // The passed client is closed by close() as well.
        return new AutomodCore(config, client);
    }

    public AutomodConfig config() {
        return config;
    }

    public TextNormalizer normalizer() {
        return normalizer;
    }

    /**
     * Returns the prefilter current at this moment; a later applyLocalRules replaces the field, so
     * a reference kept from here may go stale after a reload.
     */
    public LocalPrefilter prefilter() {
        return prefilter;
    }

    public VerdictCache cache() {
        return cache;
    }

    public ModerationClient client() {
        return client;
    }

    public CacheStats cacheStats() {
        return cache.stats();
    }

    public CircuitBreaker.State breakerState() {
        return client.breaker().state();
    }

    /**
     * Setting null turns late notification off: watchLate then schedules no polling, and
     * notifyLate drops verdicts.
     */
    public void lateVerdictListener(LateVerdictListener listener) {
        this.lateVerdictListener = listener;
    }

    /**
     * Лайв-перезагрузка локальных правил: переключает префильтр и переименовывает пространство
     * кеша (см. {@code VerdictCache.rebindNamespace}). {@code null} означает пустые правила.
     */
    public void applyLocalRules(LocalRules rules) {
        // Null becomes the empty rule set, so neither the prefilter nor the cache namespace is
        // ever built from null.
        LocalRules effective = rules == null ? LocalRules.empty() : rules;
        // One volatile write publishes the fully built prefilter, so readers never see one that is
        // only half set up.
        this.prefilter = new LocalPrefilter(effective);
        cache.rebindNamespace(effective.cacheNamespace());
    }

    /** Забыть очередь доставки игрока (см. PlayerFifo). */
    public void forgetPlayer(String playerId) {
        fifo.forget(playerId);
    }

    // --- Горячий путь, чат ------------------------------------------------------------------

    /**
     * Локальная половина модерации: точный кеш, нормализация, кеш по нормализованному тексту,
     * префильтр. Сеть не трогает. Возвращает готовый исход либо метку «нужен ответ API».
     */
    public LocalAnalysis analyze(ChatSubmission submission) {
        // Checks run in this order: disabled, staff exemption, blank text, exact cache, folded
        // cache, prefilter, API presence. The first one that decides returns. The first three
        // return with null normalized text and a null prefilter result.
        if (!config.enabled()) {
            return new LocalAnalysis(submission, null, null, ChatOutcome.pass());
        }
        if (submission.staff() && !config.chat().moderateStaff()) {
            return new LocalAnalysis(submission, null, null, ChatOutcome.pass());
        }
        String text = submission.text();
        // String.trim strips only characters up to U+0020, so a message made only of other Unicode
        // spaces is not treated as empty here.
        if (text.trim().isEmpty()) {    // пустое сообщение проверять нечего
            return new LocalAnalysis(submission, null, null, ChatOutcome.pass());
        }

        // The raw-text lookup comes first. On a hit the text is still folded, because outcomeOf
        // needs the normalized form to mask a CENSOR verdict that carries no masked text.
        Verdict hot = cache.lookupExact(text);
        if (hot != null) {
            Normalized normalized = normalizer.fold(text);
            // No prefilter result is passed on, so masking of a cached CENSOR verdict can only use
            // the verdict's own spans or fall back to blanking the whole text.
            return new LocalAnalysis(submission, normalized, null, outcomeOf(asCached(hot), normalized, null));
        }

        // Folding happens once here, and the result feeds the folded lookup, the scan and any
        // cache store below.
        Normalized normalized = normalizer.fold(text);
        Verdict cached = cache.lookupFolded(normalized);
        if (cached != null) {
            return new LocalAnalysis(submission, normalized, null, outcomeOf(asCached(cached), normalized, null));
        }

        // The scan uses whatever prefilter the field holds at this read.
        PrefilterResult result = prefilter.scan(normalized);

        // This is checked before the severity branch, so an allow-listed message never reaches the
        // block or censor tests.
        if (result.allowListed()) {
            // Совпадение с allow-list: разрешить без API и закешировать вердикт.
            Verdict verdict = Verdict.builder()
                    .action(Action.ALLOW)
                    .violation(false)
                    .confidence(1.0f)
                    .decidedBy(DecidedBy.RULES)
                    .reasonCode("allow_list")
                    .policyId(prefilter.rules().policyId())
                    .policyVersion(prefilter.rules().policyVersion())
                    .build();
            // The verdict is stored with both the raw and the folded form, so a later message can
            // hit one of the two lookups above.
            cache.store(text, normalized, verdict);
            return new LocalAnalysis(submission, normalized, result, ChatOutcome.pass(verdict));
        }

        if (result.matched()) {
            // A hard hit blocks regardless of severity. Otherwise severity is compared with the
            // block threshold first and then the censor threshold. Example: with block 3 and
            // censor 2, severity 3 gives DELETE, 2 gives CENSOR, and 1 falls through to the API
            // check below.
            boolean block = result.hard() || result.maxSeverity() >= config.chat().localBlockSeverity();
            boolean censor = !block && result.maxSeverity() >= config.chat().localCensorSeverity();
            if (block || censor) {
                // Совпадение достаточной серьёзности: решено локально.
                Verdict verdict = localVerdict(result, block ? Action.DELETE : Action.CENSOR, normalized);
                cache.store(text, normalized, verdict);
                return new LocalAnalysis(submission, normalized, result, outcomeOf(verdict, normalized, result));
            }
        }

        // Matches below the censor threshold and unmatched text both reach this point. Without a
        // configured API they pass with no verdict, so nothing is cached for them.
        if (!config.api().configured()) {
            // API не настроен — то, что не решено локально, пропускаем.
            return new LocalAnalysis(submission, normalized, result, ChatOutcome.pass());
        }

        // Локально не решено — нужен ответ API.
        return new LocalAnalysis(submission, normalized, result, ChatOutcome.hold());
    }

    /** Полный горячий путь: hold-окно из настроек чата. */
    public CompletionStage<ChatOutcome> requestRemote(LocalAnalysis analysis) {
        return requestRemote(analysis, config.chat().holdMillis());
    }

    /**
     * Ставит запрос в {@link ModerationClient} и возвращает обещание исхода. Окно ожидания
     * отсчитывает ядро своим планировщиком; по его истечении исход деградирует с TIMEOUT.
     */
    public CompletionStage<ChatOutcome> requestRemote(LocalAnalysis analysis, long holdMillis) {
        // The promise is completed by whichever comes first: the expiry timer, the call's
        // completion, or an immediate refusal. CompletableFuture.complete ignores later attempts
        // and returns false for them.
        CompletableFuture<ChatOutcome> promise = new CompletableFuture<>();
        CompletableFuture<Verdict> call;
        try {
            call = CompletableFuture.supplyAsync(new Supplier<Verdict>() {
                @Override
                public Verdict get() {
                    return client.moderate(analysis.submission(), holdMillis);
                }
            }, client.executor());
        } catch (RejectedExecutionException e) {
            // If the client executor refuses the task, the message degrades with OVERLOADED
            // straight away, and no timer is started.
            promise.complete(degrade(FailureKind.OVERLOADED, analysis));
            return promise;
        } catch (ModerationException e) {
            // отказ пришёл сразу — ждать нечего.
            promise.complete(degrade(e.kind(), analysis));
            return promise;
        }

        // Таймер страхует обещание: по истечении окна исход деградирует, а вердикт,
        // пришедший позже, уходит в LateVerdictListener.
        final ScheduledFuture<?> expiry = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // This runs on the scheduler thread. If the call already completed the promise,
                // this complete does nothing. The delay is at least 1 ms, so a zero or negative
                // hold still goes through the timer.
                promise.complete(degrade(FailureKind.TIMEOUT, analysis));
            }
        }, Math.max(1, holdMillis), TimeUnit.MILLISECONDS);

        // This runs when the call ends, whether it succeeds or fails. The timer is cancelled
        // first, and with remove-on-cancel set the cancelled task leaves the scheduler queue at
        // once.
        call.whenComplete(new BiConsumer<Verdict, Throwable>() {
            @Override
            public void accept(Verdict verdict, Throwable throwable) {
                expiry.cancel(false);
                if (throwable != null) {
                    // A failure after the window has closed changes nothing: complete returns
                    // false, and failures are never sent to the late listener.
                    promise.complete(degrade(kindOf(throwable), analysis));
                    return;
                }
                // The verdict is cached even when the window has already passed, so a late verdict
                // still serves later identical messages.
                storeRemote(analysis, verdict);
                boolean firstToComplete = promise.complete(outcomeOf(verdict, analysis.normalized(), analysis.prefilter()));
                // False means the timer already answered with a degraded outcome, so the real
                // verdict goes to the late listener instead.
                if (!firstToComplete) {
                    notifyLate(analysis.submission(), verdict);
                }
            }
        });
        return promise;
    }

    /**
     * Блокирующее ожидание ответа в пределах окна. Вердикт, пришедший после окна, уходит в
     * {@link LateVerdictListener}.
     */
    public ChatOutcome awaitRemote(LocalAnalysis analysis) {
        return awaitRemote(analysis, config.chat().holdMillis());
    }

    /**
     * Blocking counterpart of requestRemote: the caller's thread waits on the future instead of
     * using a scheduler timer, and a call that times out is handed to watchLate rather than
     * cancelled.
     */
    public ChatOutcome awaitRemote(LocalAnalysis analysis, long holdMillis) {
        Future<Verdict> call;
        try {
            call = client.submit(analysis.submission(), holdMillis);
        } catch (ModerationException e) {
            // A refusal at submission degrades with the failure kind the exception carries.
            return degrade(e.kind(), analysis);
        }
        try {
            // The wait is at least 1 ms, as in requestRemote, so a zero hold still gives the call
            // one chance to answer.
            Verdict verdict = call.get(Math.max(1, holdMillis), TimeUnit.MILLISECONDS);
            storeRemote(analysis, verdict);
            return outcomeOf(verdict, analysis.normalized(), analysis.prefilter());
        } catch (TimeoutException e) {
            // The call keeps running; watchLate polls it on the scheduler and reports its verdict
            // if it arrives before the hard timeout.
            watchLate(analysis, call);
            return degrade(FailureKind.TIMEOUT, analysis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the call is cancelled because no
            // one will read it; the outcome is reported as TIMEOUT.
            Thread.currentThread().interrupt();
            call.cancel(true);
            return degrade(FailureKind.TIMEOUT, analysis);
        } catch (ExecutionException e) {
            // kindOf searches the cause chain for a ModerationException, and anything else becomes
            // OUTAGE.
            return degrade(kindOf(e.getCause()), analysis);
        }
    }

    // --- Per-player FIFO --------------------------------------------------------------------

    /**
     * Упорядоченная доставка: исходы сообщений одного игрока доставляются в порядке его сообщений.
     */
    public void deliverOrdered(LocalAnalysis analysis,
                               CompletionStage<ChatOutcome> outcome,
                               Consumer<ChatOutcome> deliver,
                               Executor main) {
        ChatSubmission submission = analysis.submission();
        String playerId = submission.playerId();
        // A null player id is queued under the empty-string key, so all such messages are ordered
        // in one chain shared among them.
        fifo.enqueue(playerId == null ? "" : playerId, outcome, deliver, main);
    }

    public int pendingChains() {
        // Reports the number of chains that PlayerFifo counts as active.
        return fifo.activeChains();
    }

    // --- Degrade ----------------------------------------------------------------------------

    /**
     * Исход без вердикта API: действие берётся из матрицы деградации по виду сбоя и подозреваемой
     * категории. Цензура маскирует совпадения префильтра, а без них — сообщение целиком.
     */
    public ChatOutcome degrade(FailureKind kind, LocalAnalysis analysis) {
        // Without a prefilter result the suspected category is null, so the degradation matrix is
        // asked with a null category.
        PrefilterResult result = analysis.prefilter();
        Category suspected = result == null ? null : result.topCategory();
        DegradeAction action = config.degradation().forKindAndCategory(kind, suspected);
        Normalized normalized = analysis.normalized();
        // BLOCK, QUEUE_REVIEW, CENSOR and LOCAL_ONLY are handled explicitly; any other action
        // value passes with a degraded ALLOW verdict.
        switch (action) {
            case BLOCK:
                // The same fixed text serves both as the reason shown to the player and as the
                // reason inside the DELETE verdict.
                return ChatOutcome.block("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.",
                        degradedVerdict(Action.DELETE, kind, suspected,
                                "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435."));
            case QUEUE_REVIEW:
                return ChatOutcome.block("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u043c\u043e\u0434\u0435\u0440\u0430\u0442\u043e\u0440\u0443.",
                        degradedVerdict(Action.REVIEW, kind, suspected,
                                "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u043c\u043e\u0434\u0435\u0440\u0430\u0442\u043e\u0440\u0443."));
            case CENSOR: {
                // Without prefilter spans or normalized text, the whole raw message is blanked
                // with whitespace kept. Example: with mask char '*', "ab cd" becomes "** **".
                List<Span> spans = result == null ? new ArrayList<Span>() : result.spans();
                String masked = !spans.isEmpty() && normalized != null
                        ? TextMasker.mask(normalized, spans, config.chat().maskChar(), true)
                        : blankOut(analysis.submission().text());
                // Truncation to maxMessageChars is applied after masking, so the limit holds for
                // the text that is actually sent.
                return ChatOutcome.rewrite(
                        TextMasker.truncate(masked, config.chat().maxMessageChars()),
                        degradedVerdict(Action.CENSOR, kind, suspected,
                                "\u0427\u0430\u0441\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0441\u043a\u0440\u044b\u0442\u0430 \u043f\u0440\u0430\u0432\u0438\u043b\u0430\u043c\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430."),
                        "\u0427\u0430\u0441\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0441\u043a\u0440\u044b\u0442\u0430 \u043f\u0440\u0430\u0432\u0438\u043b\u0430\u043c\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430.");
            }
            case LOCAL_ONLY:
                // Unlike analyze, any match below block severity is censored here, even one under
                // the censor threshold. Example: with censor threshold 2, a severity-1 match is
                // held for the API by analyze but censored under LOCAL_ONLY.
                if (result != null && result.matched() && normalized != null) {
                    Action localAction = result.hard()
                            || result.maxSeverity() >= config.chat().localBlockSeverity()
                            ? Action.DELETE : Action.CENSOR;
                    Verdict verdict = localVerdict(result, localAction, normalized);
                    return outcomeOf(verdict, normalized, result);
                }
                // With no usable match the message passes, and the degraded ALLOW verdict still
                // records the failure kind as its reason code.
                return ChatOutcome.pass(degradedVerdict(Action.ALLOW, kind, suspected, null));
            default:
                return ChatOutcome.pass(degradedVerdict(Action.ALLOW, kind, suspected, null));
        }
    }

    // --- Проекция вердикта ------------------------------------------------------------------

    /**
     * Проекция вердикта на исход чата. Наказания здесь не исполняются.
     */
    public ChatOutcome outcomeOf(Verdict verdict, Normalized normalized, PrefilterResult result) {
        // A null verdict gives the shared undecided pass, with no verdict attached.
        if (verdict == null) {
            return ChatOutcome.pass();
        }
        if (config.dryRun()) {            // пробный режим: только пропуск с вердиктом
            return ChatOutcome.pass(verdict);
        }
        // The reason is computed before the switch. ALLOW and FLAG ignore it, and REVIEW uses its
        // own fixed text.
        String reason = reasonFor(verdict);
        switch (verdict.action()) {
            case ALLOW:
            case FLAG:
                return ChatOutcome.pass(verdict);
            case CENSOR: {
                // A mask already in the verdict wins. Only when the verdict has none and
                // normalized text exists is a mask built here.
                String masked = verdict.maskedText();
                if (masked == null && normalized != null) {
                    List<Span> spans = maskSpans(verdict, result);
                    // Spans come from the verdict, otherwise from the prefilter result. With
                    // neither, the raw text is blanked whole.
                    masked = spans.isEmpty() ? blankOut(normalized.raw())
                            : TextMasker.mask(normalized, spans, config.chat().maskChar(), true);
                }
                // This is still null only when the verdict had no mask and no normalized text was
                // given, so the message is blocked rather than shown unmasked.
                if (masked == null) {
                    return ChatOutcome.block(reason, verdict);
                }
                return ChatOutcome.rewrite(
                        TextMasker.truncate(masked, config.chat().maxMessageChars()),
                        verdict, reason);
            }
            case REVIEW:
                // REVIEW keeps the message out of chat with a fixed notice instead of the category
                // reason.
                return ChatOutcome.block("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u043c\u043e\u0434\u0435\u0440\u0430\u0442\u043e\u0440\u0443.", verdict);
            default:
                // Any action not listed above, DELETE included, blocks with the reason derived
                // from the verdict.
                return ChatOutcome.block(reason, verdict);
        }
    }

    /** Места маскировки: из вердикта, иначе из совпадений префильтра. */
    private List<Span> maskSpans(Verdict verdict, PrefilterResult result) {
        // Spans are copied into a new list, so changes to the returned list do not reach the
        // verdict's list or the prefilter's list.
        List<Span> spans = new ArrayList<Span>();
        // Verdict spans win outright; prefilter spans are never merged with them.
        if (!verdict.maskSpans().isEmpty()) {
            spans.addAll(verdict.maskSpans());
            return spans;
        }
        if (result != null) {
            spans.addAll(result.spans());
        }
        return spans;
    }

    /**
     * Builds a RULES verdict with full confidence from the scan, adding every hit and its category
     * in the order the hits are listed. Policy id and version are read from the prefilter current
     * at call time.
     */
    private Verdict localVerdict(PrefilterResult result, Action action, Normalized normalized) {
        Category top = result.topCategory();
        Verdict.Builder builder = Verdict.builder()
                .action(action)
                .violation(true)
                .topCategory(top)
                .severity(result.maxSeverity())
                .confidence(1.0f)
                .decidedBy(DecidedBy.RULES)
                .reasonCode("local_rule")
                .reasonPublic(ReasonMessages.forCategory(top))
                .policyId(prefilter.rules().policyId())
                .policyVersion(prefilter.rules().policyVersion());
        for (Hit hit : result.hits()) {
            builder.addHit(hit);
            builder.addCategory(hit.category());
        }
        // Only CENSOR gets a precomputed mask, already truncated to the chat limit, so outcomeOf
        // uses it as is.
        if (action == Action.CENSOR && normalized != null) {
            String masked = TextMasker.mask(normalized, result.spans(), config.chat().maskChar(), true);
            builder.maskedText(TextMasker.truncate(masked, config.chat().maxMessageChars()));
        }
        return builder.build();
    }

    private Verdict degradedVerdict(Action action, FailureKind kind, Category suspected, String reasonPublic) {
        // Degraded verdicts have zero confidence, carry the failure kind's code as their reason
        // code, and count as a violation for every action except ALLOW.
        return Verdict.builder()
                .action(action)
                .violation(action != Action.ALLOW)
                .topCategory(suspected)
                .confidence(0.0f)
                .degraded(true)
                .decidedBy(DecidedBy.FAILURE_MODE)
                .reasonCode(kind.code())
                .reasonPublic(reasonPublic)
                .build();
    }

    // --- Внутреннее -------------------------------------------------------------------------

    private void storeRemote(LocalAnalysis analysis, Verdict verdict) {
        // Null and degraded verdicts are skipped, so a failure outcome is never cached against the
        // message text.
        if (verdict == null || verdict.degraded()) {
            return;
        }
        cache.store(analysis.submission().text(), analysis.normalized(), verdict);
    }

    private void watchLate(final LocalAnalysis analysis, final Future<Verdict> call) {
        if (lateVerdictListener == null) {      // некому отдавать
            return;
        }
        // The deadline counts from the moment the hold timed out, so the verdict can be reported
        // up to roughly holdMillis plus hardTimeoutMillis after the request.
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(config.api().hardTimeoutMillis());
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Waits up to hardTimeoutMillis more by checking the call every 10 ms, so the one
                // scheduler thread is never blocked and the hold timers still fire on time.
                if (!call.isDone() && System.nanoTime() - deadline < 0) {
                    // The same Runnable schedules itself again. The deadline test uses the
                    // difference of two nanoTime values, the form that stays correct if the
                    // counter wraps.
                    scheduler.schedule(this, 10, TimeUnit.MILLISECONDS);
                    return;
                }
                try {
                    // A failure or a second timeout cancels the call and reports nothing.
                    Verdict verdict = call.get(0, TimeUnit.MILLISECONDS);
                    // Reached only when the call finished before the deadline; the verdict is
                    // cached first and then reported.
                    storeRemote(analysis, verdict);
                    notifyLate(analysis.submission(), verdict);
                } catch (InterruptedException e) {
                    // An interrupt, such as one from shutdownNow in close, restores the flag and
                    // reports nothing.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    call.cancel(true);
                } catch (TimeoutException e) {
                    call.cancel(true);
                }
            }
        });
    }

    private void notifyLate(ChatSubmission submission, Verdict verdict) {
        LateVerdictListener listener = lateVerdictListener;
        // Late ALLOW verdicts are dropped here, so the listener sees only verdicts with some other
        // action.
        if (listener == null || verdict == null || verdict.action() == Action.ALLOW) {
            return;
        }
        listener.onLateVerdict(submission, verdict);
    }

    private static FailureKind kindOf(Throwable throwable) {
        // The whole cause chain is walked, so a ModerationException wrapped in a
        // CompletionException or ExecutionException is still found. Example: a CompletionException
        // wrapping a ModerationException of kind TIMEOUT gives TIMEOUT.
        for (Throwable cursor = throwable; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof ModerationException) {
                return ((ModerationException) cursor).kind();
            }
        }
        // Any other throwable, or a null one, maps to OUTAGE.
        return FailureKind.OUTAGE;
    }

    private static Verdict asCached(Verdict verdict) {
        // Returns a copy of the verdict with decidedBy set to CACHE.
        return verdict.toBuilder().decidedBy(DecidedBy.CACHE).build();
    }

    /** Публичная причина для игрока: из вердикта, иначе по категории. */
    private static String reasonFor(Verdict verdict) {
        // An empty reason counts as absent. If topCategory is null, the first listed category
        // stands in; if there is none, ReasonMessages gets null.
        if (verdict.reasonPublic() != null && !verdict.reasonPublic().isEmpty()) {
            return verdict.reasonPublic();
        }
        Category category = verdict.topCategory();
        if (category == null && !verdict.categories().isEmpty()) {
            category = verdict.categories().get(0);
        }
        return ReasonMessages.forCategory(category);
    }

    private String blankOut(String text) {
        // Null and empty input return the empty string rather than null, so callers always get
        // text back to rewrite.
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Whitespace is kept, and every other char, each half of a surrogate pair included,
            // becomes one mask char, so the length never changes.
            sb.append(Character.isWhitespace(c) ? c : config.chat().maskChar());
        }
        return sb.toString();
    }

    @Override
    public void close() {
        // shutdownNow discards queued hold timers and late polls and interrupts a running task.
        // After that the client is closed and all delivery chains are cleared.
        scheduler.shutdownNow();
        client.close();
        fifo.clear();
    }
}
