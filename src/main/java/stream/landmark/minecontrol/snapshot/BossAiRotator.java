/*
 * Caps how many Withers and Elder Guardians near players run AI at once. rotateAi is called with
 * the current tick and rebuilds each level's group from the live entities, then sorts it by entity
 * id. It works out which MAX_ACTIVE of them get AI in the current 400-tick window, and the rest
 * are set to no AI with their target cleared. Nothing is stored between calls, so the choice
 * depends only on the tick and the group.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

/**
 * Limits how many Withers and Elder Guardians near players have their AI on: per level at most
 * {@link #MAX_ACTIVE} at a time, rotating every {@link #ROTATION_PERIOD_TICKS}; the rest get no AI
 * and lose their target. AI is only written when it changes.
 */
public final class BossAiRotator {

    /** How often, in ticks, the rotation is meant to run. */
    public static final int TICK_INTERVAL = 20;

    /** How many Withers / Elder Guardians have AI at any one time. */
    private static final int MAX_ACTIVE = 2;

    /** The length of one active window, in ticks (20 s). */
    private static final int ROTATION_PERIOD_TICKS = 400;

    /** Only manage bosses that have a player within this radius of them in their own dimension. */
    private static final double PLAYER_RANGE = 160.0;

    private BossAiRotator() {}

    /** Wakes the active slice of each level's boss group and parks the rest, recomputed from the world. */
    public static void rotateAi(MinecraftServer server, long now) {
        for (ServerLevel level : server.getAllLevels()) {
            // Withers and Elder Guardians with a player in range.
            List<Mob> bosses = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob)) continue;
                if (mob.isRemoved()) continue;
                if (mob.getType() != EntityTypes.WITHER && mob.getType() != EntityTypes.ELDER_GUARDIAN) continue;
                // Bosses out of range are not added, so their AI flag stays as it was last set.
                if (!hasNearbyPlayer(level, mob)) continue;
                bosses.add(mob);
            }
            if (bosses.isEmpty()) continue;
            // Stable order by network id so the rotation is deterministic.
            bosses.sort(Comparator.comparingInt(Entity::getId));

            int count = bosses.size();
            // Which slice of the group is active right now. If the group fits under MAX_ACTIVE there is
            // nothing to rotate, so everyone stays active.
            int windowStart = (count <= MAX_ACTIVE) ? 0
                    : (int) (((now / ROTATION_PERIOD_TICKS) * MAX_ACTIVE) % count);

            for (int i = 0; i < bosses.size(); i++) {
                // offset counts places after windowStart, wrapping around the group. At tick 1000
                // with five bosses, windowStart is (1000 / 400 * 2) % 5 = 4, so index 4 has offset
                // 0 and index 0 offset 1, and those two run; at tick 1200 it is (3 * 2) % 5 = 1,
                // so indices 1 and 2 run.
                int offset = (i - windowStart + count) % count;
                boolean active = (count <= MAX_ACTIVE) || (offset < MAX_ACTIVE);
                Mob mob = bosses.get(i);
                // Only write when the state changes; a parked boss loses its target.
                if (mob.isNoAi() != !active) {
                    mob.setNoAi(!active);
                    if (!active) mob.setTarget(null);
                }
            }
        }
    }

    /** Whether any player in this dimension (including spectators) is within range of {@code mob}. */
    private static boolean hasNearbyPlayer(ServerLevel level, Mob mob) {
        for (ServerPlayer player : level.players()) {
            // Compares squared distances against 160 squared, 25600, which avoids a square root
            // per player.
            if (player.distanceToSqr(mob) <= PLAYER_RANGE * PLAYER_RANGE) return true;
        }
        return false;
    }
}
