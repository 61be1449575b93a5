package dev.pellezo.automod.core.config;

/** How a blocked/censored chat message is actually executed. */
public enum ChatMode {
    /** Rewrite the message in place. Default. */
    REWRITE_IN_PLACE("rewrite_in_place"),
    /** Suppress the original and re-broadcast a sanitized/replacement message. */
    CANCEL_AND_BROADCAST("cancel_and_broadcast"),
    /** Let it through, then delete it. */
    PASSTHROUGH_THEN_DELETE("passthrough_then_delete");

    private final String code;

    ChatMode(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** True for modes that hold the message back until a verdict. */
    public boolean holdsMessage() {
        // Only CANCEL_AND_BROADCAST holds the message back. REWRITE_IN_PLACE and
        // PASSTHROUGH_THEN_DELETE return false.
        return this == CANCEL_AND_BROADCAST;
    }

    public static ChatMode fromCode(String code, ChatMode fallback) {
        // Codes must match exactly and are case-sensitive. Null or unknown codes return the
        // fallback, which may itself be null.
        if (code == null) return fallback;
        for (ChatMode m : values()) {
            if (m.code.equals(code)) return m;
        }
        return fallback;
    }
}
