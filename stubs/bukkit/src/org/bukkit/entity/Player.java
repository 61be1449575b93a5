/*
 * STAND-IN for the Bukkit/Spigot server API, which can't be had here: only the classes and members
 * that the agent's BukkitChat calls, run over the Minecraft server stand-in. See
 * org.bukkit.craftbukkit.CraftServer for the console.
 */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

/** A player; what it receives and how it leaves is printed. */
public class Player {
    private final UUID id;
    private final String name;
    private final Set<String> permissions;
    private volatile boolean online = true;

    public Player(UUID id, String name, Set<String> permissions) {
        this.id = id;
        this.name = name;
        this.permissions = permissions;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public boolean isOnline() {
        return online;
    }

    public void quit() {
        online = false;
    }

    public void kickPlayer(String message) {
        online = false;
        System.out.println("[kick " + name + "] " + message);
    }

    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }
}
