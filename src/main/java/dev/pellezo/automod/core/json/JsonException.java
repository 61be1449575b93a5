package dev.pellezo.automod.core.json;

/** Malformed JSON input. Unchecked, so config and protocol readers need not declare it. */
public final class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }
}
