/*
 * STAND-IN for the Minecraft server, which can't be had here: only the classes and members that
 * the agent's compatibility matrix entry "1.21.4" names, with the plainest behaviour that lets the
 * agent run. See net.minecraft.server.MinecraftServer for the console.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The server: a main loop on the thread named "Server thread" that calls tickServer every 50 ms,
 * and a console on standard input, one command a line, run on the server thread:
 * {@code join <name>}, {@code chat <name> <text>}, {@code leave <name>}, {@code stop}.
 * Deliberately not an Executor, so the agent delivers through its own per-server queue.
 */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer();
        server.start();
        server.console(server::command);
    }

    public void start() {
        new Thread(() -> {
            System.out.println("[server started]");
            while (running) {
                tickServer(() -> true);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            System.out.println("[server stopped]");
            System.exit(0);
        }, "Server thread").start();
    }

    /** Hands each console line to the server thread; "stop" or the end of input stops the server. */
    public void console(Consumer<String> handler) throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
            String command = line.trim();
            if (!command.isEmpty()) post(() -> handler.accept(command));
        }
        post(() -> running = false);
    }

    /** Runs a task on the server thread at its next tick. */
    public void post(Runnable task) {
        tasks.add(task);
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    private void command(String line) {
        String[] words = line.split(" ", 3);
        ServerPlayer player = words.length > 1 ? find(words[1]) : null;
        if (words[0].equals("join") && words.length == 2 && player == null) {
            GameProfile profile = new GameProfile(offlineId(words[1]), words[1]);
            Component refused = playerList.canPlayerLogin(new InetSocketAddress("127.0.0.1", 25565), profile);
            if (refused != null) {
                System.out.println("[refused " + words[1] + "] " + refused.getString());
                return;
            }
            ServerPlayer joined = new ServerPlayer(profile);
            joined.connection = new ServerGamePacketListenerImpl(playerList, joined);
            playerList.getPlayers().add(joined);
            System.out.println("[joined " + words[1] + "]");
        } else if (words[0].equals("chat") && words.length == 3 && player != null) {
            playerList.broadcastChatMessage(new PlayerChatMessage(words[2]), player,
                    new ChatType.Bound(Component.literal(words[1])));
        } else if (words[0].equals("leave") && player != null) {
            playerList.getPlayers().remove(player);
            System.out.println("[left " + words[1] + "]");
        } else {
            System.out.println("[unknown command or player] " + line);
        }
    }

    private ServerPlayer find(String name) {
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.getGameProfile().name().equals(name)) return player;
        }
        return null;
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
