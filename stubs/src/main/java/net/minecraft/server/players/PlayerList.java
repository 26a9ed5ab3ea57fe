/* Stand-in for Minecraft's PlayerList: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean allowCommands;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public void setAllowCommandsForAllPlayers(boolean allow) { allowCommands = allow; }

    public boolean isAllowCommandsForAllPlayers() { return allowCommands; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    /** Places a new player in the overworld. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        server.overworld().addFreshEntity(player);
    }

    /** Brings a dead player back at the respawn position, with full health. */
    public void respawn(ServerPlayer player) {
        TeleportTransition transition = player.findRespawnPositionAndUseSpawnBlock(true, null);
        Vec3 pos = transition.position();
        player.setHealth(player.getMaxHealth());
        player.teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, Set.of(), player.getYRot(), player.getXRot(), true);
        // Unlike Minecraft, which builds a fresh ServerPlayer on respawn, this stub heals and
        // moves the same object, so the Fabric respawn event receives it as both the old and the
        // new player.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, false);
    }
}
