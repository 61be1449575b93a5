package dev.pellezo.automod.core.model;

/** Where a submitted text came from; sent to the API as {@code source_kind}. */
public enum SourceKind {
    MESSAGE("message");

    private final String code;

    SourceKind(String code) {
        this.code = code;
    }

    /** Wire code. */
    public String code() {
        return code;
    }
}
