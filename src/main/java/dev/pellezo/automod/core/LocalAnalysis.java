package dev.pellezo.automod.core;

import dev.pellezo.automod.core.match.PrefilterResult;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.text.Normalized;

/**
 * Результат локальной половины {@link AutomodCore#analyze}.
 * {@code needsRemote} выставлен, когда исход ещё не решён: его завершает
 * {@link AutomodCore#requestRemote} или {@link AutomodCore#awaitRemote}.
 */
public final class LocalAnalysis {

    private final ChatSubmission submission;
    /** {@code null}, если текст не нормализовался (модерация выключена, staff или пустое сообщение). */
    private final Normalized normalized;
    /**
     * Null when no scan ran, which covers the early passes and both cache hits.
     */
    private final PrefilterResult prefilter;
    /**
     * Never null, because needsRemote dereferences it.
     */
    private final ChatOutcome outcome;

    /**
     * Package-private, so only the core builds these.
     */
    LocalAnalysis(ChatSubmission submission, Normalized normalized, PrefilterResult prefilter, ChatOutcome outcome) {
        this.submission = submission;
        this.normalized = normalized;
        this.prefilter = prefilter;
        this.outcome = outcome;
    }

    public ChatSubmission submission() {
        return submission;
    }

    public Normalized normalized() {
        return normalized;
    }

    public PrefilterResult prefilter() {
        return prefilter;
    }

    public ChatOutcome outcome() {
        return outcome;
    }

    /** {@code false} ⇒ {@code outcome} уже финальный. */
    public boolean needsRemote() {
        return outcome.isHold();
    }
}
