/*
 * Holds one enforcement sanction: an action, a duration in seconds, a reason and a strike number,
 * all fixed at construction.
 */
package dev.pellezo.automod.core.model;

/**
 * Immutable sanction attached to an enforcement Verdict. A non-positive duration means the
 * sanction is permanent.
 */
public final class Sanction {

    private final Action action;
    private final long durationSeconds;
    private final String reason;
    private final int strike;

    public Sanction(Action action, long durationSeconds, String reason, int strike) {
        this.action = action;
        this.durationSeconds = durationSeconds;
        this.reason = reason;
        this.strike = strike;
    }

    public Action action() {
        return action;
    }

    public long durationSeconds() {
        return durationSeconds;
    }

    /**
     * Zero or any negative duration counts as permanent, so 0 and -1 both return true.
     */
    public boolean permanent() {
        return durationSeconds <= 0L;
    }

    public String reason() {
        return reason;
    }

    public int strike() {
        return strike;
    }

    @Override
    public String toString() {
        // A null action prints as "?"; a duration of 3600 prints as the action code followed by
        // "/3600s".
        return (action == null ? "?" : action.code()) + "/" + durationSeconds + "s";
    }
}
