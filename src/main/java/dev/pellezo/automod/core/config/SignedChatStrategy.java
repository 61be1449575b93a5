package dev.pellezo.automod.core.config;

/**
 * How chat messages are modified depending on signed-chat enforcement.
 */
public enum SignedChatStrategy {
    /** Resolved per session from whether signed chat is enforced. Default. */
    AUTO("auto"),
    /** Cancel and re-broadcast a server-sent replacement. */
    CANCEL_AND_RESEND_SYSTEM("cancel_and_resend_system"),
    /** Rewrite the message; used when signing is not enforced. */
    REWRITE_UNSIGNED("rewrite_unsigned"),
    /** Never modify the message. */
    NEVER_MODIFY("never_modify");

    private final String code;

    SignedChatStrategy(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Resolves the concrete strategy for a session: explicit choices pass
     * through, AUTO resolves from whether the session enforces signed chat.
     */
    public SignedChatStrategy resolve(boolean signedChatEnforced) {
        // Only AUTO depends on the session. AUTO resolves to CANCEL_AND_RESEND_SYSTEM when signed
        // chat is enforced and to REWRITE_UNSIGNED when it is not. Every other value is returned
        // unchanged.
        if (this != AUTO) return this;
        return signedChatEnforced ? CANCEL_AND_RESEND_SYSTEM : REWRITE_UNSIGNED;
    }

    public static SignedChatStrategy fromCode(String code, SignedChatStrategy fallback) {
        // Matching is exact and case-sensitive. Null or unknown codes return the fallback.
        if (code == null) return fallback;
        for (SignedChatStrategy s : values()) {
            if (s.code.equals(code)) return s;
        }
        return fallback;
    }
}
