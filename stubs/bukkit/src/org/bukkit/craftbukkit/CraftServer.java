/*
 * STAND-IN for the Bukkit/Spigot server API, which can't be had here: only the classes and members
 * that the agent's BukkitChat calls, run over the Minecraft server stand-in. See
 * org.bukkit.craftbukkit.CraftServer for the console.
 */
package org.bukkit.craftbukkit;

import net.minecraft.server.MinecraftServer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.SimplePluginManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Spigot-style server over the Minecraft stand-in's main loop ("Server thread"). Console, one
 * command a line: {@code join <name> [permission...]}, {@code chat <name> <text>} (fired
 * asynchronously on a chat thread, as servers do), {@code chat-sync <name> <text>} (fired on the
 * server thread), {@code chat-cancelled <name> <text>} (fired on the server thread already
 * cancelled, as after another plugin), {@code leave <name>}, {@code plugin <name>} (loads a plugin
 * of that name), {@code stop}.
 */
public class CraftServer {
    private final MinecraftServer server = new MinecraftServer();
    private final SimplePluginManager plugins = new SimplePluginManager();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final AtomicInteger chatThreads = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        new CraftServer().run();
    }

    protected void run() throws IOException {
        Bukkit.setServer(this);
        server.start();
        server.console(this::command);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public SimplePluginManager getPluginManager() {
        return plugins;
    }

    /** The online players, who see each chat line. */
    protected Set<Player> online() {
        Set<Player> online = new LinkedHashSet<>();
        for (Player player : players) {
            if (player.isOnline()) online.add(player);
        }
        return online;
    }

    private void command(String line) {
        String[] words = line.split(" ", 3);
        Player player = null;
        for (Player candidate : online()) {
            if (words.length > 1 && candidate.getName().equals(words[1])) player = candidate;
        }
        if (words[0].equals("join") && words.length > 1 && player == null) {
            String[] permissions = line.split(" ");
            Player joining = new Player(MinecraftServer.offlineId(words[1]), words[1],
                    new HashSet<>(Arrays.asList(permissions).subList(2, permissions.length)));
            PlayerLoginEvent login = new PlayerLoginEvent(joining);
            plugins.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                System.out.println("[refused " + words[1] + "] " + login.getKickMessage());
                return;
            }
            players.add(joining);
            System.out.println("[joined " + words[1] + "]");
        } else if (words[0].startsWith("chat") && words.length == 3 && player != null) {
            Player sender = player;
            if (words[0].equals("chat")) {
                new Thread(() -> chat(sender, words[2], true, false), "Async Chat Thread - #" + chatThreads.getAndIncrement()).start();
            } else {
                chat(sender, words[2], false, words[0].equals("chat-cancelled"));
            }
        } else if (words[0].equals("leave") && player != null) {
            player.quit();
            System.out.println("[left " + words[1] + "]");
        } else if (words[0].equals("plugin") && words.length == 2) {
            plugins.load(() -> words[1]);
            System.out.println("[plugin loaded " + words[1] + "]");
        } else {
            System.out.println("[unknown command or player] " + line);
        }
    }

    /** Fires the chat event and, unless it is cancelled, sends the line in its format. */
    protected void chat(Player player, String text, boolean async, boolean cancelled) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(async, player, text, online());
        event.setCancelled(cancelled);
        plugins.callEvent(event);
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
    }
}
