/*
 * Chooses respawn points that spread further from world spawn as a player's death count grows.
 * Every 500 deaths unlocks one of eight zone anchors on the axes and diagonals, 512 blocks out on
 * each axis, and the random jitter radius around the chosen anchor grows from 30 to 80 blocks.
 * teleportToRandomZone moves a player at once, while the death flow runs in order: prepareRespawn
 * picks and stores a target and loads its chunks, keepSpawnChunksLoaded renews those tickets,
 * applyPendingRespawn rewrites the respawn transition, and consumeRespawnInfo hands back the
 * result. Pending targets and results live in per-player concurrent maps keyed by UUID.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class RespawnManager {

    private RespawnManager() {}

    /**
     * Deaths needed per unlocked zone; zoneCountFor(1250) is 2 and all eight are open from 4000.
     */
    public static final int ZONE_STEP          = 500;
    public static final int ZONE_COUNT         = 8;
    /**
     * Diagonal anchors use this value on both axes, so zoneDistance reports 724 for them against
     * 512 for the axis zones.
     */
    public static final int ZONE_RING_RADIUS   = 512;
    public static final int BASE_RADIUS          = 30;
    public static final int MAX_RADIUS           = 80;
    public static final int RADIUS_STEP          = 10;
    /**
     * Adds one block per ten deaths to the base: 0 deaths give 30, 250 give 55 and 500 or more
     * give the cap of 80; negative counts act as 0.
     */
    public static int spawnRadiusFor(int deaths) {
        return Math.min(MAX_RADIUS, BASE_RADIUS + Math.max(0, deaths) / RADIUS_STEP);
    }
    /**
     * A player standing within this many blocks of their bed counts as a bed respawn in
     * teleportToRandomZone.
     */
    private static final double RESPAWN_RANGE = 16.0;

    /**
     * Zones unlock in this order and ZONE_NAMES is index-aligned with it; north is negative Z as
     * in Minecraft.
     */
    private static final int[][] ZONE_OFFSETS = {
        { 0, -ZONE_RING_RADIUS },
        { ZONE_RING_RADIUS, 0 },
        { 0, ZONE_RING_RADIUS },
        { -ZONE_RING_RADIUS, 0 },
        { ZONE_RING_RADIUS, -ZONE_RING_RADIUS },
        { ZONE_RING_RADIUS, ZONE_RING_RADIUS },
        { -ZONE_RING_RADIUS, ZONE_RING_RADIUS },
        { -ZONE_RING_RADIUS, -ZONE_RING_RADIUS },
    };
    private static final String[] ZONE_NAMES = {
        "north", "east", "south", "west", "northeast", "southeast", "southwest", "northwest"
    };
    /**
     * Rounded straight-line distance from spawn to an anchor; hypot(512, 512) is about 724.08,
     * which rounds to 724.
     */
    private static int zoneDistance(int zone) {
        return (int) Math.round(Math.hypot(ZONE_OFFSETS[zone][0], ZONE_OFFSETS[zone][1]));
    }

    /**
     * kind is "bed", "spawn" or "zone", and zone is null unless kind is "zone"; describe for the
     * east zone with three zones open reads "Respawn: east zone, 512 blocks from spawn · 3/8
     * zones".
     */
    public record RespawnInfo(String kind, String zone, int x, int y, int z,
                              int distance, int zonesUnlocked, int deaths, int radius) {
        public String describe() {
            return switch (kind) {
                case "bed" -> "Respawn: your bed";
                case "spawn" -> "Respawn: world spawn \u00b7 " + zonesUnlocked + "/" + ZONE_COUNT + " zones";
                default -> "Respawn: " + zone + " zone, " + distance + " blocks from spawn \u00b7 "
                        + zonesUnlocked + "/" + ZONE_COUNT + " zones";
            };
        }

        public String getKind() { return kind; }
        public String getZone() { return zone; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public int getDistance() { return distance; }
        public int getZonesUnlocked() { return zonesUnlocked; }
        public int getDeaths() { return deaths; }
        public int getRadius() { return radius; }
    }

    /**
     * Integer division floors, so 499 deaths give 0 zones and 500 give 1; the result is clamped to
     * 0..8, so -600 also gives 0.
     */
    public static int zoneCountFor(int deaths) {
        return Math.max(0, Math.min(ZONE_COUNT, deaths / ZONE_STEP));
    }

    public record ZoneAnchor(String key, int x, int z) {
        public String getKey() { return key; }
        public int getX() { return x; }
        public int getZ() { return z; }
    }

    /**
     * Spawn always comes first, followed by the unlocked zones in unlock order, so the list holds
     * 1 + zoneCountFor(deaths) anchors.
     */
    public static List<ZoneAnchor> listZoneAnchors(ServerLevel level, int deaths) {
        BlockPos sp = getSpawnPos(level);
        List<ZoneAnchor> out = new ArrayList<>(1 + ZONE_COUNT);
        out.add(new ZoneAnchor("spawn", sp.getX(), sp.getZ()));
        int n = zoneCountFor(deaths);
        for (int z = 0; z < n; z++) {
            out.add(new ZoneAnchor(ZONE_NAMES[z],
                    sp.getX() + ZONE_OFFSETS[z][0],
                    sp.getZ() + ZONE_OFFSETS[z][1]));
        }
        return out;
    }

    /**
     * The square root of a uniform draw spreads points evenly over the disc's area instead of
     * bunching them at the centre.
     */
    private static int[] randomOffset(int radius) {
        double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2.0;
        double dRad  = Math.sqrt(EffectUtils.threadRandom().nextDouble()) * radius;
        return new int[] {(int) Math.round(Math.cos(angle) * dRad),
                          (int) Math.round(Math.sin(angle) * dRad)};
    }

    /**
     * For 1250 deaths two zones are open, so the next one unlocks at 1500; returns -1 once all
     * eight are open.
     */
    public static int nextZoneThreshold(int totalDeaths) {
        int zones = zoneCountFor(totalDeaths);
        if (zones >= ZONE_COUNT) return -1;
        return (zones + 1) * ZONE_STEP;
    }

    public static RespawnInfo teleportToRandomZone(ServerPlayer player, int totalDeaths) {
        ServerLevel level = player.level();
        if (level == null) return null;
        int zones = zoneCountFor(totalDeaths);
        int radius = spawnRadiusFor(totalDeaths);

        BlockPos bed = getBedPos(player, level);
        // Compares squared distances, 256 here; in that case the player is not moved and the info
        // reports their current position.
        if (bed != null && player.blockPosition().distSqr(bed) <= RESPAWN_RANGE * RESPAWN_RANGE) {
            BlockPos bedTarget = player.blockPosition();
            return new RespawnInfo("bed", null, bedTarget.getX(), bedTarget.getY(), bedTarget.getZ(),
                    0, zones, totalDeaths, radius);
        }

        BlockPos sp = getSpawnPos(level);
        // 0 means spawn and k means ZONE_OFFSETS[k - 1], so spawn and each unlocked zone are
        // equally likely; with no zones the result is always spawn.
        int z = EffectUtils.threadRandom().nextInt(zones + 1);
        int cx = sp.getX();
        int cz = sp.getZ();
        if (z > 0) {
            int[] off = ZONE_OFFSETS[z - 1];
            cx += off[0];
            cz += off[1];
        }
        int[] jit = randomOffset(radius);
        int tx = cx + jit[0];
        int tz = cz + jit[1];

        // Takes the top motion-blocking height of the chosen column, then passes that position
        // through player.adjustSpawnLocation.
        int ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING, tx, tz);
        BlockPos target = player.adjustSpawnLocation(level, new BlockPos(tx, ty, tz));
        float yaw = player.getYRot();
        // Centres the player on the block, keeps their yaw and levels the pitch.
        player.teleportTo(level,
                target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                Set.of(), yaw, 0.0f, false);
        EffectUtils.playSoundHolderAt(level, player.position(), SoundEvents.NOTE_BLOCK_CHIME, 0.6f, 1.4f);

        return new RespawnInfo(z > 0 ? "zone" : "spawn",
                z > 0 ? ZONE_NAMES[z - 1] : null,
                target.getX(), target.getY(), target.getZ(),
                z > 0 ? zoneDistance(z - 1) : 0,
                zones, totalDeaths, radius);
    }

    /**
     * Holds only dimension and x/z; y is resolved from the heightmap when the transition is
     * applied.
     */
    record PendingRespawn(ResourceKey<Level> dim, int x, int z, String zone,
                          int zones, int deaths, int distance, int radius) {
        public ResourceKey<Level> getDimension() { return dim; }
        public int getX() { return x; }
        public int getZ() { return z; }
        public String getZone() { return zone; }
        public int getZones() { return zones; }
        public int getDeaths() { return deaths; }
        public int getDistance() { return distance; }
        public int getRadius() { return radius; }
    }

    private static final Map<UUID, PendingRespawn> pendingRespawns =
            new ConcurrentHashMap<>();
    private static final Map<UUID, RespawnInfo> lastRespawnInfo =
            new ConcurrentHashMap<>();

    private static final int CHUNK_TICKET_RADIUS = 2;
    /**
     * One counter shared by all players; it advances only while some respawn is pending.
     */
    private static int tickCounter = 0;

    /**
     * Unlike teleportToRandomZone this uses server.findRespawnDimension and does no bed check;
     * applyPendingRespawn handles the bed case later.
     */
    public static void prepareRespawn(ServerPlayer player, int deaths) {
        try {
            MinecraftServer server = player.level().getServer();
            if (server == null) return;
            ServerLevel level = server.findRespawnDimension();
            int zones = zoneCountFor(deaths);
            int radius = spawnRadiusFor(deaths);
            BlockPos sp = getSpawnPos(level);

            int z = EffectUtils.threadRandom().nextInt(zones + 1);
            int cx = sp.getX();
            int cz = sp.getZ();
            if (z > 0) {
                int[] off = ZONE_OFFSETS[z - 1];
                cx += off[0];
                cz += off[1];
            }
            int[] jit = randomOffset(radius);
            int tx = cx + jit[0];
            int tz = cz + jit[1];

            pendingRespawns.put(player.getUUID(), new PendingRespawn(
                    level.dimension(), tx, tz,
                    z > 0 ? ZONE_NAMES[z - 1] : null, zones, deaths,
                    z > 0 ? zoneDistance(z - 1) : 0, radius));
            // Drops a result left from an earlier death so consumeRespawnInfo cannot report it for
            // this one.
            lastRespawnInfo.remove(player.getUUID());

            // Shifting right by 4 floors even for negatives, so x = -1 maps to chunk -1.
            level.getChunkSource().addTicketAndLoadWithRadius(
                    TicketType.PLAYER_SPAWN, new ChunkPos(tx >> 4, tz >> 4), CHUNK_TICKET_RADIUS);
        } catch (Throwable ignored) {}
    }

    /**
     * Re-adds each pending target's ticket every tenth call so the area stays requested until the
     * respawn is applied.
     */
    public static void keepSpawnChunksLoaded(MinecraftServer server) {
        if (pendingRespawns.isEmpty()) return;
        if (++tickCounter % 10 != 0) return;
        for (Map.Entry<UUID, PendingRespawn> e : pendingRespawns.entrySet()) {
            PendingRespawn pr = e.getValue();
            ServerLevel level = server.getLevel(pr.getDimension());
            if (level == null) continue;
            level.getChunkSource().addTicketWithRadius(
                    TicketType.PLAYER_SPAWN, new ChunkPos(pr.getX() >> 4, pr.getZ() >> 4), CHUNK_TICKET_RADIUS);
        }
    }

    /**
     * A null return means leave the transition unchanged; the pending entry is removed first, so
     * every path consumes it.
     */
    public static TeleportTransition applyPendingRespawn(ServerPlayer player, TeleportTransition transition) {
        if (transition == null) return null;
        PendingRespawn pr = pendingRespawns.remove(player.getUUID());
        if (pr == null) return null;
        ServerLevel level = transition.newLevel();
        // The target is only valid in the dimension it was chosen for.
        if (level == null || !level.dimension().equals(pr.getDimension())) return null;
        // When the respawn block is still present and a bed position exists in this dimension, the
        // vanilla bed respawn is kept.
        if (!transition.missingRespawnBlock() && getBedPos(player, level) != null) return null;
        int ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pr.getX(), pr.getZ());
        BlockPos target = player.adjustSpawnLocation(level, new BlockPos(pr.getX(), ty, pr.getZ()));
        lastRespawnInfo.put(player.getUUID(), new RespawnInfo(
                pr.getZone() != null ? "zone" : "spawn", pr.getZone(),
                target.getX(), target.getY(), target.getZ(),
                pr.getDistance(), pr.getZones(), pr.getDeaths(), pr.getRadius()));
        // Adds 0.5 to x and z to place the player at the block centre.
        return transition.withPosition(new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5));
    }

    public static void clearPending(ServerPlayer player) {
        pendingRespawns.remove(player.getUUID());
    }

    /**
     * Clears both maps; the chime plays only when applyPendingRespawn actually rewrote the
     * respawn, otherwise null is returned.
     */
    public static RespawnInfo consumeRespawnInfo(ServerPlayer player) {
        RespawnInfo info = lastRespawnInfo.remove(player.getUUID());
        pendingRespawns.remove(player.getUUID());
        if (info != null) {
            try {
                EffectUtils.playSoundHolderAt(player.level(),
                        player.position(), SoundEvents.NOTE_BLOCK_CHIME, 0.6f, 1.4f);
            } catch (Throwable ignored) {}
        }
        return info;
    }

    /**
     * Null when there is no respawn config, when it points to another dimension, or when reading
     * it throws.
     */
    private static BlockPos getBedPos(ServerPlayer player, ServerLevel level) {
        try {
            ServerPlayer.RespawnConfig cfg = player.getRespawnConfig();
            if (cfg == null || cfg.respawnData() == null) return null;
            if (!level.dimension().equals(cfg.respawnData().dimension())) return null;
            return cfg.respawnData().pos();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Falls back to BlockPos.ZERO when the level has no respawn position or reading it fails.
     */
    private static BlockPos getSpawnPos(ServerLevel level) {
        try {
            BlockPos p = level.getRespawnData().pos();
            if (p != null) return p;
        } catch (Throwable ignored) {}
        return BlockPos.ZERO;
    }
}
