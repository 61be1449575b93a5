/*
 * STAND-IN for the Bukkit/Spigot server API, which can't be had here: only the classes and members
 * that the agent's BukkitChat calls, run over the Minecraft server stand-in. See
 * org.bukkit.craftbukkit.CraftServer for the console.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;
    private boolean cancelled;

    protected PlayerEvent(Player player, boolean async) {
        super(async);
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }

    /** Bukkit keeps this in Cancellable; the stand-in's cancellable events share it here. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
