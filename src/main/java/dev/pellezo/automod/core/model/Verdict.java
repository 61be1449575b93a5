/*
 * Holds the result of moderating one message and builds it from backend JSON. fromJson reads each
 * field through JsonValue with a default, keeps unknown category codes in a separate list, and
 * feeds everything into a Builder. build passes the builder to the private constructor, which
 * turns a null action into ALLOW and replaces each list with an unmodifiable copy or a shared
 * empty list. toBuilder goes the other way, copying the lists back into mutable ArrayLists so a
 * verdict can be changed and rebuilt while the original stays as it was.
 */
package dev.pellezo.automod.core.model;

import dev.pellezo.automod.core.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of moderating a single message, as returned by the AUTOMOD backend.
 *
 * <p>The {@code reasonPublic} field holds a short message intended for chat; the matched
 * phrase sits in {@link #hits} spans.
 *
 * <p>Instances are effectively immutable; build them with {@link #builder()}.
 */
public final class Verdict {

    private final String id;
    private final Action action;
    private final boolean violation;
    private final List<Category> categories;
    private final List<String> unrecognizedCategories;
    private final List<Score> scores;
    private final Category topCategory;
    private final float severity;
    private final float confidence;
    private final List<Hit> hits;
    private final String maskedText;
    private final List<Span> maskSpans;
    private final String reasonCode;
    private final String reasonPublic;
    private final DecidedBy decidedBy;
    private final String policyId;
    private final int policyVersion;
    private final String model;
    private final int latencyMillis;
    private final boolean degraded;
    private final Sanction sanction;

    private Verdict(Builder b) {
        this.id = b.id;
        // Defaulting to ALLOW means action() never returns null, which toString depends on when it
        // calls action.code().
        this.action = b.action == null ? Action.ALLOW : b.action;
        this.violation = b.violation;
        // Builder lists stay null until their first add, so immutable has to accept null as well
        // as empty.
        this.categories = immutable(b.categories);
        this.unrecognizedCategories = immutable(b.unrecognizedCategories);
        this.scores = immutable(b.scores);
        this.topCategory = b.topCategory;
        this.severity = b.severity;
        this.confidence = b.confidence;
        this.hits = immutable(b.hits);
        this.maskedText = b.maskedText;
        this.maskSpans = immutable(b.maskSpans);
        this.reasonCode = b.reasonCode;
        this.reasonPublic = b.reasonPublic;
        this.decidedBy = b.decidedBy;
        this.policyId = b.policyId;
        this.policyVersion = b.policyVersion;
        this.model = b.model;
        this.latencyMillis = b.latencyMillis;
        this.degraded = b.degraded;
        this.sanction = b.sanction;
    }

    /**
     * Null or empty input gives the shared empty list. Any other list is copied first, so adds
     * made on the builder after build do not show up in a verdict that was already built.
     */
    private static <T> List<T> immutable(List<T> src) {
        if (src == null || src.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<T>(src));
    }

    public String id() {
        return id;
    }

    public Action action() {
        return action;
    }

    public boolean violation() {
        return violation;
    }

    public List<Category> categories() {
        return categories;
    }

    /** Category codes the backend emitted but this client does not recognize. */
    public List<String> unrecognizedCategories() {
        return unrecognizedCategories;
    }

    public List<Score> scores() {
        return scores;
    }

    public Category topCategory() {
        return topCategory;
    }

    public float severity() {
        return severity;
    }

    public float confidence() {
        return confidence;
    }

    public List<Hit> hits() {
        return hits;
    }

    public String maskedText() {
        return maskedText;
    }

    public List<Span> maskSpans() {
        return maskSpans;
    }

    public String reasonCode() {
        return reasonCode;
    }

    /** A short message from the backend intended to be shown to the player. */
    public String reasonPublic() {
        return reasonPublic;
    }

    public DecidedBy decidedBy() {
        return decidedBy;
    }

    public String policyId() {
        return policyId;
    }

    public int policyVersion() {
        return policyVersion;
    }

    public String model() {
        return model;
    }

    public int latencyMillis() {
        return latencyMillis;
    }

    public boolean degraded() {
        return degraded;
    }

    /** Enforcement sanction; {@code null} when none was set. */
    public Sanction sanction() {
        return sanction;
    }

    /** Returns a builder pre-populated from this verdict. */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.id = id;
        b.action = action;
        b.violation = violation;
        // Fresh ArrayLists are needed because the verdict's own lists are unmodifiable, and the
        // builder's add methods append to whatever list they hold.
        b.categories = new ArrayList<Category>(categories);
        b.unrecognizedCategories = new ArrayList<String>(unrecognizedCategories);
        b.scores = new ArrayList<Score>(scores);
        b.topCategory = topCategory;
        b.severity = severity;
        b.confidence = confidence;
        b.hits = new ArrayList<Hit>(hits);
        b.maskedText = maskedText;
        b.maskSpans = new ArrayList<Span>(maskSpans);
        b.reasonCode = reasonCode;
        b.reasonPublic = reasonPublic;
        b.decidedBy = decidedBy;
        b.policyId = policyId;
        b.policyVersion = policyVersion;
        b.model = model;
        b.latencyMillis = latencyMillis;
        b.degraded = degraded;
        b.sanction = sanction;
        return b;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** An allow verdict with full confidence, decided by the given source. */
    public static Verdict allow(DecidedBy decidedBy) {
        // Severity stays 0, decidedBy may be null, and every list is empty.
        return builder()
                .action(Action.ALLOW)
                .violation(false)
                .confidence(1.0f)
                .decidedBy(decidedBy)
                .build();
    }

    /**
     * Parses the backend Verdict JSON document. Tolerant of missing optional fields. Unknown
     * category codes are recorded in {@link #unrecognizedCategories()} rather than treated as
     * errors.
     */
    public static Verdict fromJson(JsonValue root) {
        Builder b = builder();
        // Each read supplies its own default. A missing id becomes null, and a missing decision
        // below is read as "allow".
        b.id(root.get("id").asString(null));
        // If fromCode yields null, the constructor still turns it into ALLOW.
        b.action(Action.fromCode(root.get("decision").asString("allow")));
        b.violation(root.get("violation").asBoolean(false));

        // Known codes go through addCategory, which drops duplicates. Unknown string codes are
        // kept word for word. An entry that gives a null code is dropped entirely.
        for (JsonValue c : root.get("categories").asArray()) {
            String code = c.asString(null);
            Category cat = Category.fromCode(code);
            if (cat != null) {
                b.addCategory(cat);
            } else if (code != null) {
                b.addUnrecognizedCategory(code);
            }
        }
        // A score whose category is not recognised is discarded, not recorded anywhere, unlike
        // unknown codes in categories.
        for (JsonValue s : root.get("scores").asArray()) {
            Category cat = Category.fromCode(s.get("category").asString(null));
            if (cat != null) {
                b.addScore(new Score(cat, s.get("severity").asFloat(0f), s.get("confidence").asFloat(0f)));
            }
        }

        b.topCategory(Category.fromCode(root.get("top_category").asString(null)));
        b.severity(root.get("severity").asFloat(0f));
        b.confidence(root.get("confidence").asFloat(0f));

        // Hits are kept even when their category is unknown, in which case the Hit gets a null
        // category. A missing rule_id becomes the empty string.
        for (JsonValue h : root.get("hits").asArray()) {
            b.addHit(new Hit(
                    h.get("rule_id").asString(""),
                    Category.fromCode(h.get("category").asString(null)),
                    h.get("term").asString(null),
                    span(h.get("span")),
                    h.get("severity").asFloat(0f),
                    h.get("hard").asBoolean(false)));
        }

        b.maskedText(root.get("masked_text").asString(null));
        // Each mask span goes through the same clamping as hit spans.
        for (JsonValue s : root.get("mask_spans").asArray()) {
            b.addMaskSpan(span(s));
        }

        b.reasonCode(root.get("reason_code").asString(null));
        b.reasonPublic(root.get("reason_public").asString(null));
        b.decidedBy(DecidedBy.fromCode(root.get("decided_by").asString(null)));
        b.policyId(root.get("policy_id").asString(null));
        b.policyVersion(root.get("policy_version").asInt(0));
        b.model(root.get("model").asString(null));
        b.latencyMillis(root.get("latency_ms").asInt(0));
        b.degraded(root.get("degraded").asBoolean(false));

        // A sanction is built only when the field is a JSON object; otherwise sanction() returns
        // null.
        JsonValue san = root.get("sanction");
        if (san.isObject()) {
            b.sanction(new Sanction(
                    Action.fromCode(san.get("action").asString(null)),
                    san.get("duration_seconds").asLong(0L),
                    san.get("reason").asString(null),
                    san.get("strike").asInt(0)));
        }
        return b.build();
    }

    private static Span span(JsonValue v) {
        // start is clamped to at least 0, and end to at least start; a missing end defaults to
        // start, giving an empty span. For example, start -3 and end 2 give (0, 2), and start 5
        // and end 1 give (5, 5).
        int start = Math.max(0, v.get("start").asInt(0));
        int end = Math.max(start, v.get("end").asInt(start));
        return new Span(start, end);
    }

    @Override
    public String toString() {
        // Prints only the action, decider, categories, severity and degraded flag, and leaves out
        // the text, hits and reasons.
        return "Verdict{" + action.code() + " by=" + (decidedBy == null ? "?" : decidedBy.code())
                + " cats=" + categories + " sev=" + severity + (degraded ? " degraded" : "") + "}";
    }

    /** Mutable builder producing immutable {@link Verdict} instances. */
    public static final class Builder {

        private String id;
        /**
         * Passing null to action() is harmless, because the Verdict constructor maps it back to
         * ALLOW.
         */
        private Action action = Action.ALLOW;
        private boolean violation;
        /**
         * The lists are created lazily by the add methods and stay null if nothing is added.
         */
        private List<Category> categories;
        private List<String> unrecognizedCategories;
        private List<Score> scores;
        private Category topCategory;
        private float severity;
        private float confidence;
        private List<Hit> hits;
        private String maskedText;
        private List<Span> maskSpans;
        private String reasonCode;
        private String reasonPublic;
        private DecidedBy decidedBy;
        private String policyId;
        private int policyVersion;
        private String model;
        private int latencyMillis;
        private boolean degraded;
        private Sanction sanction;

        public Builder id(String v) { this.id = v; return this; }
        public Builder action(Action v) { this.action = v; return this; }
        public Builder violation(boolean v) { this.violation = v; return this; }
        public Builder addCategory(Category v) {
            if (categories == null) categories = new ArrayList<Category>(2);
            // Null categories and repeats are skipped, yet the list is still created on the first
            // call.
            if (v != null && !categories.contains(v)) categories.add(v);
            return this;
        }
        public Builder addUnrecognizedCategory(String v) {
            if (unrecognizedCategories == null) unrecognizedCategories = new ArrayList<String>(1);
            // No null check or duplicate check here, unlike addCategory.
            unrecognizedCategories.add(v);
            return this;
        }
        public Builder addScore(Score v) {
            if (scores == null) scores = new ArrayList<Score>(2);
            scores.add(v);
            return this;
        }
        public Builder topCategory(Category v) { this.topCategory = v; return this; }
        public Builder severity(float v) { this.severity = v; return this; }
        public Builder confidence(float v) { this.confidence = v; return this; }
        public Builder addHit(Hit v) {
            if (hits == null) hits = new ArrayList<Hit>(2);
            hits.add(v);
            return this;
        }
        /**
         * Stores the caller's list itself, so later addHit calls append to that list; build still
         * takes its own copy.
         */
        public Builder hits(List<Hit> v) { this.hits = v; return this; }
        public Builder maskedText(String v) { this.maskedText = v; return this; }
        public Builder addMaskSpan(Span v) {
            if (maskSpans == null) maskSpans = new ArrayList<Span>(2);
            maskSpans.add(v);
            return this;
        }
        public Builder reasonCode(String v) { this.reasonCode = v; return this; }
        public Builder reasonPublic(String v) { this.reasonPublic = v; return this; }
        public Builder decidedBy(DecidedBy v) { this.decidedBy = v; return this; }
        public Builder policyId(String v) { this.policyId = v; return this; }
        public Builder policyVersion(int v) { this.policyVersion = v; return this; }
        public Builder model(String v) { this.model = v; return this; }
        public Builder latencyMillis(int v) { this.latencyMillis = v; return this; }
        public Builder degraded(boolean v) { this.degraded = v; return this; }
        public Builder sanction(Sanction v) { this.sanction = v; return this; }

        /**
         * Can be called more than once; each call copies the current lists, so every verdict is
         * independent of the builder and of the others.
         */
        public Verdict build() {
            return new Verdict(this);
        }
    }
}
