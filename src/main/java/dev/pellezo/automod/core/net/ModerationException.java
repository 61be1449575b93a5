/*
 * Unchecked exception that reports a classified moderation failure. Besides the FailureKind, it
 * carries the HTTP status (0 when there was no response), the server's error code (null when
 * absent) and a Retry-After delay in milliseconds (0 when absent). The two of factories fill those
 * three with their empty values.
 */
package dev.pellezo.automod.core.net;

/**
 * A classified failure of a moderation call. Carries the {@link FailureKind}
 * plus the raw HTTP status and, when present, the server's machine error
 * code ({@code invalid_api_key}, {@code quota_exceeded}, ...).
 */
public final class ModerationException extends RuntimeException {

    private final FailureKind kind;
    private final int httpStatus;
    private final String serverCode;
    private final long retryAfterMillis;

    public ModerationException(FailureKind kind, int httpStatus, String serverCode,
                               long retryAfterMillis, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.httpStatus = httpStatus;
        this.serverCode = serverCode;
        this.retryAfterMillis = retryAfterMillis;
    }

    public static ModerationException of(FailureKind kind, String message) {
        return new ModerationException(kind, 0, null, 0, message, null);
    }

    public static ModerationException of(FailureKind kind, String message, Throwable cause) {
        return new ModerationException(kind, 0, null, 0, message, cause);
    }

    public FailureKind kind() {
        return kind;
    }

    public int httpStatus() {
        return httpStatus;
    }

    public String serverCode() {
        return serverCode;
    }

    public long retryAfterMillis() {
        return retryAfterMillis;
    }

    @Override
    public String toString() {
        // Leaves out a zero status and a null code, so a rejected key prints as
        // "ModerationException{bad_key http=401 code=invalid_api_key: http 401 invalid_api_key}".
        return "ModerationException{" + kind.code()
                + (httpStatus > 0 ? " http=" + httpStatus : "")
                + (serverCode == null ? "" : " code=" + serverCode)
                + ": " + getMessage() + "}";
    }
}
