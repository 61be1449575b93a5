/*
 * Integration tests that launch server processes with StandIn.server on stub Spigot or Paper
 * classpaths, send them text commands and wait for lines in their output. One API process with
 * 30-second mutes is shared by the class; tests that need other settings start their own API.
 * Assertions rely on exact output lines such as "[to Alice] <Bob> ..." and on the order in which
 * lines are awaited.
 */
package dev.pellezo.automod.universal;

import dev.pellezo.automod.StandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Bukkit, Paper and login events, and server-thread delivery through the synchronous path: the
 * agent in the Bukkit and Paper stand-ins.
 */
class BukkitAgentIT {
    /**
     * Paths are relative to the working directory; PAPER adds the Paper stubs and a wildcard
     * library folder.
     */
    static final String[] SPIGOT = {"target/stubs/minecraft", "target/stubs/bukkit"};
    static final String[] PAPER = {"target/stubs/minecraft", "target/stubs/bukkit", "target/stubs/paper", "target/stubs/paper-lib/*"};
    private static StandIn api;

    @BeforeAll
    static void start() throws Exception {
        // 30-second mutes last through the whole first test, so a mute it triggers still holds
        // when it is checked.
        api = StandIn.api(0, "--mute-seconds", "30");
    }

    @AfterAll
    static void stop() throws Exception {
        api.close();
    }

    /**
     * A join entry may carry a permission after a space, as in "Carol automod.bypass", so only its
     * first word is the awaited player name.
     */
    static StandIn server(Path dir, String url, String main, String[] classpath, String... joins) throws Exception {
        StandIn server = StandIn.server(StandIn.config(dir, url, ""), main, classpath);
        server.await("[server started]");
        for (String join : joins) {
            server.send("join " + join);
            server.await("[joined " + join.split(" ")[0] + "]");
        }
        return server;
    }

    @Test
    void spigotChatWaitsOrIsResentAndSanctionsHold(@TempDir Path dir) throws Exception {
        // try-with-resources closes the server process even when an await fails.
        try (StandIn server = server(dir, api.url, "org.bukkit.craftbukkit.CraftServer", SPIGOT, "Alice", "Bob", "Carol automod.bypass")) {
            // Asynchronous: the verdict rewrites the message in place.
            server.send("chat Bob you darn noob");
            server.await("[to Alice] <Bob> you **** ****");
            // The notice comes from the server thread, the line from the chat thread: either may be first.
            server.awaitSeen("[to Bob] Message contains profanity.");
            // Synchronous: cancelled, then re-sent in the event's format after the verdict.
            server.send("chat-sync Bob sync darn");
            // The synchronous path cancels the event, so the masked line appears only when it is
            // re-sent after the verdict.
            server.await("[to Alice] <Bob> sync ****");
            server.send("chat-sync Bob noob");
            server.await("[to Bob] Message insults another player.");
            // An event another plugin cancelled is left alone: not checked, not re-sent.
            server.send("chat-cancelled Bob cancelled darn");
            // The "next" line is awaited after the cancelled one, so the cancelled line's absence
            // is checked only at the end.
            server.send("chat-sync Bob next");
            server.await("[to Alice] <Bob> next");
            // The bypass permission skips the check.
            server.send("chat Carol scum");
            server.await("[to Alice] <Carol> scum");
            server.send("chat Bob scum");
            server.await("[to Bob] Message insults another player.");
            server.send("chat Bob scum");
            server.await("[to Bob] Message insults another player.");
            // Muted: cancelled with a notice.
            server.send("chat-sync Bob muted");
            server.await("[to Bob] Чат временно недоступен из-за нарушения правил.");
            // Bob leaves and rejoins during the mute, and the join is still accepted.
            server.send("leave Bob");
            server.send("join Bob");
            server.await("[joined Bob]");
            server.send("stop");
            server.await("[server stopped]");
            // The full output is searched at the end: no blocked, muted or cancelled line was ever
            // shown as chat.
            assertFalse(server.lines().toString().contains("<Bob> noob"));
            assertFalse(server.lines().toString().contains("<Bob> scum"));
            assertFalse(server.lines().toString().contains("<Bob> muted"));
            assertFalse(server.lines().toString().contains("<Bob> cancelled"));
        }
    }

    @Test
    void bansKickAndRefuseTheLoginAndTheSeparatePluginIsRefused(@TempDir Path dir) throws Exception {
        // A separate API with 1-second mutes lets the mute end within this test.
        try (StandIn shortMutes = StandIn.api(0, "--mute-seconds", "1");
             StandIn server = server(dir, shortMutes.url, "org.bukkit.craftbukkit.CraftServer", SPIGOT, "Alice", "Eve")) {
            for (int i = 0; i < 2; i++) {
                server.send("chat Eve scum");
                server.await("[to Eve] Message insults another player.");
            }
            // 1200 ms outlasts the 1-second mute, so the next line is checked again instead of
            // being refused as muted.
            Thread.sleep(1200);
            server.send("chat-sync Eve scum");
            server.await("[kick Eve] Message insults another player.");
            server.send("join Eve");
            server.await("[refused Eve] Доступ к серверу ограничен модерацией.");
            // Loading a second plugin named Automod fails with an IllegalStateException, and chat
            // still passes through afterwards.
            server.send("plugin Automod");
            server.send("chat Alice darn");
            server.await("[Automod] platform operation failed: IllegalStateException");
            server.await("[to Alice] <Alice> darn");
        }
    }

    @Test
    void paperChatIsFlattenedCheckedAndResentMasked(@TempDir Path dir) throws Exception {
        try (StandIn paperApi = StandIn.api(0);
             StandIn server = server(dir, paperApi.url, "io.papermc.paper.PaperServer", PAPER, "Alice", "Frank")) {
            server.send("chat Frank you darn noob");
            server.await("[to Alice] <Frank> you **** ****");
            server.await("[to Frank] Message contains profanity.");
            server.send("chat-sync Frank sync darn");
            server.await("[to Alice] <Frank> sync ****");
            server.send("chat Frank hello");
            server.await("[to Alice] <Frank> hello");
            // The legacy event Paper also fires is ignored: one check a line.
            assertEquals(3, paperApi.lines().stream().filter(line -> line.startsWith("POST /v1/moderate ->")).count());
        }
    }
}
