package dev.pellezo.automod.core.match;

/** Raised when a regex pattern cannot be compiled. */
public final class RegexSyntaxException extends RuntimeException {

    private final String pattern;

    public RegexSyntaxException(String pattern, String message) {
        // The message embeds the pattern text, and LocalRules prefixes the rule id when recording
        // it.
        super("bad pattern '" + pattern + "': " + message);
        this.pattern = pattern;
    }

    public String pattern() {
        return pattern;
    }
}
