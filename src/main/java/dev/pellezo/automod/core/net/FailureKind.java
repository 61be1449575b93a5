package dev.pellezo.automod.core.net;

public enum FailureKind {
    /**
     * Also the fallback of fromCode for unknown input.
     */
    NONE("none"),
    /** Socket timeout, hard deadline exceeded, or HTTP 408/504. */
    TIMEOUT("timeout"),
    /** DNS failure, connection refused, no route, transport failure or HTTP 5xx. */
    OUTAGE("outage"),
    /** HTTP 429 - counts against the breaker. */
    RATE_LIMITED("rate_limited"),
    /** HTTP 402 or a quota error code from the server. */
    QUOTA_EXCEEDED("quota_exceeded"),
    /** HTTP 401/403, a key error code from the server, or no key configured. */
    BAD_KEY("bad_key"),
    /** HTTP 400/404/415/422 or a malformed base url. */
    BAD_REQUEST("bad_request"),
    /** Response arrived but failed the verdict contract. */
    PROTOCOL_ERROR("protocol_error"),
    /** Client-side: our own worker queue is full. */
    OVERLOADED("overloaded"),
    /** Client-side: circuit breaker is open, call refused fast. */
    CIRCUIT_OPEN("circuit_open");

    private final String code;

    FailureKind(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Whether this failure should count against the circuit breaker. Terminal
     * per-request problems (quota, bad key, malformed) must never auto-open
     * the breaker; backpressure and outages should.
     */
    public boolean countsAgainstBreaker() {
        // NONE, OVERLOADED and CIRCUIT_OPEN are also excluded, so the client's own refusals never
        // feed back into the breaker.
        return this == TIMEOUT || this == OUTAGE || this == PROTOCOL_ERROR || this == RATE_LIMITED;
    }

    /**
     * A null or unrecognized code maps to NONE instead of failing. The codes are the strings
     * returned by code().
     */
    public static FailureKind fromCode(String code) {
        if (code == null) {
            return NONE;
        }
        for (FailureKind k : values()) {
            if (k.code.equals(code)) {
                return k;
            }
        }
        return NONE;
    }
}
