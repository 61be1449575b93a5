/*
 * Defines the fixed moderation taxonomy, in which each category carries a wire code, a
 * CategoryClass and an alwaysArbitrate flag. fromCode maps wire codes back to categories through a
 * lookup map built once at class initialization.
 */
package dev.pellezo.automod.core.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Moderation taxonomy. Each category carries its {@link CategoryClass} and the
 * {@code alwaysArbitrate} flag.
 */
public enum Category {
    PROFANITY("profanity", CategoryClass.COMMUNITY, false),
    INSULT("insult", CategoryClass.COMMUNITY, false),
    THREAT("threat", CategoryClass.SAFETY_HARD, false),
    SEXUAL("sexual", CategoryClass.COMMUNITY, false),
    /**
     * The only category with alwaysArbitrate set.
     */
    SEXUAL_MINORS("sexual_minors", CategoryClass.SAFETY_HARD, true),
    DRUGS("drugs", CategoryClass.LEGAL_RU, false),
    SPAM_ADS("spam_ads", CategoryClass.COMMUNITY, false),
    SCAM_PHISHING("scam_phishing", CategoryClass.SAFETY_HARD, false),
    FLOOD("flood", CategoryClass.COMMUNITY, false),
    DOXXING("doxxing", CategoryClass.SAFETY_HARD, false),
    ACCOUNT_TRADE("account_trade", CategoryClass.GAME, false),
    SERVER_ADS("server_ads", CategoryClass.GAME, false),
    CHEATING("cheating", CategoryClass.GAME, false),
    BEGGING("begging", CategoryClass.GAME, false);

    /** Version of the bundled taxonomy. */
    public static final int SPEC_VERSION = 1;

    private static final Map<String, Category> BY_CODE;

    static {
        // The enum constants exist before this static block runs, so values() is complete here,
        // and the distinct codes mean no entry is overwritten.
        Map<String, Category> m = new HashMap<String, Category>();
        for (Category c : values()) {
            m.put(c.code, c);
        }
        BY_CODE = Collections.unmodifiableMap(m);
    }

    private final String code;
    private final CategoryClass categoryClass;
    private final boolean alwaysArbitrate;

    Category(String code, CategoryClass categoryClass, boolean alwaysArbitrate) {
        this.code = code;
        this.categoryClass = categoryClass;
        this.alwaysArbitrate = alwaysArbitrate;
    }

    /** Wire code in lower_snake_case. */
    public String code() {
        return code;
    }

    public CategoryClass categoryClass() {
        return categoryClass;
    }

    public boolean alwaysArbitrate() {
        return alwaysArbitrate;
    }

    /** Unknown or null code → {@code null}. */
    public static Category fromCode(String code) {
        // Codes must match exactly, case included, so "Profanity" yields null; LocalRules skips
        // any rule whose category code resolves to null.
        return code == null ? null : BY_CODE.get(code);
    }
}
