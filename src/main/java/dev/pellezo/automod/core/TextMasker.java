package dev.pellezo.automod.core;

import dev.pellezo.automod.core.model.Span;
import dev.pellezo.automod.core.text.Normalized;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Produces a sanitized copy of a raw string where every non-whitespace
 * character covered by a {@link Span} has been replaced by a redaction glyph.
 *
 * <p>Each masked character is replaced one-for-one, so positions are preserved.
 * Spans are clamped to the text, optionally widened to token boundaries, and
 * merged before rendering.</p>
 */
public final class TextMasker {

    /**
     * Static helpers only.
     */
    private TextMasker() {}

    /**
     * @param normalized     source text.
     * @param spans          spans to mask; they are clamped and merged here.
     * @param maskChar       fill glyph (e.g. '*', 'x', '█').
     * @param expandToToken  when {@code true} each span is widened to full word
     *                       boundaries via {@link Normalized#expandToToken(Span)}.
     * @return the masked string; the raw text when there is nothing to mask.
     */
    public static String mask(Normalized normalized, List<Span> spans, char maskChar, boolean expandToToken) {
        String raw = normalized.raw();
        // Nothing to mask returns the raw string itself, not a copy.
        if (raw.isEmpty() || spans.isEmpty()) return raw;

        List<Span> sorted = new ArrayList<>(spans.size());
        for (Span s : spans) {
            // Clamping runs before expandToToken, so expansion always sees an in-range span. For
            // example, Span(-3, 50) on a 10-char text becomes [0, 10).
            Span clipped = clamp(s, raw.length());
            if (clipped.isEmpty()) continue;
            sorted.add(expandToToken ? normalized.expandToToken(clipped) : clipped);
        }
        if (sorted.isEmpty()) return raw;

        // Sort and merge so the render pass sees ordered, non-overlapping spans.
        sorted = merge(sorted);

        StringBuilder out = new StringBuilder(raw.length());
        int cursor = 0;
        for (Span span : sorted) {
            out.append(raw, cursor, span.start());
            // Whitespace inside a span is kept as-is; everything else is masked.
            for (int i = span.start(); i < span.end(); i++) {
                // Masking is per UTF-16 unit, so a surrogate pair becomes two glyphs and the
                // output length equals the input length.
                out.append(Character.isWhitespace(raw.charAt(i)) ? raw.charAt(i) : maskChar);
            }
            cursor = span.end();
        }
        // Copy the text after the last span unchanged.
        out.append(raw, cursor, raw.length());
        return out.toString();
    }

    /** Sorts and merges overlapping or touching spans — returns {@code spans} unchanged when empty/singleton. */
    public static List<Span> merge(List<Span> spans) {
        // Returns the argument itself, not a copy, for zero or one span.
        if (spans.size() < 2) return spans;
        List<Span> sorted = new ArrayList<>(spans);
        Collections.sort(sorted, new Comparator<Span>() {
            @Override public int compare(Span a, Span b) {
                // Sort by start, then by end.
                return a.start() != b.start() ? Integer.compare(a.start(), b.start())
                        : Integer.compare(a.end(), b.end());
            }
        });
        List<Span> merged = new ArrayList<>(sorted.size());
        Span current = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
            Span next = sorted.get(i);
            // The <= also joins touching spans: [0,3) and [3,5) combine because 3 <= 3.
            if (next.start() <= current.end()) current = current.union(next);
            else { merged.add(current); current = next; }
        }
        merged.add(current);
        return merged;
    }

    /**
     * Truncate {@code text} to at most {@code maxChars} characters <em>without</em>
     * ever splitting a surrogate pair.
     */
    public static String truncate(String text, int maxChars) {
        // null becomes "" rather than throwing.
        if (text == null) return "";
        if (text.length() <= maxChars) return text;
        int end = maxChars;
        // If the cut would leave a lone high surrogate, drop it as well. With maxChars 5 and a
        // pair at indexes 4-5, the result has 4 chars. maxChars must be non-negative, otherwise
        // substring throws.
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        return text.substring(0, end);
    }

    private static Span clamp(Span s, int length) {
        int start = Math.max(0, Math.min(s.start(), length));
        // end never falls below start, so a reversed span clamps to empty and is skipped.
        int end = Math.max(start, Math.min(s.end(), length));
        return new Span(start, end);
    }
}
