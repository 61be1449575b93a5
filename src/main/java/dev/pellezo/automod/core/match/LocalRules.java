/*
 * Loads a moderation policy from parsed JSON into three read-only inventories: deny terms, deny
 * regexes compiled as BoundedRegex, and allow terms. It also keeps messages for rejected patterns
 * and the policy id, version and epoch. fromJson runs every deny and allow term through the
 * TextNormalizer's fold and tight form once, so matching can compare against already normalized
 * text. Instances come only from fromJson or empty and are not changed afterwards. cacheNamespace
 * joins the three policy identifiers, and isWholeWordAt is a standalone check of a match's
 * boundaries in the raw message.
 */
package dev.pellezo.automod.core.match;

import dev.pellezo.automod.core.json.JsonValue;
import dev.pellezo.automod.core.model.Category;
import dev.pellezo.automod.core.text.Normalized;
import dev.pellezo.automod.core.text.TextNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory deny/allow inventory: deny terms, bounded deny regexes and allow terms.
 *
 * <p>Terms are folded and tight-joined once at load.
 */
public final class LocalRules {

    /** A single deny term (string match). */
    public static final class TermRule {
        private final String id;
        /**
         * Holds the folded, tight-joined form produced in fromJson, not the text as written in the
         * JSON.
         */
        private final String term;
        private final Category category;
        private final float severity;
        private final boolean hard;
        private final boolean wholeWord;

        TermRule(String id, String term, Category category, float severity,
                 boolean hard, boolean wholeWord) {
            this.id = id;
            this.term = term;
            this.category = category;
            this.severity = severity;
            this.hard = hard;
            this.wholeWord = wholeWord;
        }

        public String id() { return id; }
        public String term() { return term; }
        public Category category() { return category; }
        public float severity() { return severity; }
        public boolean hard() { return hard; }
        public boolean wholeWord() { return wholeWord; }
    }

    /** A bounded regex deny rule. */
    public static final class RegexRule {
        private final String id;
        /**
         * Compiled once at load and reused for every message.
         */
        private final BoundedRegex regex;
        private final Category category;
        private final float severity;
        private final boolean hard;

        RegexRule(String id, BoundedRegex regex, Category category, float severity, boolean hard) {
            this.id = id;
            this.regex = regex;
            this.category = category;
            this.severity = severity;
            this.hard = hard;
        }

        public String id() { return id; }
        public BoundedRegex regex() { return regex; }
        public Category category() { return category; }
        public float severity() { return severity; }
        public boolean hard() { return hard; }
    }

    private final String policyId;
    private final int policyVersion;
    /**
     * Falls back to the policy version when the JSON has no rules_epoch.
     */
    private final long rulesEpoch;
    private final List<TermRule> denyTerms;
    private final List<RegexRule> denyRegex;
    private final List<String> allowTerms;
    /**
     * Entries of the form "id: message" for deny_regex patterns that failed to compile; entries
     * skipped for a missing pattern or an unknown category are not listed.
     */
    private final List<String> rejectedPatterns;

    private LocalRules(String policyId, int policyVersion, long rulesEpoch, List<TermRule> denyTerms,
                       List<RegexRule> denyRegex, List<String> allowTerms, List<String> rejectedPatterns) {
        this.policyId = policyId;
        this.policyVersion = policyVersion;
        this.rulesEpoch = rulesEpoch;
        // The lists are wrapped, not copied; they come from fromJson or empty, and no other
        // reference to them remains, so the views never change.
        this.denyTerms = Collections.unmodifiableList(denyTerms);
        this.denyRegex = Collections.unmodifiableList(denyRegex);
        this.allowTerms = Collections.unmodifiableList(allowTerms);
        this.rejectedPatterns = Collections.unmodifiableList(rejectedPatterns);
    }

    /** An empty rule set: no deny or allow rules. */
    public static LocalRules empty() {
        // An empty policy id with zero version and epoch gives cacheNamespace "|0|0".
        return new LocalRules("", 0, 0, new ArrayList<TermRule>(), new ArrayList<RegexRule>(),
                new ArrayList<String>(), new ArrayList<String>());
    }

    /** Parse rules from JSON; malformed regex are recorded as rejected rather than failing the load. */
    public static LocalRules fromJson(JsonValue root, TextNormalizer normalizer) {
        // A root that is not an object, such as an array, yields the empty rule set instead of an
        // error.
        if (!root.isObject()) {
            return empty();
        }
        String policyId = root.get("policy_id").asString("");
        int policyVersion = root.get("policy_version").asInt(0);
        // Without rules_epoch the epoch equals the version, so version 3 alone gives epoch 3.
        long epoch = root.get("rules_epoch").asLong(policyVersion);

        List<TermRule> terms = new ArrayList<TermRule>();
        // Advanced for every entry, including skipped ones, so generated ids follow array
        // position: the third entry is term_2 even if the second was dropped.
        int autoId = 0;
        for (JsonValue t : root.get("deny_terms").asArray()) {
            String raw;
            Category category;
            float severity;
            boolean hard;
            boolean wholeWord;
            String id;
            // A bare string takes fixed defaults: PROFANITY, severity 0.9, hard and not
            // whole-word.
            if (t.isString()) {
                raw = t.asString("");
                category = Category.PROFANITY;
                severity = 0.9f;
                hard = true;
                wholeWord = false;
                id = "term_" + autoId;
            } else {
                raw = t.get("term").asString("");
                // A missing or unknown category code yields null, which drops the entry at the
                // check below.
                category = Category.fromCode(t.get("category").asString(null));
                severity = t.get("severity").asFloat(0.9f);
                hard = t.get("hard").asBoolean(true);
                wholeWord = t.get("whole_word").asBoolean(false);
                id = t.get("id").asString("term_" + autoId);
            }
            autoId++;
            // Normalized at load so a term has the same folded, tight form that matching works
            // against.
            String tight = normalizer.fold(raw).tight();
            // A term that folds to empty or has no recognized category is skipped silently and is
            // not added to rejectedPatterns.
            if (tight.isEmpty() || category == null) {
                continue;
            }
            terms.add(new TermRule(id, tight, category, severity, hard, wholeWord));
        }

        List<RegexRule> regexes = new ArrayList<RegexRule>();
        List<String> rejected = new ArrayList<String>();
        int autoRegexId = 0;
        for (JsonValue r : root.get("deny_regex").asArray()) {
            // Patterns are compiled as written, without the folding applied to terms.
            String pattern = r.get("pattern").asString(null);
            Category category = Category.fromCode(r.get("category").asString(null));
            String id = r.get("id").asString("re_" + autoRegexId);
            autoRegexId++;
            // A missing pattern or an unknown category skips the entry silently; only compile
            // failures are recorded.
            if (pattern == null || category == null) {
                continue;
            }
            try {
                // Regex defaults differ from term defaults: severity 0.8 and not hard.
                regexes.add(new RegexRule(id, BoundedRegex.compile(pattern), category,
                        r.get("severity").asFloat(0.8f), r.get("hard").asBoolean(false)));
            } catch (RegexSyntaxException e) {
                // The syntax error is kept as a message, so one bad pattern does not fail the
                // whole load.
                rejected.add(id + ": " + e.getMessage());
            }
        }

        List<String> allow = new ArrayList<String>();
        // Allow terms get the same normalization as deny terms, and entries that fold to empty are
        // dropped.
        for (String a : root.get("allow_terms").asStringList()) {
            String tight = normalizer.fold(a).tight();
            if (!tight.isEmpty()) {
                allow.add(tight);
            }
        }

        return new LocalRules(policyId, policyVersion, epoch, terms, regexes, allow, rejected);
    }

    public String policyId() { return policyId; }
    public int policyVersion() { return policyVersion; }
    public long rulesEpoch() { return rulesEpoch; }
    public List<TermRule> denyTerms() { return denyTerms; }
    public List<RegexRule> denyRegex() { return denyRegex; }
    public List<String> allowTerms() { return allowTerms; }
    public List<String> rejectedPatterns() { return rejectedPatterns; }

    /**
     * Allow terms are ignored here, so a rule set with only allow terms counts as empty.
     */
    public boolean isEmpty() { return denyTerms.isEmpty() && denyRegex.isEmpty(); }

    /** Namespace for verdict caching, built from policy id, version and rules epoch. */
    public String cacheNamespace() {
        // Example: policy "chat" at version 3 with no rules_epoch gives "chat|3|3", so changing
        // any of the three moves cached verdicts to a new namespace.
        return policyId + "|" + policyVersion + "|" + rulesEpoch;
    }

    /** Whether the raw range [rawStart, rawEnd) is bounded by non-word characters in the raw message. */
    public static boolean isWholeWordAt(Normalized normalized, int rawStart, int rawEnd) {
        String raw = normalized.raw();
        // A start of 0 or an end at the raw length counts as a boundary; otherwise the
        // neighbouring raw character must fail BoundedRegex.isWordChar. The offsets index the raw
        // string, not the normalized text.
        boolean leftOk = rawStart <= 0 || !BoundedRegex.isWordChar(raw.charAt(rawStart - 1));
        boolean rightOk = rawEnd >= raw.length() || !BoundedRegex.isWordChar(raw.charAt(rawEnd));
        return leftOk && rightOk;
    }
}
