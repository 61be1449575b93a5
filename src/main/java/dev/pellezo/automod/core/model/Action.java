package dev.pellezo.automod.core.model;

/**
 * Moderation actions, ranked by strictness.
 *
 * <p>{@code DELETE}, {@code MUTE} and {@code BAN} remove the message.
 */
public enum Action {
    ALLOW("allow", 0),
    FLAG("flag", 1),
    REVIEW("review", 2),
    CENSOR("censor", 3),
    DELETE("delete", 4),
    MUTE("mute", 5),
    BAN("ban", 6);

    private final String code;
    private final int rank;

    Action(String code, int rank) {
        this.code = code;
        this.rank = rank;
    }

    public String code() {
        return code;
    }

    public int rank() {
        return rank;
    }

    /** Strictness comparison for combining multiple routes. */
    public boolean strongerThan(Action other) {
        // Null counts as weaker than anything. Equal ranks are not stronger, so the first of equal
        // actions is kept.
        return other == null || this.rank > other.rank;
    }

    /** Whether this action removes the message itself. */
    public boolean removesMessage() {
        return this == DELETE || this == MUTE || this == BAN;
    }

    /**
     * Exact, case-sensitive code match. Null or unknown gives null.
     */
    public static Action fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (Action a : values()) {
            if (a.code.equals(code)) {
                return a;
            }
        }
        return null;
    }
}
