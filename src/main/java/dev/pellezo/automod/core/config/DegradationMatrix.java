/*
 * Chooses a DegradeAction for content when a moderation request fails, keyed first by the kind of
 * failure and then optionally tightened by the class of the suspected category. A built-in table
 * from defaults() is copied and selectively overridden by fromJson; both maps are then frozen. At
 * lookup time forKind gives the transport-level action, and forKindAndCategory combines it with a
 * per-class override, ranking actions by weight so that an override can only make the result
 * stricter.
 */
package dev.pellezo.automod.core.config;

import dev.pellezo.automod.core.json.JsonValue;
import dev.pellezo.automod.core.model.Category;
import dev.pellezo.automod.core.model.CategoryClass;
import dev.pellezo.automod.core.net.FailureKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Maps a {@link FailureKind} (and optionally the suspected category's
 * class) to a {@link DegradeAction}.
 */
public final class DegradationMatrix {

    /**
     * Transport-level table. Every FailureKind handled in defaults() has an entry, and fromJson
     * copies those entries.
     */
    private final Map<FailureKind, DegradeAction> byKind;
    /**
     * Sparse per-class overrides; a class with no entry leaves the transport action unchanged.
     */
    private final Map<CategoryClass, DegradeAction> byClass;

    /**
     * Both maps are built fresh by the factories and not kept anywhere else, so wrapping them
     * makes the matrix read-only.
     */
    private DegradationMatrix(Map<FailureKind, DegradeAction> byKind,
                              Map<CategoryClass, DegradeAction> byClass) {
        this.byKind = Collections.unmodifiableMap(byKind);
        this.byClass = Collections.unmodifiableMap(byClass);
    }

    /** The built-in defaults. */
    public static DegradationMatrix defaults() {
        // Under these defaults, credential and request errors (BAD_KEY, BAD_REQUEST) fail open
        // with ALLOW, and availability problems fall back to local verdicts.
        Map<FailureKind, DegradeAction> kinds = new EnumMap<FailureKind, DegradeAction>(FailureKind.class);
        kinds.put(FailureKind.NONE, DegradeAction.ALLOW);
        kinds.put(FailureKind.TIMEOUT, DegradeAction.LOCAL_ONLY);
        kinds.put(FailureKind.OUTAGE, DegradeAction.LOCAL_ONLY);
        kinds.put(FailureKind.RATE_LIMITED, DegradeAction.LOCAL_ONLY);
        kinds.put(FailureKind.QUOTA_EXCEEDED, DegradeAction.LOCAL_ONLY);
        kinds.put(FailureKind.BAD_KEY, DegradeAction.ALLOW);
        kinds.put(FailureKind.BAD_REQUEST, DegradeAction.ALLOW);
        kinds.put(FailureKind.PROTOCOL_ERROR, DegradeAction.LOCAL_ONLY);
        kinds.put(FailureKind.OVERLOADED, DegradeAction.LOCAL_ONLY);
        kinds.put(FailureKind.CIRCUIT_OPEN, DegradeAction.LOCAL_ONLY);

        Map<CategoryClass, DegradeAction> classes = new EnumMap<CategoryClass, DegradeAction>(CategoryClass.class);
        classes.put(CategoryClass.SAFETY_HARD, DegradeAction.QUEUE_REVIEW);
        return new DegradationMatrix(kinds, classes);
    }

    /** Applies overrides from the {@code degradation} JSON node. */
    public static DegradationMatrix fromJson(JsonValue node) {
        DegradationMatrix d = defaults();
        // A missing or non-object degradation node yields the plain defaults.
        if (!node.isObject()) return d;
        // Copying from defaults keeps the NONE entry, which has no JSON key and therefore cannot
        // be overridden.
        Map<FailureKind, DegradeAction> kinds = new EnumMap<FailureKind, DegradeAction>(d.byKind);
        put(kinds, FailureKind.TIMEOUT, node.get("on_timeout"), d);
        put(kinds, FailureKind.OUTAGE, node.get("on_outage"), d);
        put(kinds, FailureKind.RATE_LIMITED, node.get("on_rate_limited"), d);
        put(kinds, FailureKind.QUOTA_EXCEEDED, node.get("on_quota_exceeded"), d);
        put(kinds, FailureKind.BAD_KEY, node.get("on_bad_key"), d);
        put(kinds, FailureKind.BAD_REQUEST, node.get("on_bad_request"), d);
        put(kinds, FailureKind.PROTOCOL_ERROR, node.get("on_protocol_error"), d);
        put(kinds, FailureKind.OVERLOADED, node.get("on_overloaded"), d);
        put(kinds, FailureKind.CIRCUIT_OPEN, node.get("on_circuit_open"), d);

        Map<CategoryClass, DegradeAction> classes = new EnumMap<CategoryClass, DegradeAction>(d.byClass);
        JsonValue overrides = node.get("class_overrides");
        if (overrides.isObject()) {
            // An entry is skipped if its key maps to no CategoryClass or its value is not a known
            // action code; fromCode with a null fallback returns null for an unknown code.
            for (String key : overrides.fields()) {
                CategoryClass cc = CategoryClass.fromCode(key);
                DegradeAction action = DegradeAction.fromCode(overrides.get(key).asString(null), null);
                if (cc != null && action != null) classes.put(cc, action);
            }
        }
        return new DegradationMatrix(kinds, classes);
    }

    private static void put(Map<FailureKind, DegradeAction> target, FailureKind kind, JsonValue value,
                            DegradationMatrix defaults) {
        // A missing or misspelled code keeps the default for that kind, for example on_timeout
        // "blok" leaves TIMEOUT at LOCAL_ONLY.
        target.put(kind, DegradeAction.fromCode(value.asString(null), defaults.byKind.get(kind)));
    }

    /** The transport-level action for a failure kind (fail-open default). */
    public DegradeAction forKind(FailureKind kind) {
        // A null kind is looked up as NONE, and a kind with no entry yields ALLOW.
        DegradeAction action = byKind.get(kind == null ? FailureKind.NONE : kind);
        return action == null ? DegradeAction.ALLOW : action;
    }

    /**
     * Combines transport handling with the suspected category's class: the
     * strictest of the two wins when a class override exists (e.g. a
     * suspected SAFETY_HARD under an outage must be queued, not waved through).
     */
    public DegradeAction forKindAndCategory(FailureKind kind, Category suspected) {
        DegradeAction base = forKind(kind);
        if (suspected == null) return base;
        DegradeAction override = byClass.get(suspected.categoryClass());
        if (override == null) return base;
        // Example: BAD_KEY alone gives ALLOW (weight 0), but with a SAFETY_HARD suspect the
        // QUEUE_REVIEW override (weight 3) wins. A weaker override, such as "allow" under TIMEOUT,
        // leaves LOCAL_ONLY in place.
        return stricter(base, override);
    }

    /** Returns the stricter action: allow < local < censor < queue < block. */
    static DegradeAction stricter(DegradeAction a, DegradeAction b) {
        // On equal weight, the first argument is returned.
        return weight(b) > weight(a) ? b : a;
    }

    private static int weight(DegradeAction a) {
        switch (a) {
            case ALLOW:
                return 0;
            case LOCAL_ONLY:
                return 1;
            case CENSOR:
                return 2;
            case QUEUE_REVIEW:
                return 3;
            // BLOCK lands here, making it the heaviest action at 4.
            default:
                return 4;
        }
    }
}
