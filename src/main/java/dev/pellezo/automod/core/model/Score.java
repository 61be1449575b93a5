/*
 * Pairs one category with a severity and a confidence, as read from the backend's per-category
 * scores.
 */
package dev.pellezo.automod.core.model;

/** Model score for a single {@link Category}. */
public final class Score {

    private final Category category;
    private final float severity;
    private final float confidence;

    public Score(Category category, float severity, float confidence) {
        this.category = category;
        this.severity = severity;
        this.confidence = confidence;
    }

    public Category category() {
        return category;
    }

    public float severity() {
        return severity;
    }

    public float confidence() {
        return confidence;
    }

    @Override
    public String toString() {
        // Calls category.code(), so a Score built with a null category throws here.
        return category.code() + "=" + severity + "/" + confidence;
    }
}
