/*
 * STAND-IN for the Minecraft server, which can't be had here: only the classes and members that
 * the agent's compatibility matrix entry "1.21.4" names, with the plainest behaviour that lets the
 * agent run. See net.minecraft.server.MinecraftServer for the console.
 */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
