/*
 * Schedules and runs map captures around spawn zones while the active challenge world runs on this
 * server. register hooks the lifecycle events and calls tick at the end of every server tick. Each
 * tick either advances the single PendingCapture in progress, or samples the player trail, counts
 * down the KEY and TICK cadences, expires stale triggers and starts a capture from the oldest due
 * one. addTrigger queues and merges triggers, PendingCapture samples loaded chunks row by row
 * through TerrainEncoder.fillColumn, and writeSnapshot hands the arrays, trail and blast records
 * to SnapshotService. All state is static, and reset clears it on server start and stop.
 */
package stream.landmark.minecontrol.snapshot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Captures map snapshots around the spawn zone nearest to a trigger position.
 *
 * Trigger classes:
 * <ul>
 *   <li><b>key</b> - periodic full frame; it also runs an elevation scan via
 *       {@link ChunkHeightMap} and carries the player trail.</li>
 *   <li><b>tick</b> - a light periodic fill-in frame.</li>
 *   <li><b>pre / apex / post</b> - explosion hooks (see {@link ExplosionTracker}).</li>
 * </ul>
 *
 * Each capture reads only already loaded chunks and is time-sliced across ticks via
 * {@link PendingCapture}; the finished capture is handed to {@link SnapshotService}.
 */
public final class SnapshotManager {
    /**
     * Default and lower bound used by radiusFor, which also caps the radius at 128.
     */
    static final int MIN_RADIUS     = 96;
    static final int MAX_RADIUS     = 200;
    static final int KEY_INTERVAL   = 6000;  // key capture period (ticks)
    static final int TICK_INTERVAL  = 600;   // light fill-in capture period (ticks)

    static final int SAMPLE_INTERVAL = 40;   // player-trail sample cadence
    static final int TRAIL_MAX       = 200;  // trail points kept between key snapshots
    static final int SNAPSHOT_VERSION = 2;
    /**
     * Enforced in tick through the matching literal: a trigger whose due tick is more than 2400
     * ticks behind the scheduler clock is removed without capturing.
     */
    static final long TRIGGER_EXPIRY  = 2400L; // 2 min: stale triggers are dropped

   private SnapshotManager() {}

    /** Capture classes. KEY/TICK are periodic; PRE/APEX/POST are explosion hooks. */
   enum Phase { KEY, TICK, PRE, APEX, POST }

    /** A scheduled capture: the debounce unit. Explosion hooks that fall into its window
     *  are merged into the same snapshot. */
   static final class Trigger {
      final Phase phase;
      final double x;
      final double z;
      /**
       * Due tick: addTrigger raises it to at least the current scheduler tick; KEY triggers use
       * the current tick directly.
       */
      final long tick;
      /**
       * Blast events merged into this capture; addTrigger skips duplicates, and writeSnapshot
       * turns each one into a record.
       */
      final List<ExplosionTracker.BlastEvent> hooks = new ArrayList<>();

      Trigger(Phase phase, double x, double z, long tick) {
         this.phase = phase;
         this.x = x;
         this.z = z;
         this.tick = tick;
      }
   }

    private static MinecraftServer server;
    private static String worldName;
    /**
     * Countdowns after a reset: the first KEY is considered after 200 counted ticks. They only run
     * on ticks with an active overworld player and no capture in progress.
     */
    private static int keyCountdown = 200;
    private static int tickCountdown = 800;
    private static int sampleCounter;
    private static final List<double[]> trail = new ArrayList<>(); // {wallMs, x, y, z}
   private static final List<Trigger> triggers
      = new ArrayList<>();
   /**
    * At most one capture runs at a time; while it is set, tick only advances it and skips trail
    * sampling, countdowns and trigger selection.
    */
   private static PendingCapture pendingCapture;
    /** Wall-clock time the last KEY capture started. A due KEY is retried while this is
     *  less than EVENT_PROXIMITY_MS ago. */
    private static volatile long lastKeyTime;
    /**
     * Same value as the 65_000 literal in the KEY retry check in tick; reset leaves lastKeyTime
     * untouched, so the gap also holds across a server restart in the same process.
     */
    static final long EVENT_PROXIMITY_MS = 65_000;
    /** Per-world radius overrides, clamped to 96..128. Absent -> MIN_RADIUS. */
    static final Map<String, Integer> radiusByWorld = new ConcurrentHashMap<>();
   /**
    * Counted ticks (active world, overworld player present, no capture running) before MapRestorer
    * is started, once per reset.
    */
   static final int WARMUP_LIMIT = 800;
    private static int warmupTicks;

    /**
     * Example: an override of 150 gives 128, 50 gives 96, and no entry gives 96.
     */
    static int radiusFor(String key) {
        Integer radius = radiusByWorld.get(key);
        return radius == null ? 96 : Math.max(96, Math.min(128, radius.intValue()));
    }

    // driver

    public static void register() {
        // Must be called once. SERVER_STARTED clears state left from any earlier server before
        // storing the new one; on stop, MapRestorer is stopped first, then snapshot state and the
        // elevation map are cleared and server is nulled, which disables addTrigger and
        // shouldCapture.
        ServerLifecycleEvents.SERVER_STARTED.register(srv -> {
            reset();
            server = srv;
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(srv -> {
            MapRestorer.stop();
            reset();
            ChunkHeightMap.reset();
            server = null;
        });
        // Drives all capture work once at the end of each server tick.
        ServerTickEvents.END_SERVER_TICK.register(SnapshotManager::tick);
        ChunkHeightMap.registerEvents();
    }

    static MinecraftServer getServer() { return server; }

    /**
     * True if the client config is ready, in challenge mode with spawn maps enabled, and
     * this server's world folder name matches the active challenge world.
     */
   static boolean isActiveWorld(MinecraftServer currentServer) {
      // Returns false whenever the client instance or its config is missing. The folder name is
      // computed once and cached in worldName until reset, and only then compared with the
      // configured challenge world.
      MineControlClient client = MineControlClient.instance;
      ModConfig config
         = client == null
            ? null
            : client.getConfig();
      if (config != null && config.isApiReady() && config.isChallengeMode() && config.spawnMap) {
         if (worldName == null) {
            worldName = worldFolderName(currentServer);
         }

         return worldName != null && worldName.equals(config.activeChallengeWorld);
      } else {
         return false;
      }
   }

   /**
    * The event itself is not inspected; the answer depends only on a running server in the active
    * world.
    */
   static boolean shouldCapture(ExplosionTracker.BlastEvent event) {
      return server != null && isActiveWorld(server);
   }

   /**
    * Clears everything tied to one server, including the per-world radius overrides; lastKeyTime
    * is kept.
    */
   private static void reset() {
    worldName = null;
    keyCountdown = 200;
    tickCountdown = 800;
    sampleCounter = 0;
    trail.clear();
    triggers.clear();
    pendingCapture = null;
    warmupTicks = 0;
    radiusByWorld.clear();
   }

    /**
     * Schedule a capture. Debounce: a pending trigger within 96 blocks whose phase window
     * overlaps absorbs this one - its hook list gains {@code hook}, so one capture carries
     * every blast in the window.
     * Windows: PRE joins PRE/TICK due within the next second; APEX within +/-10 ticks;
     * POST within +/-40 ticks. At most 64 triggers are kept, the oldest is dropped.
     */
   static void addTrigger(Phase phase, double x, double z, long tick, ExplosionTracker.BlastEvent hook) {
      // Triggers are ignored outside the active world. Proximity is a square test, with each axis
      // within 96 blocks, not a circle.
      if (server != null && isActiveWorld(server)) {
         long now = Scheduler.getTick();
         // A tick in the past is clamped to now, so due never precedes the current tick.
         long due = Math.max(now, tick);

         for (Trigger existing : triggers) {
            if (!(Math.abs(existing.x - x) > 96.0) && !(Math.abs(existing.z - z) > 96.0)) {
               boolean overlaps;
               switch (phase) {
                  case PRE:
                     // PRE merges into any PRE or TICK trigger that is due within one second from
                     // now, e.g. with now 500 an existing TICK at 515 absorbs the PRE.
                     overlaps = (existing.phase == Phase.PRE || existing.phase == Phase.TICK) && existing.tick <= now + 20L;
                     break;
                  case APEX:
                     // APEX and POST compare due ticks in both directions, e.g. an existing APEX
                     // at 1000 absorbs a new one due at 1008 but not one due at 1011; TICK never
                     // merges and always creates a trigger.
                     overlaps = existing.phase == Phase.APEX && Math.abs(existing.tick - due) <= 10L;
                     break;
                  case POST:
                     overlaps = existing.phase == Phase.POST && Math.abs(existing.tick - due) <= 40L;
                     break;
                  default:
                     overlaps = false;
               }

               if (overlaps) {
                  if (hook != null && !existing.hooks.contains(hook)) {
                     existing.hooks.add(hook);
                  }
                  // A merged call returns without creating a trigger, even when hook is null.
                  return;
               }
            }
         }

         Trigger created = new Trigger(phase, x, z, due);
         if (hook != null) {
            created.hooks.add(hook);
         }

         triggers.add(created);
         // Caps the list at 64 by dropping the earliest-added trigger.
         if (triggers.size() > 64) {
            triggers.remove(0);
         }
      }
   }

   private static void tick(MinecraftServer server) {
        try {
            if (pendingCapture != null) {
                // KEY also runs the elevation scan; the snapshot is written once both are done.
                boolean done = true;
                // Runs at most two chunk rows per tick: done is true only when a step finished the
                // capture, and if both steps return false the capture continues next tick.
                for (int n = 0; n < 2; n++) { // up to two chunk rows per tick
                    if (done = pendingCapture.step()) break;
                }
                if (done && pendingCapture.trigger.phase == Phase.KEY) {
                    // For KEY, the elevation scan advances one step per tick once the chunk rows
                    // are done, and the snapshot waits until scanStep reports completion.
                    done = ChunkHeightMap.scanStep();
                }
                if (done) {
                    writeSnapshot();
                }
                // Returning here pauses trail sampling, countdowns and trigger selection until the
                // capture is written.
                return;
            }

            // Null outside the active world, with no players, or when the first player is not in
            // the overworld; nothing below runs then.
            ServerPlayer player = findOverworldPlayer(server);
            if (player == null) {
                return;
            }

            // Fires exactly once, on the 800th counted tick; worldName has already been set by the
            // isActiveWorld check inside findOverworldPlayer.
            if (warmupTicks < WARMUP_LIMIT && ++warmupTicks == WARMUP_LIMIT) {
               // warmup over: start restoring saved history
                MapRestorer.start(server.overworld(), buildZoneSet(server.overworld()), worldName);
            }

            // Samples every 40 counted ticks as {wall ms, x, y, z}, dropping the oldest point once
            // there are more than 200.
            if (++sampleCounter >= SAMPLE_INTERVAL) {
                sampleCounter = 0;
                trail.add(new double[] { System.currentTimeMillis(), player.getX(), player.getY(), player.getZ() });
                if (trail.size() > TRAIL_MAX) {
                    trail.remove(0);
                }
            }

            long now = Scheduler.getTick();

            // KEY: every KEY_INTERVAL ticks; retried each second while the previous
            // key capture started too recently.
            if (--keyCountdown <= 0) {
               long sinceLastKey = System.currentTimeMillis() - lastKeyTime;
               // lastKeyTime 0 means no key capture yet, and the sinceLastKey >= 0 test ignores a
               // wall clock that moved backwards. Example: a key capture started 30 s ago gives
               // 30000 < 65000, so this KEY is retried in 20 ticks.
               if (lastKeyTime > 0L && sinceLastKey >= 0L && sinceLastKey < 65_000L) {
                  keyCountdown = 20; // too close to the last key frame - try again in a second
               } else {
                  keyCountdown = KEY_INTERVAL;
                  tickCountdown = TICK_INTERVAL; // reset the light cadence from this full frame
                  // KEY triggers are appended directly, bypassing addTrigger's debounce and its
                  // 64-entry cap.
                  triggers.add(new Trigger(Phase.KEY, player.getX(), player.getZ(), now));
               }
            } else if (--tickCountdown <= 0) {
               // TICK: light fill-in frame between the key frames.
               tickCountdown = TICK_INTERVAL;
               // Because of the else, TICK counts down only on ticks where the key countdown did
               // not expire.
               addTrigger(Phase.TICK, player.getX(), player.getZ(), now, null);
            }

            // expire stale triggers; the oldest due one starts next
            Trigger next = null;
            // One pass removes triggers more than 2400 ticks overdue and picks the due trigger
            // with the smallest tick; on equal ticks the earlier list entry wins because the
            // comparison is strict. Triggers due in the future stay queued.
            Iterator<Trigger> iterator = triggers.iterator();

            while (iterator.hasNext()) {
               Trigger candidate = iterator.next();
               if (now - candidate.tick > 2400L) {
                  iterator.remove();
               } else if (candidate.tick <= now && (next == null || candidate.tick < next.tick)) {
                  next = candidate;
               }
            }

            if (next == null) {
               return;
            }

            // Removed before the capture is built, so a failure in the constructor drops this
            // trigger instead of retrying it.
            triggers.remove(next);
            pendingCapture
               = new PendingCapture(server.overworld(), player, buildZoneSet(server.overworld()), next);
            // For KEY the elevation scan starts together with the chunk capture, and lastKeyTime
            // marks the start of the capture, not its end.
            if (next.phase == Phase.KEY) {
                ChunkHeightMap.beginScan(server.overworld());
                lastKeyTime = System.currentTimeMillis();
            }
        } catch (Throwable e) {
            // Any failure abandons the capture in progress without writing it; queued triggers
            // stay.
            pendingCapture = null;
            MineControl.LOGGER.debug("[snapshots] tick failed: {}", e.toString());
        }
    }

    /** Alive spawn zones with their spawn radius and the death count they were built for. */
   record ZoneSet(List<RespawnManager.ZoneAnchor> zones, int spawnRadius, int deaths) {
   }

   private static ZoneSet buildZoneSet(ServerLevel level) {
      MineControlClient client = MineControlClient.instance;
      ModConfig config = client == null ? null : client.getConfig();
      // With death rewards off or no death tracker, zones are built for 0 deaths and spawnRadius
      // is 0.
      boolean rewards = config != null && config.deathRewardsEnabled && client.getDeathTracker() != null;
      int deaths = rewards ? client.getDeathTracker().getDeaths() : 0;
      return new ZoneSet(RespawnManager.listZoneAnchors(level, deaths), rewards ? RespawnManager.spawnRadiusFor(deaths) : 0, deaths);
   }

   private static ServerPlayer findOverworldPlayer(MinecraftServer currentServer) {
      if (!isActiveWorld(currentServer)) {
         return null;
      } else {
         List<ServerPlayer> players = currentServer.getPlayerList().getPlayers();
         if (players.isEmpty()) {
            return null;
         } else {
            // Only the first listed player is considered; if that player is in another dimension,
            // no other player is tried.
            ServerPlayer player = players.get(0);
            return !Level.OVERWORLD.equals(player.level().dimension()) ? null : player;
         }
      }
   }

    private static void writeSnapshot() {
        // pendingCapture is cleared before the snapshot is enqueued, so tick resumes picking
        // triggers on the next tick.
        PendingCapture pc = pendingCapture;
        pendingCapture = null;

        long blocksTotal = 0;
        if (MineControlClient.instance != null && MineControlClient.instance.getProgressTracker() != null) {
            blocksTotal = MineControlClient.instance.getProgressTracker().getBlocksTotal();
        }

        boolean key = pc.trigger.phase == Phase.KEY;
        // Only KEY snapshots take the trail, and clearing it means each key frame carries just the
        // points sampled since the previous one; other phases send an empty list.
        List<double[]> trailCopy = key ? new ArrayList<>(trail) : List.of();
        if (key) trail.clear();

        List blasts = new ArrayList<>();
        for (ExplosionTracker.BlastEvent hook : pc.trigger.hooks) {
            // The flag passed to toRecord is true only for APEX captures.
            blasts.add(hook.toRecord(pc.trigger.phase == Phase.APEX));
        }

        // Passes both the server world name and pc.worldName, which holds the key of the nearest
        // zone; the elevation snapshot is taken only for KEY, and the phase is sent as a lowercase
        // name such as "apex".
        SnapshotService.enqueueCapture(new SnapshotService.Capture(
                worldName, pc.startedAt, pc.clockTime, pc.gameTime, pc.raining, pc.thundering,
                pc.worldName, pc.centerX, pc.centerZ, pc.radius, pc.minY, pc.maxY,
                pc.heights, pc.codes, pc.colors, pc.lights, pc.sampled,
                pc.playerPos, trailCopy, blocksTotal, pc.zones.zones(),
                pc.zones.spawnRadius(), pc.zones.deaths(),
                key ? ChunkHeightMap.takeSnapshot() : null,
                pc.trigger.phase.name().toLowerCase(Locale.ROOT), blasts));
    }

    /** Server world folder name; falls back to the level name. */
    private static String worldFolderName(MinecraftServer server) {
        try {
            // Normalizing drops "." segments, so a world path ending in "." still yields the
            // folder's own name; a null or blank name falls through to the level name.
            Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            Path name = root.getFileName();
            if (name != null && !name.toString().isBlank()) {
                return name.toString();
            }
        } catch (Throwable ignored) {
        }
        try {
            return server.getWorldData().getLevelName(); // fallback if the folder name is unavailable
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Per-tick time-sliced builder around the zone nearest to the trigger. Each step samples
     * one chunk row; only chunks currently loaded ({@code getChunkNow}) are touched.
     */
    static final class PendingCapture {
        final Trigger trigger;
       final ServerLevel level;
       final long startedAt;
       final long clockTime;
       final long gameTime;
       final boolean raining;
       final boolean thundering;
       final String worldName;
       final SnapshotManager.ZoneSet zones;
       final int centerX;
       final int centerZ;
       final int minY;
       final int maxY;
       final int side;
       final int radius;
       final int minX;
       final int minZ;
       final int minChunkX;
       final int maxChunkX;
       final int maxChunkZ;
       final short[] heights;
       final byte[] codes;
       final byte[] colors;
       final byte[] lights;
       final double[] playerPos;
       final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
   int chunkZCursor;
        int sampled;

      PendingCapture(
         ServerLevel level, ServerPlayer player, SnapshotManager.ZoneSet zones, Trigger trigger
      ) {
         this.trigger = trigger;
         this.level = level;
         // Wall time, clocks and weather are recorded when the capture starts, not when it is
         // written.
         this.startedAt = System.currentTimeMillis();
         this.clockTime = level.getOverworldClockTime();
         this.gameTime = level.getGameTime();
         this.raining = level.isRaining();
         this.thundering = level.isThundering();
         this.zones = zones;
         // The zone list must be non-empty; any exception here is caught by tick and drops the
         // trigger. The nearest zone is found by squared distance to the trigger, and the earlier
         // zone wins on ties.
         RespawnManager.ZoneAnchor nearest = zones.zones().get(0);
         double bestDistSq = Double.MAX_VALUE;

         for (RespawnManager.ZoneAnchor zone : zones.zones()) {
            double dx = trigger.x - zone.getX();
            double dz = trigger.z - zone.getZ();
            if (dx * dx + dz * dz < bestDistSq) {
               bestDistSq = dx * dx + dz * dz;
               nearest = zone;
            }
         }

         // The nearest zone's key, not the server's world name, selects the radius override.
         this.worldName = nearest.getKey();
         this.centerX = nearest.getX();
         this.centerZ = nearest.getZ();
         this.minY = level.getMinY();
         this.maxY = level.getMaxY();
         this.radius = SnapshotManager.radiusFor(this.worldName);
         this.side = this.radius * 2 + 1;
         this.minX = this.centerX - this.radius;
         this.minZ = this.centerZ - this.radius;
         // The + binds before >>. Example: center (100, -40) with radius 96 gives side 193, minX 4
         // and minZ -136, chunk columns 0..12 and chunk rows -9..3, because >> floors negative
         // values, so 13 rows are stepped.
         this.minChunkX = this.minX >> 4;
         this.maxChunkX = this.centerX + this.radius >> 4;
         this.chunkZCursor = this.minZ >> 4;
         this.maxChunkZ = this.centerZ + this.radius >> 4;
         this.heights = new short[this.side * this.side];
         this.codes = new byte[this.side * this.side];
         this.colors = new byte[this.side * this.side];
         this.lights = new byte[this.side * this.side];
         // Slots in chunks that are never loaded keep height minY-1 and code 0 (CODE_VOID), with
         // zero color and light, which sets them apart from loaded empty columns that fillColumn
         // marks as air.
         Arrays.fill(this.heights, (short) (minY - 1));
            this.playerPos = new double[]{player.getX(), player.getY(), player.getZ()};
        }

        /** Process one chunk-row; returns true when the capture is complete. */
      boolean step() {
         // A call after completion does nothing and keeps returning true.
         if (this.chunkZCursor > this.maxChunkZ) {
            return true;
         } else {
            // Clips the chunk row to the capture window, e.g. chunk row -9 spans z -144..-129, but
            // minZ -136 limits it to -136..-129.
            int rowMinZ = Math.max(this.chunkZCursor << 4, this.minZ);
            int rowMaxZ = Math.min((this.chunkZCursor << 4) + 15, this.minZ + this.side - 1);

            for (int chunkX = this.minChunkX; chunkX <= this.maxChunkX; chunkX++) {
               LevelChunk chunk
                  = this.level.getChunkSource().getChunkNow(chunkX, this.chunkZCursor);
               if (chunk != null) {
                  int colMinX = Math.max(chunkX << 4, this.minX);
                  int colMaxX = Math.min((chunkX << 4) + 15, this.minX + this.side - 1);

                  for (int z = rowMinZ; z <= rowMaxZ; z++) {
                     int rowOffset = (z - this.minZ) * this.side;

                     for (int x = colMinX; x <= colMaxX; x++) {
                        // The slot index is row-major, (z - minZ) * side + (x - minX), which is
                        // the layout encodeSurface reads.
                        TerrainEncoder.fillColumn(
                           chunk,
                            this.cursor,
                           x,
                           z,
                            this.minY,
                            this.heights,
                            this.codes,
                            this.colors,
                            this.lights,
                           rowOffset + (x - this.minX)
                        );
                        // Counts only columns actually read, so it falls short of side*side when
                        // chunks were not loaded.
                        this.sampled++;
                     }
                  }
               }
            }

            this.chunkZCursor++;
            // True on the call that processes the last row, which lets tick skip its second step.
            return this.chunkZCursor > this.maxChunkZ;
         }
      }
   }
}
