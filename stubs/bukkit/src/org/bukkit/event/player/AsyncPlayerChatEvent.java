/*
 * STAND-IN for the Bukkit/Spigot server API, which can't be had here: only the classes and members
 * that the agent's BukkitChat calls, run over the Minecraft server stand-in. See
 * org.bukkit.craftbukkit.CraftServer for the console.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

import java.util.Set;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who, async);
        this.message = message;
        this.recipients = players;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormat() {
        return format;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }
}
