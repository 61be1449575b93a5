/*
 * Guards outbound calls with a three-state circuit breaker whose public methods all synchronize on
 * the instance. Callers ask tryAcquire before each call and report the result through
 * recordSuccess or recordFailure. Enough counted failures within a time window move it from CLOSED
 * to OPEN. The move to HALF_OPEN is lazy: refresh compares the injected clock with openedAt only
 * when state() or tryAcquire runs. In HALF_OPEN a capped number of probes is let through; one
 * counted failure reopens the circuit, and halfOpenProbes successes close it.
 */
package dev.pellezo.automod.core.net;

public final class CircuitBreaker {

    public enum State { CLOSED, OPEN, HALF_OPEN }

    /** Injectable time source for the state machine. */
    public interface Clock {
        long millis();
    }

    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long millis() {
            return System.currentTimeMillis();
        }
    };

    private final int failureThreshold;
    private final long windowMillis;
    private final long openMillis;
    private final int halfOpenProbes;
    private final Clock clock;

    private State state = State.CLOSED;
    private int failures;
    /**
     * Zero means no failure window is open; the next counted failure starts one.
     */
    private long firstFailureAt;
    private long openedAt;
    private int probesInFlight;
    private int probeSuccesses;

    public CircuitBreaker(int failureThreshold, long windowMillis, long openMillis, int halfOpenProbes) {
        this(failureThreshold, windowMillis, openMillis, halfOpenProbes, SYSTEM_CLOCK);
    }

    public CircuitBreaker(int failureThreshold, long windowMillis, long openMillis, int halfOpenProbes,
                          Clock clock) {
        // Each setting is clamped to at least 1, so a failureThreshold of 0 becomes 1 and the
        // first counted failure opens the circuit.
        this.failureThreshold = Math.max(1, failureThreshold);
        this.windowMillis = Math.max(1L, windowMillis);
        this.openMillis = Math.max(1L, openMillis);
        this.halfOpenProbes = Math.max(1, halfOpenProbes);
        this.clock = clock == null ? SYSTEM_CLOCK : clock;
    }

    public synchronized State state() {
        refresh();
        return state;
    }

    /**
     * Whether a call may proceed. While OPEN nothing is allowed; after the
     * cooldown (HALF_OPEN) up to {@code halfOpenProbes} probes are admitted at once.
     */
    public synchronized boolean tryAcquire() {
        refresh();
        if (state == State.CLOSED) {
            return true;
        }
        if (state == State.OPEN) {
            return false;
        }
        // Probe slots free up on each reported outcome, but successes accumulate. With
        // halfOpenProbes 2: two acquires fill the slots, a third is refused, one success frees a
        // slot, and the second success closes the circuit.
        if (probesInFlight >= halfOpenProbes) {
            return false;
        }
        probesInFlight++;
        return true;
    }

    public synchronized void recordSuccess() {
        if (state == State.HALF_OPEN) {
            probesInFlight = Math.max(0, probesInFlight - 1);
            probeSuccesses++;
            if (probeSuccesses >= halfOpenProbes) {
                close();
            }
            return;
        }
        // A success outside HALF_OPEN discards the current failure window, so only failures with
        // no success between them can trip the breaker.
        failures = 0;
        firstFailureAt = 0;
    }

    /** Only breaker-relevant failures trip or re-open the circuit. */
    public synchronized void recordFailure(FailureKind kind) {
        // A null kind is not filtered out, so it counts against the breaker.
        if (kind != null && !kind.countsAgainstBreaker()) {
            return;
        }
        long now = clock.millis();
        // Any counted failure while probing reopens at once and restarts the cooldown from now.
        if (state == State.HALF_OPEN) {
            probesInFlight = Math.max(0, probesInFlight - 1);
            open(now);
            return;
        }
        // With threshold 3 and window 1000 ms, failures at 100, 500 and 1000 open the circuit; a
        // third failure at 1200 is 1100 ms after the first, so the window restarts with one
        // failure.
        if (firstFailureAt == 0 || now - firstFailureAt > windowMillis) {
            firstFailureAt = now;
            failures = 0;
        }
        failures++;
        if (failures >= failureThreshold) {
            open(now);
        }
    }

    /** Trips immediately regardless of observed failures. */
    public synchronized void forceOpen() {
        open(clock.millis());
    }

    public synchronized void reset() {
        close();
    }

    private void refresh() {
        // With openMillis 5000 and openedAt 10000, the first check at 15000 or later moves the
        // circuit to HALF_OPEN with empty probe counters.
        if (state == State.OPEN && clock.millis() - openedAt >= openMillis) {
            state = State.HALF_OPEN;
            probesInFlight = 0;
            probeSuccesses = 0;
        }
    }

    private void open(long now) {
        state = State.OPEN;
        openedAt = now;
        failures = 0;
        firstFailureAt = 0;
        probesInFlight = 0;
        probeSuccesses = 0;
    }

    private void close() {
        state = State.CLOSED;
        failures = 0;
        firstFailureAt = 0;
        probesInFlight = 0;
        probeSuccesses = 0;
    }
}
