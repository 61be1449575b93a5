/*
 * Names the stage that produced a verdict, each stage with a lower_snake_case wire code.
 */
package dev.pellezo.automod.core.model;

/** Who produced the verdict. */
public enum DecidedBy {
    RULES("rules"),
    CACHE("cache"),
    ML("ml"),
    LLM_FAST("llm_fast"),
    LLM_ARBITER("llm_arbiter"),
    HUMAN("human"),
    FAILURE_MODE("failure_mode");

    private final String code;

    DecidedBy(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Codes must match exactly; a null or unknown code yields null.
     */
    public static DecidedBy fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (DecidedBy d : values()) {
            if (d.code.equals(code)) {
                return d;
            }
        }
        return null;
    }
}
