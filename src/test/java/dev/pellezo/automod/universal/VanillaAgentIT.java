/*
 * Integration tests that start the agent inside a server process with StandIn.server, type console
 * commands such as join, chat and stop, and wait for the lines the process prints. The class
 * shares one moderation API process, started before all tests and closed after them, which returns
 * mutes of 1 second and arbiter decisions 300 ms after submission. Each test checks what other
 * players see, what the sender is told, and what must never be printed.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.StandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start, vanilla chat, sanctions and server-thread delivery: the agent in the Minecraft server
 * stand-in, against the API stand-in.
 */
class VanillaAgentIT {
    static final String MAIN = "net.minecraft.server.MinecraftServer";
    static final String CLASSES = "target/stubs/minecraft";
    /**
     * The notice a player gets in place of their line when the API cannot be reached and
     * failure_action is block.
     */
    static final String UNAVAILABLE = "Проверка сообщения временно недоступна.";
    /**
     * Shared by every test, so strike counts the API keeps per author persist from one test to the
     * next for the life of the class.
     */
    private static StandIn api;

    @BeforeAll
    static void start() throws Exception {
        // --mute-seconds 1 lets a mute lapse within the 1200 ms wait in the strikes test, and
        // --llm-ms 300 makes the deferred verdict poll through at least one pending answer.
        api = StandIn.api(0, "--mute-seconds", "1", "--llm-ms", "300");
    }

    @AfterAll
    static void stop() throws Exception {
        api.close();
    }

    /**
     * Waits for the start marker and for each join acknowledgement, so later chat commands reach a
     * player who is already online.
     */
    static StandIn server(Path config, String... players) throws Exception {
        StandIn server = StandIn.server(config, MAIN, CLASSES);
        server.await("[server started]");
        for (String player : players) {
            server.send("join " + player);
            server.await("[joined " + player + "]");
        }
        return server;
    }

    @Test
    void aBadConfigStopsTheStartWithItsMessage(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("automod.json");
        // project_id is missing; the base URL is never contacted, because the config check stops
        // the start first, with a non-zero exit.
        Files.write(config, "{\"api\": {\"base_url\": \"http://127.0.0.1:1\", \"api_key\": \"k\"}}".getBytes());
        try (StandIn server = StandIn.server(config, MAIN, CLASSES)) {
            server.await("API key and project_id are required");
            assertNotEquals(0, server.exit());
        }
        // All required fields are present, but http to a non-loopback host must still stop the
        // start.
        Files.write(config, ("{\"api\": {\"base_url\": \"http://api.example.test\", \"api_key\": \"k\", \"project_id\": \"p\"}}").getBytes());
        try (StandIn server = StandIn.server(config, MAIN, CLASSES)) {
            server.await("API base_url must use HTTPS");
            assertNotEquals(0, server.exit());
        }
    }

    @Test
    void chatIsHeldCheckedAndReleasedRewrittenOrDroppedInOrder(@TempDir Path dir) throws Exception {
        try (StandIn server = server(StandIn.config(dir, api.url, ""), "Alice", "Bob")) {
            server.send("chat Bob hello all");
            server.await("[to Alice] <Bob> hello all");
            // A censor verdict releases the line with the matched words masked, and the sender is
            // sent the public reason.
            server.send("chat Bob you darn noob");
            server.await("[to Alice] <Bob> you **** ****");
            server.await("[to Bob] Message contains profanity.");
            // A review is dropped with a notice, and Bob's next line still comes after it.
            server.send("chat Bob noob");
            server.send("chat Bob after review");
            server.await("[to Bob] Message insults another player.");
            server.await("[to Alice] <Bob> after review");
            // A deferred verdict is polled until the arbiter decides.
            server.send("chat Alice I will find you");
            server.await("[to Alice] Message contains a threat.");
            // Alice's next line is delivered only after the deferred one has been decided.
            server.send("chat Alice still here");
            server.await("[to Bob] <Alice> still here");
            // The threatening text must not appear in any printed line, not even masked.
            assertFalse(server.lines().toString().contains("find you"));
        }
    }

    @Test
    void strikesMuteThenBanAndTheBanOutlivesARestart(@TempDir Path dir) throws Exception {
        Path config = StandIn.config(dir, api.url, "");
        try (StandIn server = server(config, "Alice", "Carol")) {
            // The first offence is deleted with a notice; the second, at strike 2, adds the
            // 1-second mute.
            server.send("chat Carol scum");
            server.await("[to Carol] Message insults another player.");
            server.send("chat Carol scum");
            server.await("[to Carol] Message insults another player.");
            // Muted: silenced with a notice, without asking the API.
            server.send("chat Carol muted line");
            server.await("[to Carol] Чат временно недоступен из-за нарушения правил.");
            // 1200 ms outlasts the 1-second mute, so the next line reaches the API again.
            Thread.sleep(1200);
            // The mute has expired; the third strike bans and disconnects.
            server.send("chat Carol scum");
            server.await("[disconnect Carol] Message insults another player.");
            server.send("join Carol");
            server.await("[refused Carol] Доступ к серверу ограничен модерацией.");
            // Stopping and waiting for the stop marker before reading lines means all of the
            // output is captured.
            server.send("stop");
            server.await("[server stopped]");
            assertFalse(server.lines().toString().contains("<Carol>"));
        }
        // The ban was written to the sanctions file named from the config path, so the restart
        // below must refuse Carol without asking the API.
        assertTrue(Files.readAllLines(dir.resolve("automod.json.sanctions.json")).toString().contains("\"ban\""));
        try (StandIn server = server(config, "Alice")) {
            server.send("join Carol");
            server.await("[refused Carol]");
        }
    }

    @Test
    void dryRunReleasesEverything(@TempDir Path dir) throws Exception {
        // Dave repeats the line that got Carol sanctioned; in dry-run every line must still reach
        // Alice.
        try (StandIn server = server(StandIn.config(dir, api.url, ", \"dry_run\": true"), "Alice", "Dave")) {
            for (int i = 0; i < 3; i++) {
                server.send("chat Dave scum " + i);
                server.await("[to Alice] <Dave> scum " + i);
            }
        }
        // No sanctions file is created, because nothing was sanctioned in dry-run.
        assertFalse(Files.exists(dir.resolve("automod.json.sanctions.json")));
    }

    @Test
    void failureActionDecidesWhenTheApiIsDown(@TempDir Path dir) throws Exception {
        // Loopback port 1 refuses connections, so every check fails; with allow, even an offending
        // line is released unchanged.
        try (StandIn server = server(StandIn.config(dir, "http://127.0.0.1:1", ", \"universal\": {\"failure_action\": \"allow\"}"), "Alice")) {
            server.send("chat Alice scum");
            server.await("[to Alice] <Alice> scum");
        }
        try (StandIn server = server(StandIn.config(dir, "http://127.0.0.1:1", ", \"universal\": {\"failure_action\": \"block\"}"), "Alice")) {
            server.send("chat Alice hello");
            server.await("[to Alice] " + UNAVAILABLE);
            // Stopping first means that the absence check below sees the complete output.
            server.send("stop");
            server.await("[server stopped]");
            assertFalse(server.lines().toString().contains("<Alice> hello"));
        }
    }
}
