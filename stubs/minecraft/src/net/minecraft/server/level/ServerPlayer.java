/*
 * STAND-IN for the Minecraft server, which can't be had here: only the classes and members that
 * the agent's compatibility matrix entry "1.21.4" names, with the plainest behaviour that lets the
 * agent run. See net.minecraft.server.MinecraftServer for the console.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    private final GameProfile profile;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    /** Each line the player receives is printed as "[to NAME] text". */
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + profile.name() + "] " + message.getString());
    }
}
