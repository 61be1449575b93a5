package dev.pellezo.automod.core.model;

/** A half-open char range {@code [start, end)} over the raw message text. */
public final class Span {

    private final int start;
    private final int end;

    public Span(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    public boolean isEmpty() {
        return end <= start;
    }

    /** The smallest span covering both, gap included: [0,3) and [5,7) give [0,7). */
    public Span union(Span other) {
        return new Span(Math.min(start, other.start), Math.max(end, other.end));
    }

    @Override
    public String toString() {
        return "[" + start + "," + end + ")";
    }
}
