/*
 * STAND-IN for the Bukkit/Spigot server API, which can't be had here: only the classes and members
 * that the agent's BukkitChat calls, run over the Minecraft server stand-in. See
 * org.bukkit.craftbukkit.CraftServer for the console.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimplePluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void load(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Dispatches an event to the plugins' listeners; the stand-in's plugins register none. */
    public void callEvent(Event event) {
    }
}
