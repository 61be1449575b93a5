/*
 * STAND-IN for the Bukkit/Spigot server API, which can't be had here: only the classes and members
 * that the agent's BukkitChat calls, run over the Minecraft server stand-in. See
 * org.bukkit.craftbukkit.CraftServer for the console.
 */
package org.bukkit;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.SimplePluginManager;

public final class Bukkit {
    private static CraftServer server;

    private Bukkit() {
    }

    public static void setServer(CraftServer running) {
        server = running;
    }

    public static CraftServer getServer() {
        return server;
    }

    public static SimplePluginManager getPluginManager() {
        return server.getPluginManager();
    }
}
