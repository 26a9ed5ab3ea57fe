/* Stand-in for Minecraft's ServerBossEvent: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar and the players who see it. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    /** The one client in the game is told, as a packet would tell it, to show or drop the bar. */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        Minecraft.getInstance().gui.hud.getBossOverlay().update(id, new LerpingBossEvent(id, name, color, overlay));
    }

    public void removeAllPlayers() {
        players.clear();
        Minecraft.getInstance().gui.hud.getBossOverlay().update(id, null);
    }
}
