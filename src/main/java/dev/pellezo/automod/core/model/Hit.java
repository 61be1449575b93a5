/*
 * Holds one prefilter match as an immutable value: the rule id, category, matched term, span,
 * severity and hard flag that PrefilterResult aggregates.
 */
package dev.pellezo.automod.core.model;

/**
 * A single prefilter match: a rule, a category, a matched term, a span, a severity and a
 * hard flag.
 */
public final class Hit {
    private final String ruleId;
    private final Category category;
    private final String term;
    private final Span span;
    private final float severity;
    private final boolean hard;

    public Hit(String ruleId, Category category, String term, Span span, float severity, boolean hard) {
        this.ruleId = ruleId;
        this.category = category;
        this.term = term;
        this.span = span;
        this.severity = severity;
        this.hard = hard;
    }

    public String ruleId() { return ruleId; }
    public Category category() { return category; }
    public String term() { return term; }
    public Span span() { return span; }
    public float severity() { return severity; }
    public boolean hard() { return hard; }

    @Override
    public String toString() {
        // Prints the rule id, a colon, the category code and then the span's own text, for example
        // "term_0:profanity" followed by the span; a null category prints as "?".
        return ruleId + ":" + (category == null ? "?" : category.code()) + span;
    }
}
