/*
 * Unit tests for three pieces of the universal agent, each driven directly: Sanctions, which keeps
 * per-player sanctions in a JSON file and reloads them; Settings, which reads and checks the
 * config file; and ChatGate, which queues each player's chat submissions. Sanctions and Settings
 * are checked through fresh instances built on the same file, so every assertion also covers what
 * was written to disk. The gate test needs a slow API so that queues fill before any verdict
 * arrives.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.StandIn;
import dev.pellezo.automod.core.model.Action;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.Sanction;
import dev.pellezo.automod.core.model.Verdict;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the agent's jobs rest on: sanctions, settings and the chat gate's queues. */
class UniversalRulesTest {
    /**
     * ID has a single '1', its last character, so replace('1', '2') gives the distinct id ending
     * in 0002 and replace('1', '3') the one ending in 0003.
     */
    static final String ID = "00000000-0000-0000-0000-000000000001";

    /**
     * Builds a verdict whose action and sanction action are the same, with the given duration in
     * seconds.
     */
    static Verdict sanction(Action action, long seconds) {
        return Verdict.builder().action(action).sanction(new Sanction(action, seconds, null, 2)).build();
    }

    @Test
    void sanctionsNeverDowngradeAndExpireAcrossReloads(@TempDir Path dir) throws Exception {
        File file = dir.resolve("s.json").toFile();
        Sanctions sanctions = new Sanctions(file);
        sanctions.apply(ID, sanction(Action.BAN, 3600));
        sanctions.apply(ID, sanction(Action.MUTE, 0));
        assertEquals(Action.BAN, sanctions.active(ID));
        // A verdict with no sanction must leave the ban in place, and the fresh instance reading
        // the file shows that apply already persisted it.
        sanctions.apply(ID, Verdict.builder().action(Action.DELETE).build());
        assertEquals(Action.BAN, new Sanctions(file).active(ID));
        String other = ID.replace('1', '2');
        sanctions.apply(other, sanction(Action.MUTE, 1));
        assertEquals(Action.MUTE, new Sanctions(file).active(other));
        // 1100 ms is past the 1-second mute, so the original instance must report it lapsed
        // without being reloaded.
        Thread.sleep(1100);
        assertNull(sanctions.active(other));
        // A BAN replaces a live MUTE.
        sanctions.apply(other, sanction(Action.MUTE, 60));
        sanctions.apply(other, sanction(Action.BAN, 0));
        assertEquals(Action.BAN, new Sanctions(file).active(other));
    }

    @Test
    void aMalformedSanctionsFileFailsTheLoad(@TempDir Path dir) throws Exception {
        // The three inputs are an id that is not UUID-shaped, an action of delete (which is not a
        // sanction) and truncated JSON; the third assertThrows argument names whichever input
        // failed to be rejected.
        for (String bad : new String[] {"[{\"id\": \"x\", \"action\": \"ban\"}]",
                "[{\"id\": \"" + ID + "\", \"action\": \"delete\"}]", "[{"}) {
            Path file = dir.resolve("s.json");
            Files.write(file, bad.getBytes());
            assertThrows(RuntimeException.class, () -> {
                // The constructor declares IOException, so it is wrapped; an unchecked or an I/O
                // failure then both satisfy assertThrows.
                try {
                    new Sanctions(file.toFile());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }, bad);
        }
    }

    /**
     * extra is spliced into the config's top-level JSON object, which is why every non-empty value
     * starts with a comma.
     */
    static Settings settings(Path dir, String url, String extra) throws IOException {
        return new Settings(StandIn.config(dir, url, extra).toFile());
    }

    @Test
    void settingsRequireAKeyAProjectAndHttpsOrLoopback(@TempDir Path dir) throws Exception {
        Settings settings = settings(dir, "http://localhost:9", ", \"universal\": {\"failure_action\": \"block\", \"wait_ms\": 60000}");
        assertTrue(settings.failClosed);
        assertEquals(15000, settings.waitMillis);
        assertEquals(dir.resolve("automod.json.sanctions.json").toAbsolutePath().toString(), settings.sanctionsFile.getPath());
        // With no universal section, failClosed stays false.
        assertFalse(settings(dir, "https://api.example.test", "").failClosed);
        // These are rejected: plain http to a non-loopback host, a URL carrying user info, and a
        // URL with a query string.
        for (String url : new String[] {"http://api.example.test", "https://user@api.example.test", "https://api.example.test/?q=1"}) {
            assertThrows(IllegalArgumentException.class, () -> settings(dir, url, ""), url);
        }
        assertThrows(IllegalArgumentException.class, () -> settings(dir, "https://a.test", ", \"universal\": {\"failure_action\": \"drop\"}"));
        // This config has an api_key but no project_id, which must fail the load.
        Files.write(dir.resolve("automod.json"), "{\"api\": {\"api_key\": \"k\"}}".getBytes());
        assertThrows(IllegalArgumentException.class, () -> new Settings(dir.resolve("automod.json").toFile()));
    }

    @Test
    void aPlayerQueueHoldsSixteenMessagesAndAClosedGateRefuses(@TempDir Path dir) throws Exception {
        // The --delay-ms option, as ModerationApi parses it, holds each reply 3 s, so no verdict
        // arrives while the assertions run.
        try (StandIn slow = StandIn.api(0, "--delay-ms", "3000")) {
            Settings settings = settings(dir, slow.url, "");
            ChatGate gate = new ChatGate(settings, new Sanctions(settings.sanctionsFile));
            List<CompletableFuture<ChatGate.Result>> results = new ArrayList<>();
            // Indices 0 to 15 fill the player's sixteen slots; index 16 is the seventeenth and
            // must be refused.
            for (int i = 0; i < 17; i++) {
                results.add(gate.submit(Hooks.submission(ID, "p", "line " + i), null));
            }
            assertFalse(results.get(15).isDone());
            // The overflow is not queued: its future is already complete, with failed set.
            assertTrue(results.get(16).isDone() && results.get(16).get().failed);
            // Queues are per player, so a second player is still accepted while the first one's
            // queue is full.
            assertFalse(gate.submit(Hooks.submission(ID.replace('1', '3'), "q", "other player"), null).isDone());
            // 17 is the 16 held for the first player plus 1 for the second; the refused submission
            // is not counted.
            assertEquals(17, gate.pending());
            gate.close();
            // After close, even a player with free queue room gets an immediate failed result.
            assertTrue(gate.submit(Hooks.submission(ID, "p", "late"), null).get().failed);
        }
    }
}
