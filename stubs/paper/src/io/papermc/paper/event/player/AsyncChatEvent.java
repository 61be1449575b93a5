/*
 * STAND-IN for the Paper server API, which can't be had here: Paper's chat event over the Bukkit
 * stand-in, with the real Kyori Adventure components. Its classes are on the class path only when
 * the stand-in runs as Paper (io.papermc.paper.PaperServer).
 */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

import java.util.Set;

public class AsyncChatEvent extends PlayerEvent {
    private final Component message;
    private final Set<Player> viewers;

    public AsyncChatEvent(boolean async, Player player, Set<Player> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
    }

    public Component message() {
        return message;
    }

    public Set<Player> viewers() {
        return viewers;
    }
}
