/*
 * STAND-IN for the Paper server API, which can't be had here: Paper's chat event over the Bukkit
 * stand-in, with the real Kyori Adventure components. Its classes are on the class path only when
 * the stand-in runs as Paper (io.papermc.paper.PaperServer).
 */
package io.papermc.paper;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import java.io.IOException;
import java.util.Set;

/**
 * The Bukkit stand-in's console, run as Paper: a chat line fires the legacy event first, for
 * plugins that still listen to it, then AsyncChatEvent, which takes over its cancelled state and
 * whose outcome decides the line.
 */
public class PaperServer extends CraftServer {
    public static void main(String[] args) throws IOException {
        new PaperServer().run();
    }

    @Override
    protected void chat(Player player, String text, boolean async, boolean cancelled) {
        Set<Player> viewers = online();
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(async, player, text, viewers);
        legacy.setCancelled(cancelled);
        getPluginManager().callEvent(legacy);
        AsyncChatEvent event = new AsyncChatEvent(async, player, viewers, Component.text(legacy.getMessage()));
        event.setCancelled(legacy.isCancelled());
        getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        String line = "<" + player.getName() + "> " + PlainTextComponentSerializer.plainText().serialize(event.message());
        for (Player viewer : event.viewers()) {
            viewer.sendMessage(line);
        }
    }
}
