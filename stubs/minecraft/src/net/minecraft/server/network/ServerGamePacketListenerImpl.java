/*
 * STAND-IN for the Minecraft server, which can't be had here: only the classes and members that
 * the agent's compatibility matrix entry "1.21.4" names, with the plainest behaviour that lets the
 * agent run. See net.minecraft.server.MinecraftServer for the console.
 */
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** A player's connection. */
public class ServerGamePacketListenerImpl {
    private final PlayerList players;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(PlayerList players, ServerPlayer player) {
        this.players = players;
        this.player = player;
    }

    public void disconnect(Component reason) {
        players.getPlayers().remove(player);
        System.out.println("[disconnect " + player.getGameProfile().name() + "] " + reason.getString());
    }
}
