/*
 * STAND-IN for the Minecraft server, which can't be had here: only the classes and members that
 * the agent's compatibility matrix entry "1.21.4" names, with the plainest behaviour that lets the
 * agent run. See net.minecraft.server.MinecraftServer for the console.
 */
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    /** The chat type bound to its sender's name. */
    public record Bound(Component name) {
    }
}
