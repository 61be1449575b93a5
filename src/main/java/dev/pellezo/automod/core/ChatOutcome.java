package dev.pellezo.automod.core;

import dev.pellezo.automod.core.model.Sanction;
import dev.pellezo.automod.core.model.Verdict;

/**
 * Исход для чата — то, что ядро отдаёт адаптеру.
 */
public final class ChatOutcome {

    /**
     * PASS and HOLD carry no text or reason, REWRITE always carries text, and BLOCK carries a
     * reason.
     */
    public enum Kind { PASS, REWRITE, BLOCK, HOLD }

    /** Общий пропуск без вердикта. */
    private static final ChatOutcome PASS_UNDECIDED = new ChatOutcome(Kind.PASS, null, null, null);

    private final Kind kind;
    /** REWRITE: итоговый текст (уже маскированный). Иначе null. */
    private final String text;
    /** Короткая причина для игрока. */
    private final String reasonPublic;
    /** Вердикт, на котором основан исход. Может быть null. */
    private final Verdict verdict;

    private ChatOutcome(Kind kind, String text, String reasonPublic, Verdict verdict) {
        this.kind = kind;
        this.text = text;
        this.reasonPublic = reasonPublic;
        this.verdict = verdict;
    }

    public static ChatOutcome pass() {
        // Always the same shared instance, carrying no verdict.
        return PASS_UNDECIDED;
    }

    /** Пропуск с вердиктом. */
    public static ChatOutcome pass(Verdict verdict) {
        return new ChatOutcome(Kind.PASS, null, null, verdict);
    }

    public static ChatOutcome rewrite(String text, Verdict verdict, String reasonPublic) {
        return new ChatOutcome(Kind.REWRITE, text, reasonPublic, verdict);
    }

    public static ChatOutcome block(String reasonPublic, Verdict verdict) {
        return new ChatOutcome(Kind.BLOCK, null, reasonPublic, verdict);
    }

    /** Исход ещё не известен — нужен ответ API. */
    public static ChatOutcome hold() {
        // A new instance on each call, unlike pass().
        return new ChatOutcome(Kind.HOLD, null, null, null);
    }

    public Kind kind() {
        return kind;
    }

    public boolean isPass() {
        return kind == Kind.PASS;
    }

    public boolean isHold() {
        return kind == Kind.HOLD;
    }

    public String text() {
        return text;
    }

    public String reasonPublic() {
        return reasonPublic;
    }

    public Verdict verdict() {
        return verdict;
    }

    /** Наказание из вердикта, если вердикт есть. */
    public Sanction sanction() {
        // Null both when there is no verdict and when the verdict has no sanction.
        return verdict == null ? null : verdict.sanction();
    }

    @Override
    public String toString() {
        // Only the kind and the rewritten text are printed. The reason and verdict are left out.
        return "ChatOutcome{" + kind + (text == null ? "" : " text='" + text + "'") + "}";
    }
}
