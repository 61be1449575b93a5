/*
 * Tests ModerationClient directly, without AutomodCore: deferred verdicts polled by moderateFinal,
 * TLS trust from a ca_bundle in PEM, JKS and password-less PKCS12 form, and the CircuitBreaker
 * both through a live client and with an injected clock. client() gives each client a breaker with
 * a failure threshold of 2, an open time of 300 ms and one half-open probe, and classify maps an
 * HTTP status plus a server error code to a FailureKind.
 */
package dev.pellezo.automod.core.net;

import dev.pellezo.automod.StandIn;
import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.model.Action;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.DecidedBy;
import dev.pellezo.automod.core.model.Verdict;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Deferred verdicts, a custom CA and the circuit breaker, against the API stand-in. */
class ModerationClientTest {

    /**
     * The extra text is appended inside the api object, so it must be empty or begin with a comma.
     */
    static ModerationClient client(String url, String extra) {
        return new ModerationClient(AutomodConfig.parse("{\"api\": {\"base_url\": \"" + url + "\", \"api_key\": \""
                + StandIn.KEY + "\", \"project_id\": \"" + StandIn.PROJECT + "\"" + extra + "}, \"breaker\": {"
                + "\"failure_threshold\": 2, \"open_ms\": 300, \"half_open_probes\": 1}}"));
    }

    static ChatSubmission message(String text) {
        return ChatSubmission.builder().playerId("net").text(text).build();
    }

    @Test
    void deferredVerdictsArePolledUntilFinalOrTheDeadline() throws Exception {
        // With a 600 ms LLM delay, a plain moderate call returns before the final verdict,
        // carrying the reason code llm_deferred.
        try (StandIn api = StandIn.api(0, "--llm-ms", "600")) {
            ModerationClient client = client(api.url, "");
            Verdict pending = client.moderate(message("I will find you"), 1000);
            assertEquals("llm_deferred", pending.reasonCode());
            // moderateFinal keeps polling until the verdict is final or the deadline in its third
            // argument passes; 3000 ms leaves room for the 600 ms delay.
            Verdict verdict = client.moderateFinal(message("I will find you"), 1000, 3000);
            assertEquals(DecidedBy.LLM_ARBITER, verdict.decidedBy());
            assertEquals(Action.DELETE, verdict.action());
            // A 250 ms deadline ends before the 600 ms answer, so moderateFinal throws with kind
            // TIMEOUT.
            ModerationException late = assertThrows(ModerationException.class,
                    () -> client.moderateFinal(message("I will find you"), 1000, 250));
            assertEquals(FailureKind.TIMEOUT, late.kind());
            // A dry run is answered as an allow whatever the text.
            assertEquals(Action.ALLOW, client.moderateFinal(message("scum"), 1000, 1000, true).action());
            client.close();
        }
    }

    @Test
    void aCustomCaBundleIsTrustedOverHttps(@TempDir Path dir) throws Exception {
        String store = dir.resolve("api.p12").toString();
        keytool("-genkeypair", "-alias", "api", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit");
        String pem = dir.resolve("ca.pem").toString();
        // The certificate is exported as PEM, then imported into a JKS store and a PKCS12 store,
        // giving three bundle forms.
        keytool("-exportcert", "-rfc", "-alias", "api", "-keystore", store, "-storepass", "changeit", "-file", pem);
        String jks = dir.resolve("ca.jks").toString();
        keytool("-importcert", "-noprompt", "-alias", "api", "-file", pem, "-storetype", "JKS", "-keystore", jks, "-storepass", "changeit");
        // The client opens a PKCS12 bundle without a password, so its certificates are stored unprotected.
        String p12 = dir.resolve("ca.p12").toString();
        // Options that start with -J set system properties in keytool's own JVM.
        keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE", "-importcert",
                "-noprompt", "-alias", "api", "-file", pem, "-storetype", "PKCS12", "-keystore", p12, "-storepass", "changeit");
        // The API serves HTTPS with the generated key, so only a client that trusts that
        // certificate can connect.
        try (StandIn api = StandIn.api(0, "--https", store, "changeit")) {
            for (String bundle : new String[] {pem, jks, p12}) {
                ModerationClient trusted = client(api.url, ", \"ca_bundle\": \"" + bundle + "\"");
                assertEquals(Action.CENSOR, trusted.moderate(message("darn"), 1000).action());
                trusted.close();
            }
            // Without ca_bundle the self-signed certificate is not trusted, and the failed
            // connection is classified as OUTAGE.
            ModerationClient untrusted = client(api.url, "");
            assertEquals(FailureKind.OUTAGE, assertThrows(ModerationException.class,
                    () -> untrusted.moderate(message("darn"), 1000)).kind());
            untrusted.close();
        }
    }

    /**
     * Runs keytool from the JDK that runs the tests, with its output shown, and fails the test on
     * a nonzero exit code.
     */
    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    void anOutageOpensTheBreakerAndARecoveredProbeClosesIt() throws Exception {
        // Not opened in try-with-resources, because it is closed partway through to cause the
        // outage; its port is saved for the restart.
        StandIn api = StandIn.api(0);
        int port = api.port();
        ModerationClient client = client(api.url, "");
        assertEquals(Action.ALLOW, client.moderate(message("hello"), 1000).action());
        api.close();
        // Two failed calls reach the threshold of 2.
        for (int i = 0; i < 2; i++) {
            assertEquals(FailureKind.OUTAGE, assertThrows(ModerationException.class, () -> client.moderate(message("hello"), 1000)).kind());
        }
        assertEquals(CircuitBreaker.State.OPEN, client.breaker().state());
        // While open, the breaker refuses the call with CIRCUIT_OPEN.
        assertEquals(FailureKind.CIRCUIT_OPEN, assertThrows(ModerationException.class, () -> client.moderate(message("hello"), 1000)).kind());
        try (StandIn back = StandIn.api(port)) {
            // After 350 ms, past the 300 ms open time, the state reads HALF_OPEN with no call
            // needed to move it there.
            Thread.sleep(350);
            assertEquals(CircuitBreaker.State.HALF_OPEN, client.breaker().state());
            // The single allowed probe succeeds, which closes the breaker.
            assertEquals(Action.ALLOW, client.moderate(message("hello"), 1000).action());
            assertEquals(CircuitBreaker.State.CLOSED, client.breaker().state());
        }
        client.close();
    }

    @Test
    void halfOpenAdmitsOnlyItsProbesAndAFailedProbeReopens() {
        AtomicLong now = new AtomicLong(1000);
        // The breaker uses a failure threshold of 3, a 10-second failure window, a 500 ms open
        // time and 2 half-open probes, and reads the time from now instead of the system clock.
        CircuitBreaker breaker = new CircuitBreaker(3, 10_000, 500, 2, now::get);
        breaker.recordFailure(FailureKind.OUTAGE);
        breaker.recordFailure(FailureKind.QUOTA_EXCEEDED);
        breaker.recordFailure(FailureKind.TIMEOUT);
        assertEquals(CircuitBreaker.State.CLOSED, breaker.state());
        // Failures further apart than the window do not add up.
        now.addAndGet(20_000);
        breaker.recordFailure(FailureKind.OUTAGE);
        assertEquals(CircuitBreaker.State.CLOSED, breaker.state());
        breaker.recordFailure(FailureKind.RATE_LIMITED);
        breaker.recordFailure(FailureKind.PROTOCOL_ERROR);
        // After the 20-second gap, these three failures open the breaker.
        assertEquals(CircuitBreaker.State.OPEN, breaker.state());
        now.addAndGet(500);
        // Once 500 ms have passed, the half-open state admits exactly two probes, and a third
        // tryAcquire is refused.
        assertEquals(true, breaker.tryAcquire());
        assertEquals(true, breaker.tryAcquire());
        assertEquals(false, breaker.tryAcquire());
        breaker.recordSuccess();
        breaker.recordFailure(FailureKind.TIMEOUT);
        // One probe succeeded, yet the failure of the other reopens the breaker.
        assertEquals(CircuitBreaker.State.OPEN, breaker.state());
    }

    @Test
    void statusesAndServerCodesAreClassified() {
        // The error code takes priority over the status: 429 with quota_exceeded gives
        // QUOTA_EXCEEDED, while a bare 429 gives RATE_LIMITED.
        assertEquals(FailureKind.QUOTA_EXCEEDED, ModerationClient.classify(429, "quota_exceeded"));
        assertEquals(FailureKind.BAD_KEY, ModerationClient.classify(404, "project_not_found"));
        assertEquals(FailureKind.BAD_KEY, ModerationClient.classify(403, null));
        assertEquals(FailureKind.QUOTA_EXCEEDED, ModerationClient.classify(402, "whatever"));
        assertEquals(FailureKind.RATE_LIMITED, ModerationClient.classify(429, null));
        assertEquals(FailureKind.TIMEOUT, ModerationClient.classify(504, null));
        assertEquals(FailureKind.BAD_REQUEST, ModerationClient.classify(422, null));
        assertEquals(FailureKind.OUTAGE, ModerationClient.classify(503, null));
        // 302 is not an error status the client maps, so it counts as a protocol error.
        assertEquals(FailureKind.PROTOCOL_ERROR, ModerationClient.classify(302, null));
    }
}
