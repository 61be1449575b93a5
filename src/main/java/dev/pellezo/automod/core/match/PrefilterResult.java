/*
 * Summarizes local prefilter output as an immutable value that is clean, allow-listed under a
 * named rule, or a list of hits. For a hit list it also holds the highest severity, that
 * severity's category and whether any hit was hard. of derives these summaries and returns the
 * shared CLEAN instance when there are no hits.
 */
package dev.pellezo.automod.core.match;

import dev.pellezo.automod.core.model.Category;
import dev.pellezo.automod.core.model.Hit;
import dev.pellezo.automod.core.model.Span;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Output of the local prefilter: hits plus allow-list and hard markers.
 *
 * <p>{@code topCategory()} is the category of the first hit with the highest severity.
 */
public final class PrefilterResult {

    /**
     * Shared by clean() and by of() on empty input; its hit list cannot be modified.
     */
    private static final PrefilterResult CLEAN = new PrefilterResult(
            Collections.<Hit>emptyList(), false, null, null, 0f, false);

    private final List<Hit> hits;
    private final boolean allowListed;
    private final String allowRule;
    private final Category topCategory;
    private final float maxSeverity;
    private final boolean hard;

    private PrefilterResult(List<Hit> hits, boolean allowListed, String allowRule,
                            Category topCategory, float maxSeverity, boolean hard) {
        this.hits = hits;
        this.allowListed = allowListed;
        this.allowRule = allowRule;
        this.topCategory = topCategory;
        this.maxSeverity = maxSeverity;
        this.hard = hard;
    }

    public static PrefilterResult clean() { return CLEAN; }

    public static PrefilterResult allowed(String allowRule) {
        return new PrefilterResult(Collections.<Hit>emptyList(), true, allowRule, null, 0f, false);
    }

    public static PrefilterResult of(List<Hit> hits) {
        if (hits.isEmpty()) {
            return CLEAN;
        }
        Category top = null;
        float max = 0f;
        boolean hard = false;
        for (Hit h : hits) {
            // The strict comparison keeps the first of equal severities: severities 0.5, 0.9, 0.9
            // give the second hit's category. A hit at severity 0 or below never sets top, so top
            // can stay null with maxSeverity 0.
            if (h.severity() > max) {
                max = h.severity();
                top = h.category();
            }
            hard = hard || h.hard();
        }
        // Copied, so later changes to the caller's list do not alter this result.
        return new PrefilterResult(Collections.unmodifiableList(new ArrayList<Hit>(hits)),
                false, null, top, max, hard);
    }

    public List<Hit> hits() { return hits; }
    public boolean allowListed() { return allowListed; }
    public String allowRule() { return allowRule; }
    public boolean matched() { return !hits.isEmpty(); }
    public Category topCategory() { return topCategory; }
    public float maxSeverity() { return maxSeverity; }
    public boolean hard() { return hard; }

    /** Spans of all hits, in hit order. */
    public List<Span> spans() {
        // Builds a new list on every call.
        List<Span> out = new ArrayList<Span>(hits.size());
        for (Hit h : hits) {
            out.add(h.span());
        }
        return out;
    }
}
