package dev.pellezo.automod.core.config;

/**
 * What to do with content when the API is unavailable.
 */
public enum DegradeAction {
    ALLOW("allow"),
    BLOCK("block"),
    CENSOR("censor"),
    QUEUE_REVIEW("queue_review"),
    /** Apply local (blacklist) verdicts only; allow otherwise. */
    LOCAL_ONLY("local");

    private final String code;

    DegradeAction(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Matching is exact and case-sensitive against the lowercase codes. Note that LOCAL_ONLY is
     * spelled "local" in config, not "local_only". Null or unknown codes return the fallback.
     */
    public static DegradeAction fromCode(String code, DegradeAction fallback) {
        if (code == null) return fallback;
        for (DegradeAction a : values()) {
            if (a.code.equals(code)) return a;
        }
        return fallback;
    }
}
