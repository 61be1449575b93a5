package dev.pellezo.automod.core.text;

import dev.pellezo.automod.core.model.Span;

/**
 * A normalized view of one input string.
 *
 * <p>The key contract: every detection offset happens in a normalized space, and every reason carries a span that
 * maps back to the <em>raw</em> input. Hits are then expandable to a whole raw token.
 */
public final class Normalized {
    private final String raw;
    private final String fold;      // lowercased, NFKC, de-accented, whitespace-normalized; keeps spaces and punctuation
    private final int[] foldSrc;    // fold index -> raw char index that produced it
    private final String tight;     // additionally leet folded, punctuation/whitespace dropped (match space)
    private final int[] tightSrc;   // tight index -> raw char index that produced it
    private final float obfuscation;

    /**
     * Only the normalizer builds this. foldSrc must hold one entry per char of fold, and tightSrc
     * one per char of tight.
     */
    Normalized(
            String raw,
            String fold,
            int[] foldSrc,
            String tight,
            int[] tightSrc,
            float obfuscation
    ) {
        this.raw = raw;
        this.fold = fold;
        this.foldSrc = foldSrc;
        this.tight = tight;
        this.tightSrc = tightSrc;
        this.obfuscation = obfuscation;
    }

    /**
     * With empty source maps every span lookup returns (0, 0).
     */
    public static Normalized empty() {
        return new Normalized("", "", new int[0], "", new int[0], 0f);
    }

    public String raw() {
        return raw;
    }

    /** Word-preserving normalized text. */
    public String fold() {
        return fold;
    }

    /** Collapsed match space: leet/homoglyph folded, spaces and punctuation removed. */
    public String tight() {
        return tight;
    }

    /** 0.0 = clean plain text, 1.0 = heavily obfuscated. Fraction of input chars that were disguise characters. */
    public float obfuscation() {
        return obfuscation;
    }

    /**
     * Resolve a {@code tight} index range back to raw char offsets. The end extends through any low surrogate
     * attached to the final raw char so a span over an astral-plane char is never split.
     */
    public Span rawSpanOfTight(int start, int end) {
        return rawSpan(tightSrc, start, end);
    }

    public Span rawSpanOfFold(int start, int end) {
        return rawSpan(foldSrc, start, end);
    }

    private Span rawSpan(int[] src, int start, int end) {
        if (src.length == 0) {
            return new Span(0, 0);
        }
        // Clamp to the map, so an empty or inverted range yields (0, 0) instead of throwing.
        int from = Math.max(0, start);
        int to = Math.min(src.length, end);
        if (from >= to) {
            return new Span(0, 0);
        }
        // Take the min and max over the range rather than its endpoints, so the span covers every
        // raw char behind it. Example: raw "a  b", fold "a b", foldSrc [0, 1, 3]; rawSpanOfFold(2,
        // 3) gives (3, 4).
        int lo = src[from];
        int hi = src[from];
        for (int i = from; i < to; i++) {
            int v = src[i];
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
        int endExclusive = hi + 1;
        if (endExclusive < raw.length() && Character.isLowSurrogate(raw.charAt(endExclusive))) {
            endExclusive++;
        }
        return new Span(lo, Math.min(endExclusive, raw.length()));
    }

    /**
     * Expand a raw span to the full whitespace/zero-width-delimited token containing it, so a rewrite never slices
     * the middle of a word.
     */
    public Span expandToToken(Span span) {
        if (raw.isEmpty()) {
            return span;
        }
        // Clamp into raw and keep end >= start, so both scans stay in bounds.
        int start = Math.max(0, Math.min(span.start(), raw.length()));
        int end = Math.max(start, Math.min(span.end(), raw.length()));
        // Widen in both directions until whitespace or a zero-width char. Example: raw "foo bar"
        // with span (5, 6) becomes (4, 7).
        while (start > 0 && !isBoundary(raw.charAt(start - 1))) {
            start--;
        }
        while (end < raw.length() && !isBoundary(raw.charAt(end))) {
            end++;
        }
        return new Span(start, end);
    }

    private static boolean isBoundary(char c) {
        return Character.isWhitespace(c) || Confusables.isZeroWidth(c);
    }

    @Override
    public String toString() {
        return "Normalized{fold='" + fold + "', tight='" + tight + "', obf=" + obfuscation + "}";
    }
}
