/*
 * Builds a sky parkour course in the overworld for the first player and runs it tick by tick.
 * startRun fixes a course height and lays a winding line of 2x2 pads with decorative set pieces.
 * tick advances the reached pad index, teleports fallers back, and publishes stats into
 * ControlState fields. On touching the last pad it counts a leg, schedules a celebration and
 * rebuilds a course in the next theme, starting at the old finish. All state is static and shared,
 * and applyRedeem can append pads and move the finish in the middle of a leg.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import stream.landmark.minecontrol.MineControl;

/** Sky parkour: a procedurally generated pad course with rotating themes, extendable by redeem. */
public final class ParkourCourse {

    /**
     * The class holds only static state and static methods, so it is never instantiated.
     */
    private ParkourCourse() {
    }

    // === Tunables ===
    private static final int PLATFORMS = 100;
    /**
     * Number of pads appended per extend redeem. It is also the minimum course length
     * placeIllusionSet requires, which a fresh 100-pad course always meets.
     */
    private static final int EXTEND_PADS = 40;
    /**
     * Each step moves SPACING blocks along the current heading, so with 2-wide pads heading along
     * an axis there are 2 empty blocks between pad edges.
     */
    private static final int SPACING = 4; // centre-to-centre pad spacing
    /**
     * surfaceY returns this height when the column's heightmap is no more than one above the
     * world's minimum height.
     */
    private static final int VOID_BASE_Y = 96; // fallback course height when there's no surface
    /**
     * Only the starting value of winsGoal and baseWinsGoal; startRun overwrites both from its goal
     * argument.
     */
    private static final int WINS_GOAL_DEFAULT = 10;
    /**
     * tickScenery calls playThemeEffects whenever the tick count is a multiple of this.
     */
    private static final int BEAT = 14; // ~0.7s music/effect pulse cadence

    /**
     * Integer.MIN_VALUE means unset, and rebuildCourse and extendCourse then fall back to the
     * surface height at their own position. startRun always sets it, and stopRun leaves it as is.
     */
    private static int courseBase = Integer.MIN_VALUE; // course height, fixed once per run

    public enum Theme { SKYLANDS, CLOUDS, GLITCH, COSMIC }

    /**
     * Rotation order. rebuildCourse picks THEME_ORDER[themeSeq mod 4] and then increments
     * themeSeq, so a run's first course is SKYLANDS, its second CLOUDS and its fifth SKYLANDS
     * again.
     */
    private static final Theme[] THEME_ORDER = {Theme.SKYLANDS, Theme.CLOUDS, Theme.GLITCH, Theme.COSMIC};
    private static Theme theme = Theme.SKYLANDS; // theme for the current leg (rotates after each win)
    /**
     * Count of courses built this run; startRun resets it to 0 before its first rebuild.
     */
    private static int themeSeq = 0;

    // Pad palettes per theme.
    private static final Block[] SKY_PADS = {
            Blocks.CONCRETE.white(), Blocks.CONCRETE.lightBlue(), Blocks.CONCRETE.lime(),
            Blocks.CONCRETE.yellow(), Blocks.CONCRETE.orange(), Blocks.CONCRETE.magenta()};
    /**
     * themePadBlock indexes a palette by global pad index modulo its length, so pads cycle through
     * it in order; for example, CLOUDS pad 6 gets index 2, SNOW_BLOCK.
     */
    private static final Block[] CLOUD_PADS = {
            Blocks.CONCRETE.white(), Blocks.QUARTZ_BLOCK, Blocks.SNOW_BLOCK, Blocks.SMOOTH_QUARTZ};
    private static final Block[] GLITCH_PADS = {
            Blocks.CONCRETE.black(), Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN};
    private static final Block[] COSMIC_PADS = {
            Blocks.PURPUR_BLOCK, Blocks.END_STONE};

    // === Runtime state ===
    private static volatile boolean active = false;
    private static boolean autoBot = false; // steers the player automatically when true
    /**
     * World the course lives in. startRun sets it, and every builder and tick use it; tick and
     * applyRedeem check it for null before doing anything.
     */
    private static ServerLevel level;
    /**
     * Pad origins in course order. Each is the min-x, min-z corner of a 2x2 pad, so the pad's
     * centre is origin plus (1, _, 1). Index 0 is the start pad and the last index is the finish
     * pad.
     */
    static final List<BlockPos> platforms = new ArrayList<>();

    private static Vec3 startPos = Vec3.ZERO;   // spawn of the run's first leg
    private static Vec3 legStartPos = Vec3.ZERO; // spawn for the current leg, moves after each win
    /**
     * Index into platforms. tick raises it only while the runner stands on the next pad, and the
     * fall-back teleport returns the runner to platforms.get(reached).
     */
    static int reached = 0;              // highest consecutive platform touched this leg
    private static double legDistance = 0.0;        // spawn -> farthest point this leg (headline)
    private static double completedDistance = 0.0;  // distance locked in by legs already won this run
    private static int legs = 0;                    // laps completed this run

    /**
     * Effective goal, equal to baseWinsGoal plus addedWins and published as ControlState.misses.
     */
    private static int winsGoal = WINS_GOAL_DEFAULT;
    /**
     * Goal set by startRun or setWinsGoal, always at least 1.
     */
    private static int baseWinsGoal = WINS_GOAL_DEFAULT;
    /**
     * Extra wins added by parkour_add_win redeems in the current run; startRun resets it to 0.
     */
    private static int addedWins = 0;
    private static boolean winPlaying = false;   // true while a win celebration runs (tick() skips auto-bot steering)
    private static boolean fellThisLeg = false;  // set whenever the runner falls back; cleared on spawn — for Perfect Runs

    private static int combo = 0;             // consecutive perfect runs (no-fall winning runs)
    private static int bestCombo = 0;
    /**
     * Whether the most recently won leg had no falls; published as ControlState.warned.
     */
    private static boolean lastPerfect = false;

    /**
     * Pace divides the run's total distance by the ticks elapsed since this value, converted to
     * seconds at 20 ticks per second.
     */
    private static long runStartTick = 0L;    // used for pace

    /**
     * Incremented by startRun so that a delayed leg reset from an earlier run can tell it is stale.
     */
    private static int runGen = 0;

    /**
     * active is volatile, so a read on another thread sees stopRun's write without taking the
     * class lock.
     */
    public static boolean isActive() {
        return active;
    }

    public static int getWinsGoal() {
        return winsGoal;
    }

    // === Run lifecycle ===

    public static synchronized void startRun(MinecraftServer server, boolean autoBot, int goal) {
        // Uses the overworld and its first player. With no player the method returns before
        // touching any state, so whatever was running keeps running.
        ServerLevel world = server.overworld();
        ServerPlayer viewer = EffectUtils.firstPlayer(world);
        if (viewer == null) {
            return;
        }
        ParkourCourse.level = world;
        ParkourCourse.autoBot = autoBot;
        active = true;
        runGen++;
        reached = 0;
        legDistance = 0.0;
        completedDistance = 0.0;
        legs = 0;
        // A goal of 0 or below becomes 1.
        baseWinsGoal = Math.max(1, goal);
        addedWins = 0;
        // winsGoal must hold the new goal before resetScoreboard runs, because it copies winsGoal
        // into ControlState.misses.
        winsGoal = baseWinsGoal;
        winPlaying = false;
        fellThisLeg = false;
        combo = 0;
        bestCombo = 0;
        lastPerfect = false;
        themeSeq = 0;
        // Pace for the whole run is measured from this tick.
        runStartTick = Scheduler.getTick();

        // Course height is fixed once per run from the surface under the player.
        courseBase = surfaceY(viewer.blockPosition());

        resetScoreboard();
        clearFinale();
        // Builds a full course starting at the player's column and at courseBase height. Because
        // themeSeq was just reset, it uses the first theme.
        rebuildCourse(viewer.blockPosition());
        viewer.setGameMode(GameType.SURVIVAL);
        // platforms is never empty here, because rebuildCourse always lays PLATFORMS pads.
        BlockPos p0 = platforms.get(0);
        // The spawn is one block above the pad's top. The +0.5 on x and z puts the player on the
        // pad's origin block rather than on the centre of the 2x2 pad.
        startPos = new Vec3(p0.getX() + 0.5, p0.getY() + 1, p0.getZ() + 0.5);
        legStartPos = startPos;
        placePlayer(viewer, startPos);
        // Clearing momentum and fall distance keeps earlier velocity or a pending fall from
        // carrying over into the new spawn.
        viewer.setDeltaMovement(Vec3.ZERO);
        viewer.resetFallDistance();
    }

    /** Teleports the player to a leg's start, facing down the course. */
    private static void placePlayer(ServerPlayer player, Vec3 at) {
        // Keeps the player's current facing when the course is too short to aim at a fifth pad.
        float yaw = player.getYRot();
        if (platforms.size() > 4) {
            // Aims at the centre of the fifth pad (origin + 1 on x and z) rather than at the next
            // pad.
            BlockPos step = platforms.get(4);
            // Minecraft yaw is 0 toward +Z and grows toward -X, hence atan2(-dx, dz). For example,
            // a target straight along +X gives atan2(-dx, 0) = -90 degrees.
            yaw = (float) Math.toDegrees(Math.atan2(-(step.getX() + 1.0 - at.x), (step.getZ() + 1.0 - at.z)));
        }
        // The empty relative-movement set makes the coordinates absolute; pitch 12 tilts the view
        // slightly downward.
        player.teleportTo(level, at.x, at.y, at.z, Set.of(), yaw, 12.0F, true);
    }

    public static synchronized void stopRun(MinecraftServer server) {
        // Once active is cleared, tick and applyRedeem return early and pending celebration tasks
        // stop. Pads and posts stay in the world, since only the list is cleared.
        active = false;
        platforms.clear();
        clearFinale();
        // scoreboard left as-is (run summary) until the next run resets it
    }

    public static void setAutoBot(boolean enabled) {
        // Takes effect on tick's next steering step; it does not move or reposition the player.
        autoBot = enabled;
    }

    /** Changes the win goal; keeps at least 1 win. */
    public static synchronized void setWinsGoal(int goal) {
        baseWinsGoal = Math.max(1, goal);
        // Outside a run only the base is stored, and nothing is published to ControlState.
        if (!active) {
            return;
        }
        // Redeemed extra wins stay on top of the new base; for example, a base of 10 with 2 added
        // gives a goal of 12.
        winsGoal = baseWinsGoal + addedWins;
        ControlState.misses = winsGoal;
    }

    /**
     * Zeroes the published stats for a new run. The ControlState fields are reused for parkour
     * stats as noted beside each, and tick rewrites all of them on every call during a run.
     */
    private static void resetScoreboard() {
        ControlState.kills = 0;        // platforms reached (current leg)
        ControlState.deaths = 0;       // last platform index
        ControlState.spawns = 0;       // leg distance (blocks)
        ControlState.jumps = 0;        // legs completed
        ControlState.hits = 0;         // legs completed (mirror)
        ControlState.misses = winsGoal;
        ControlState.shots = 0;        // combo
        ControlState.buildCount = 0;   // best combo
        ControlState.fallCount = 0;    // pace
        ControlState.warned = false;   // last run perfect?
    }

    // === Island generation ===

    /** Surface height at a column, or VOID_BASE_Y when there is no surface. */
    private static int surfaceY(BlockPos at) {
        // MOTION_BLOCKING gives the first y above the highest motion-blocking block in the column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ());
        // A height no more than one above the world's minimum means the column is empty, so the
        // course goes at y 96 instead.
        return y <= level.getMinY() + 1 ? VOID_BASE_Y : y;
    }

    /** Rebuilds the course for the next theme: pads, rings, pillars, islands, floating blocks and the finish. */
    private static void rebuildCourse(BlockPos at) {
        // Removes old finale displays. The old pads are left in the world and only dropped from
        // the list.
        clearFinale();
        platforms.clear();
        // floorMod keeps the index in 0..3 even if themeSeq becomes negative.
        theme = THEME_ORDER[Math.floorMod(themeSeq, THEME_ORDER.length)];
        themeSeq++;
        // startY and baseY are equal here, so height drift is bounded at 12 below the starting
        // height.
        int y = courseBase != Integer.MIN_VALUE ? courseBase : surfaceY(at);
        // Random initial heading in radians over the full circle; later bends accumulate from it.
        double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2.0;
        // Global pad indices start at 0, so set-piece cadence begins with the first pad.
        buildPlatforms(at.getX(), at.getZ(), y, y, angle, 0, PLATFORMS);
        // Must follow buildPlatforms, because buildFinish reads the last two pads.
        buildFinish(angle);
        placeIllusionSet(angle);
    }

    /** Places count pads starting at (cx, cz), bending and drifting in height as it goes. */
    private static void buildPlatforms(double cx, double cz, int startY, int baseY, double angle, int platformBase, int count) {
        // x and z stay fractional so small bends accumulate; only the pad origins are rounded to
        // blocks.
        double x = cx;
        double z = cz;
        int y = startY;

        for (int i = 0; i < count; i++) {
            // g is the pad's index in the whole platforms list, so decoration cadence continues
            // across an extension instead of restarting.
            int g = platformBase + i;
            BlockPos origin = new BlockPos((int) Math.round(x), y, (int) Math.round(z));
            // Every eighth pad, starting with pad 0, is a light block: pads 0, 8, 16 and so on.
            boolean corner = (g % 8 == 0);
            fillPad(origin, corner ? accentLightBlock() : themePadBlock(g));
            platforms.add(origin);

            // Themed set pieces between jumps.
            if (g > 0 && g % 10 == 5) {
                // Rings fall on g = 5, 15, 25 and so on.
                buildRingLights(origin, angle);
            }
            if (g % 6 == 3) {
                // Pillars fall on g = 3, 9, 15, 21 and so on.
                buildPillar(origin, angle, g);
            }
            if (g % 14 == 7) {
                // Islands fall on g = 7, 21, 35 and so on.
                buildIsland(origin, angle, g);
            }
            if (g % 5 == 2) {
                // Floating blocks are tried on g = 2, 7, 12 and so on, though placeFloatingBlock
                // may still skip them.
                placeFloatingBlock(origin, g);
            }

            // Random bend and height drift, never more than 12 below the base.
            angle += (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.50;
            x += Math.cos(angle) * SPACING;
            z += Math.sin(angle) * SPACING;
            // Height changes by -1, 0 or +1 per pad. There is no upper bound; only the floor is
            // clamped.
            y += EffectUtils.threadRandom().nextInt(3) - 1;
            // For example, a baseY of 70 holds y at 58 or above.
            if (y < baseY - 12) y = baseY - 12;
        }
    }

    private static Block themePadBlock(int g) {
        // Picks the current theme's palette. For example, GLITCH with g = 4 takes index 4 mod 3 =
        // 1, which is OBSIDIAN.
        Block[] pool = switch (theme) {
            case SKYLANDS -> SKY_PADS;
            case CLOUDS -> CLOUD_PADS;
            case GLITCH -> GLITCH_PADS;
            case COSMIC -> COSMIC_PADS;
        };
        return pool[Math.floorMod(g, pool.length)];
    }

    private static Block accentLightBlock() {
        // Corner pads glow: glowstone on the CLOUDS theme and sea lanterns on every other theme.
        return theme == Theme.CLOUDS ? Blocks.GLOWSTONE : Blocks.SEA_LANTERN;
    }

    private static Block themeFrameBlock() {
        return switch (theme) {
            case SKYLANDS -> Blocks.POLISHED_BLACKSTONE_BRICKS;
            case CLOUDS -> Blocks.STAINED_GLASS.lightBlue();
            case GLITCH -> Blocks.BLACKSTONE;
            case COSMIC -> Blocks.PURPUR_BLOCK;
        };
    }

    /**
     * A pad is the 2x2 square from origin to origin + (1, 0, 1) in one layer, and it overwrites
     * whatever occupied those cells.
     */
    private static void fillPad(BlockPos origin, Block block) {
        for (int px = 0; px <= 1; px++) {
            for (int pz = 0; pz <= 1; pz++) {
                level.setBlockAndUpdate(origin.offset(px, 0, pz), block.defaultBlockState());
            }
        }
    }

    /** A vertical ring of accent lights arched over the course at a waypoint. */
    private static void buildRingLights(BlockPos origin, double angle) {
        // acrossX is true when the heading runs mostly along Z. The ring is then laid in the X-Y
        // plane and stands across the path; otherwise it lies in the Z-Y plane.
        boolean acrossX = Math.abs(Math.cos(angle)) < Math.abs(Math.sin(angle));
        double midX = origin.getX() + 1.0;
        // The ring's centre sits 3 above the pad, over the middle of its 2x2 footprint.
        double midY = origin.getY() + 3.0;
        double midZ = origin.getZ() + 1.0;
        int radius = 3;
        Block universalFrame = themeFrameBlock();
        int lightEvery = 5;
        int segments = 20;
        // 20 segments, 18 degrees apart, on a radius of 3.5. Rounding can map neighbouring
        // segments to the same cell, and the air check then skips the repeat.
        for (int s = 0; s < segments; s++) {
            double t = (2.0 * Math.PI * s) / segments;
            double dx = Math.cos(t) * (radius + 0.5);
            double dy = Math.sin(t) * (radius + 0.5);
            int bx = (int) Math.round(acrossX ? midX + dx : midX);
            int by = (int) Math.round(midY + dy);
            int bz = (int) Math.round(acrossX ? midZ : midZ + dx);
            BlockPos at = new BlockPos(bx, by, bz);
            // Cells at or below pad height are skipped, which leaves an arch, and existing blocks
            // are never replaced.
            if (by <= origin.getY() || !level.getBlockState(at).isAir()) {
                continue;
            }
            // Segments 0, 5, 10 and 15 are lanterns: right, top, left and bottom. The bottom one
            // rounds to pad height and is therefore skipped.
            boolean lit = (s % lightEvery == 0);
            Block block = lit ? Blocks.SEA_LANTERN : universalFrame;
            level.setBlockAndUpdate(at, block.defaultBlockState());
        }
    }

    /** A small secondary island nearby — solid surface, underside, and themed detail. */
    private static void buildIsland(BlockPos origin, double angle, int g) {
        // Side flips every 14 pad indices. Since islands fall on g = 7, 21, 35 and so on,
        // consecutive islands alternate: g 7 gives +1 and g 21 gives -1.
        int side = (g % 28 < 14) ? 1 : -1; // left/right of the run line, alternating
        // The island sits 16 to 25 blocks off the run line.
        int inward = 16 + EffectUtils.threadRandom().nextInt(10);
        // (sin, -cos) is perpendicular to the heading (cos, sin), so this offset goes sideways
        // rather than along the course.
        int dx = (int) Math.round(Math.sin(angle) * inward) * side;
        int dz = (int) Math.round(-Math.cos(angle) * inward) * side;
        // The island's centre is between 3 below and 3 above pad height.
        BlockPos center = origin.offset(dx, -3 + EffectUtils.threadRandom().nextInt(7), dz);
        // Radius is 3 or 4.
        int radius = 3 + EffectUtils.threadRandom().nextInt(2);
        // palette: surface cap and body
        Block cap;
        Block body;
        switch (theme) {
            case CLOUDS -> { cap = Blocks.SNOW_BLOCK; body = Blocks.CONCRETE.white(); }
            case GLITCH -> { cap = Blocks.BLACKSTONE; body = Blocks.OBSIDIAN; }
            case COSMIC -> { cap = Blocks.END_STONE; body = Blocks.PURPUR_BLOCK; }
            default -> { cap = Blocks.GRASS_BLOCK; body = Blocks.DIRT; }
        }
        for (int ox = -radius; ox <= radius; ox++) {
            for (int oz = -radius; oz <= radius; oz++) {
                double distCenter = Math.sqrt(ox * ox + oz * oz);
                // The +0.3 widens the disc slightly, so edge cells at just over the radius are
                // still filled.
                if (distCenter > radius + 0.3) continue;
                // Depth grows toward the middle, forming a downward cone. With radius 3 the centre
                // is round(3.9) = 4 deep, and a cell at distance 3 is 1 deep.
                int depth = (int) Math.max(1, Math.round((radius - distCenter) * 1.3));
                for (int oy = 0; oy < depth; oy++) {
                    BlockPos fill = center.offset(ox, -oy, oz);
                    // Existing blocks are never overwritten, so pads or other set pieces inside
                    // the island's volume survive.
                    if (!level.getBlockState(fill).isAir()) continue;
                    Block fillBlock = (oy == 0) ? cap : body;
                    level.setBlockAndUpdate(fill, fillBlock.defaultBlockState());
                }
            }
        }
        // themed detail — skylands get a tree and a lantern, glitch gets spikes, clouds a sea lantern, cosmic an end rod
        if (theme == Theme.SKYLANDS) {
            // The trunk stands one above the cap, within one block of the centre on x and z.
            BlockPos trunk = center.offset(EffectUtils.threadRandom().nextInt(3) - 1, 1, EffectUtils.threadRandom().nextInt(3) - 1);
            int trunkHeight = 3 + EffectUtils.threadRandom().nextInt(2);
            for (int ty = 0; ty < trunkHeight; ty++) {
                level.setBlockAndUpdate(trunk.above(ty), Blocks.OAK_LOG.defaultBlockState());
            }
            for (int lx = -2; lx <= 2; lx++) {
                for (int lz = -2; lz <= 2; lz++) {
                    for (int ly = 0; ly <= 1; ly++) {
                        // Cells whose Manhattan offset plus layer exceeds 3 are skipped, which
                        // rounds the canopy and makes the upper layer smaller than the lower one.
                        if (Math.abs(lx) + Math.abs(lz) + ly > 3) continue;
                        // The lower canopy layer shares the trunk's top y. That cell holds a log
                        // rather than air, so the air check keeps it.
                        BlockPos leaf = trunk.above(trunkHeight - 1 + ly).offset(lx, 0, lz);
                        if (level.getBlockState(leaf).isAir()) {
                            level.setBlockAndUpdate(leaf, Blocks.OAK_LEAVES.defaultBlockState());
                        }
                    }
                }
            }
            // The lantern is placed one above the cap at a fixed corner offset, without an air
            // check.
            level.setBlockAndUpdate(center.offset(-1, 1, 1), Blocks.LANTERN.defaultBlockState());
        } else if (theme == Theme.GLITCH) {
            for (int c = 0; c < 3; c++) {
                // Spike bases can be anywhere in the island's square footprint, including corners
                // outside the round disc.
                BlockPos at = center.offset(EffectUtils.threadRandom().nextInt(radius * 2 + 1) - radius, 1,
                        EffectUtils.threadRandom().nextInt(radius * 2 + 1) - radius);
                int h = 2 + EffectUtils.threadRandom().nextInt(3);
                for (int cy = 0; cy < h; cy++) {
                    BlockPos spike = at.above(cy);
                    if (!level.getBlockState(spike).isAir()) continue;
                    // Each spike is 2 to 4 tall, with a crying obsidian tip over blackstone.
                    Block fillBlock = (cy == h - 1) ? Blocks.CRYING_OBSIDIAN : Blocks.BLACKSTONE;
                    level.setBlockAndUpdate(spike, fillBlock.defaultBlockState());
                }
            }
        } else {
            // CLOUDS and COSMIC islands get a single block at the same offset SKYLANDS uses for
            // its lantern.
            BlockPos spike = center.offset(-1, 1, 1);
            Block spikeBlock = (theme == Theme.CLOUDS) ? Blocks.SEA_LANTERN : Blocks.END_ROD;
            level.setBlockAndUpdate(spike, spikeBlock.defaultBlockState());
        }
    }

    /** An occasional floating block off to the side of the path. */
    private static void placeFloatingBlock(BlockPos origin, int g) {
        // random offset around the pad
        int ox = EffectUtils.threadRandom().nextInt(25) - 12;
        // Offsets range from -12 to 12 sideways and from 4 to 17 upward.
        int oy = 4 + EffectUtils.threadRandom().nextInt(14);
        int oz = EffectUtils.threadRandom().nextInt(25) - 12;
        // Skips when both horizontal offsets are within 4, a 9x9 column around the pad; nothing is
        // placed then, so not every eligible pad gets a block.
        if (Math.abs(ox) < 5 && Math.abs(oz) < 5) return; // too close to the path — skip
        BlockPos at = origin.offset(ox, oy, oz);
        if (!level.getBlockState(at).isAir()) return;
        Block b = switch (theme) {
            // Since floating blocks fall on g % 5 == 2, the g % 10 == 2 test picks every other
            // one: g 2, 12, 22 get sea lanterns and g 7, 17 get the theme block.
            case GLITCH -> (g % 10 == 2) ? Blocks.SEA_LANTERN : Blocks.CRYING_OBSIDIAN;
            case COSMIC -> Blocks.END_ROD;
            default -> (g % 10 == 2) ? Blocks.SEA_LANTERN : Blocks.GLOWSTONE;
        };
        level.setBlockAndUpdate(at, b.defaultBlockState());
    }

    /** A short themed column a few blocks off to the side of a waypoint, adding visual silhouette to the route. */
    private static void buildPillar(BlockPos origin, double angle, int g) {
        // Pillars fall on g = 3, 9, 15 and so on, so g % 12 alternates between 3 and 9 and
        // consecutive pillars stand on opposite sides.
        int side = (g % 12 < 6) ? 1 : -1;
        int dist = 5;
        int px = (int) Math.round(Math.sin(angle) * dist) * side;
        int pz = (int) Math.round(-Math.cos(angle) * dist) * side;
        // The base starts two below the pad, so a pillar 3 to 5 tall tops out between pad level
        // and 2 above it.
        BlockPos base = origin.offset(px, -2, pz);
        int height = 3 + EffectUtils.threadRandom().nextInt(3);
        Block shaft = switch (theme) {
            case CLOUDS -> Blocks.QUARTZ_PILLAR;
            case GLITCH -> Blocks.BLACKSTONE;
            case COSMIC -> Blocks.PURPUR_PILLAR;
            default -> Blocks.POLISHED_BLACKSTONE;
        };
        Block cap = (theme == Theme.CLOUDS) ? Blocks.SEA_LANTERN : Blocks.GLOWSTONE;
        for (int py = 0; py < height; py++) {
            BlockPos at = base.above(py);
            // Occupied cells are skipped without shifting the rest of the column, so the cap is
            // missing if its cell is already taken.
            if (!level.getBlockState(at).isAir()) continue;
            level.setBlockAndUpdate(at, (py == height - 1 ? cap : shaft).defaultBlockState());
        }
    }

    // === Finish arch — the win condition for the current lap ===
    private static final List<BlockPos> finishPosts = new ArrayList<>(); // post cells (for cleanup)

    private static void buildFinish(double angle) {
        // Requires a non-empty platforms list; the last pad is the finish pad.
        BlockPos end = platforms.get(platforms.size() - 1);
        boolean cosmic = theme == Theme.COSMIC;
        if (cosmic) {
            // A failure in the finale is logged and swallowed, so the posts are still built.
            try { buildBlackHole(end, angle); } catch (Throwable t) { MineControl.LOGGER.warn("[Parkour] black-hole finale failed: {}", t.toString()); }
        }
        // Only the list is cleared here. Removing old post blocks is clearFinishPosts' job, which
        // tick and extendCourse call before building again.
        finishPosts.clear();
        // run direction = facing down the final segment
        double dx = 1.0, dz = 0.0;
        if (platforms.size() > 1) {
            BlockPos prev = platforms.get(platforms.size() - 2);
            double sx = end.getX() - prev.getX();
            double sz = end.getZ() - prev.getZ();
            double len = Math.hypot(sx, sz);
            if (len > 0.001) { dx = sx / len; dz = sz / len; }
        }
        // Rotating (dx, dz) by 90 degrees gives the sideways axis. For example, heading (1, 0)
        // gives (0, 1), so the posts stand 3 blocks to either side along Z.
        double px = -dz, pz = dx; // perpendicular / lateral axis
        // Centre of the finish pad's 2x2 footprint.
        double cx = end.getX() + 1.0, cz = end.getZ() + 1.0;
        Block post = cosmic ? Blocks.PURPUR_PILLAR
                : (theme == Theme.CLOUDS ? Blocks.STAINED_GLASS.white() : Blocks.STAINED_GLASS.lightBlue());
        // Cosmic posts are 4 tall and all others 6; the top cell is always a sea lantern.
        int postHeight = cosmic ? 4 : 6;
        for (int side = -1; side <= 1; side += 2) {
            // side takes -1 and then +1, giving one post on each side of the finish, both starting
            // at pad height.
            BlockPos base = new BlockPos((int) Math.floor(cx + px * 3.0 * side), end.getY(), (int) Math.floor(cz + pz * 3.0 * side));
            finishPosts.add(base);
            for (int py = 0; py < postHeight; py++) {
                level.setBlockAndUpdate(base.above(py), (py == postHeight - 1 ? Blocks.SEA_LANTERN : post).defaultBlockState());
            }
        }
    }

    private static void clearFinishPosts() {
        for (BlockPos base : finishPosts) {
            // Clears 8 cells per post, more than the 6-tall maximum, so either post height is
            // removed completely.
            for (int py = 0; py <= 7; py++) {
                level.setBlockAndUpdate(base.above(py), Blocks.AIR.defaultBlockState());
            }
        }
        finishPosts.clear();
        // Also removes the cosmic finale, since it belongs to the same finish.
        clearFinale();
    }

    // === Cosmic finale: block displays orbiting a point beyond the last pad ===
    private static final Block[] FINALE_MATTER = {Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN, Blocks.BLACKSTONE, Blocks.DEEPSLATE};

    /**
     * Displays spawned for the finale, grouped by orbit; tickFinale animates each list on its own
     * radius, tilt and speed.
     */
    private static final List<Display.BlockDisplay> finaleRing = new ArrayList<>();
    private static final List<Display.BlockDisplay> finaleIslands = new ArrayList<>();
    private static final List<Display.BlockDisplay> finaleCore = new ArrayList<>();
    /**
     * Null when no finale exists, in which case tickFinale does nothing.
     */
    private static Vec3 finaleCenter = null;

    private static void buildBlackHole(BlockPos end, double angle) {
        // The centre sits 7 blocks past the finish pad along the angle passed in, and 3.5 above
        // the pad top. From rebuildCourse that angle is the course's starting heading, not the
        // direction of the final segment.
        Vec3 center = new Vec3(end.getX() + 1.0, end.getY() + 1.0, end.getZ() + 1.0).add(Math.cos(angle) * 7.0, 3.5, Math.sin(angle) * 7.0);
        finaleCenter = center;
        int ringCount = 10;
        for (int i = 0; i < ringCount; i++) {
            BlockState state = FINALE_MATTER[EffectUtils.threadRandom().nextInt(FINALE_MATTER.length)].defaultBlockState();
            Display.BlockDisplay display = DisplayFx.spawnBlockDisplay(level, center, state);
            // A null from spawnBlockDisplay just leaves that slot out, and orbit spacing then
            // divides among the displays that were added.
            if (display != null) {
                display.setNoGravity(true);
                // Brightness(2, 0) fixes block light at 2 and sky light at 0, so the ring stays
                // dim regardless of daylight.
                DisplayFx.applyOptions(display, new DisplayFx.DisplayOptions()
                        .setBrightness(new Brightness(2, 0)).setViewRange(6.0f));
                finaleRing.add(display);
            }
        }
        int islands = 3;
        for (int i = 0; i < islands; i++) {
            BlockState state = FINALE_MATTER[EffectUtils.threadRandom().nextInt(FINALE_MATTER.length)].defaultBlockState();
            Display.BlockDisplay display = DisplayFx.spawnBlockDisplay(level, center, state);
            if (display != null) {
                display.setNoGravity(true);
                DisplayFx.applyOptions(display, new DisplayFx.DisplayOptions()
                        .setBrightness(new Brightness(3, 0)).setViewRange(6.0f));
                finaleIslands.add(display);
            }
        }
        // Six unlit obsidian displays form a tight, dark core.
        for (int i = 0; i < 6; i++) {
            Display.BlockDisplay display = DisplayFx.spawnBlockDisplay(level, center, Blocks.OBSIDIAN.defaultBlockState());
            if (display != null) {
                display.setNoGravity(true);
                DisplayFx.applyOptions(display, new DisplayFx.DisplayOptions()
                        .setBrightness(new Brightness(0, 0)).setViewRange(5.0f));
                finaleCore.add(display);
            }
        }
    }

    private static void tickFinale(ServerLevel level, long tick) {
        if (finaleCenter == null) return;
        // The tick truncated to int drives the tumble rotation, and all three orbits share it.
        int tumble = (int) tick;
        // Ring: radius 3, tilted 20 degrees, 0.06 radians per tick. Islands: radius 6.5, tilted 35
        // degrees, slower. Core: radius 0.55, flat, and fastest.
        animateDisplays(finaleRing, finaleCenter, 3.0, Math.toRadians(20.0), tick * 0.06, 0.5f, tumble);
        animateDisplays(finaleIslands, finaleCenter, 6.5, Math.toRadians(35.0), tick * 0.025, 1.8f, tumble);
        animateDisplays(finaleCore, finaleCenter, 0.55, Math.toRadians(0.0), tick * 0.1, 0.3f, tumble);
        EffectUtils.spawnParticlesAt(level, ParticleTypes.SQUID_INK, finaleCenter, 6, 0.5, 0.01);
        EffectUtils.spawnParticlesAt(level, ParticleTypes.REVERSE_PORTAL, finaleCenter, 8, 1.4, 0.03);
        EffectUtils.spawnParticles(level, EffectUtils.dustOptions(0x0A0016, 3.5f), finaleCenter.x, finaleCenter.y, finaleCenter.z, 4, 0.4, 0.4, 0.4, 0.0);
        // tickFinale runs only on even ticks, and 40 is even, so this ambient sound plays once
        // every 40 ticks.
        if (tick % 40 == 0) EffectUtils.playSoundAt(level, finaleCenter, SoundEvents.RESPAWN_ANCHOR_AMBIENT, 0.3f, 0.5f);
    }

    private static void animateDisplays(List<Display.BlockDisplay> displays, Vec3 center, double radius, double tiltAngle, double spin, float scale, int tumble) {
        int n = displays.size();
        if (n == 0) return;
        double cosTilt = Math.cos(tiltAngle);
        double sinTilt = Math.sin(tiltAngle);
        for (int i = 0; i < n; i++) {
            Display.BlockDisplay block = displays.get(i);
            if (block == null || block.isRemoved()) continue;
            // Displays are spread evenly: with n = 10 each sits 36 degrees from the next, and all
            // of them advance by spin.
            double angle = (2.0 * Math.PI * i) / n + spin;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            // Tilts the circle about the X axis by splitting z into height and depth. For example,
            // a 20-degree tilt lifts a point at z = 3 by about 1.03 and pulls it in to z ≈ 2.82.
            double y = z * sinTilt;
            z = z * cosTilt;
            block.setPos(center.x + x, center.y + y, center.z + z);
            // Each block faces along its orbit angle and tumbles about X by 0.08 radians per tick.
            Quaternionf rotation = new Quaternionf().rotateY((float) angle).rotateX((float) (tumble * 0.08));
            // The -scale/2 translation on each axis centres the scaled block on its entity
            // position.
            DisplayFx.setTransform(block, DisplayFx.buildTransform(
                    new Vector3f(-scale / 2.0f, -scale / 2.0f, -scale / 2.0f),
                    rotation,
                    new Vector3f(scale, scale, scale),
                    new Quaternionf()), 2);
        }
    }

    private static void clearFinale() {
        // Unregisters every finale display through DisplayRegistry, then empties the lists.
        // Setting finaleCenter to null stops tickFinale.
        for (Display.BlockDisplay b : finaleRing) DisplayRegistry.unregister(b);
        for (Display.BlockDisplay b : finaleIslands) DisplayRegistry.unregister(b);
        for (Display.BlockDisplay b : finaleCore) DisplayRegistry.unregister(b);
        finaleRing.clear(); finaleIslands.clear(); finaleCore.clear();
        finaleCenter = null;
    }

    // === Illusion wall set-piece (glitch and cosmic themes) ===

    /** Builds the wall beside the middle of the course, off to one side of the run line. */
    private static void placeIllusionSet(double angle) {
        if (theme != Theme.GLITCH && theme != Theme.COSMIC) return;
        // Needs at least 40 pads; every fresh course has 100.
        if (platforms.size() < EXTEND_PADS) return;
        try {
            // Anchored at the middle pad, index 50 on a fresh course.
            BlockPos origin = platforms.get(platforms.size() / 2);
            int side = EffectUtils.threadRandom().nextBoolean() ? 1 : -1;
            // (sin, -cos) of the starting angle points sideways from the course's initial heading,
            // flipped by the random side.
            double px = Math.sin(angle) * side;
            double pz = -Math.cos(angle) * side;
            int offset = 16 + EffectUtils.threadRandom().nextInt(6); // 16–21 blocks off the centreline
            // The wall's base is two blocks above the middle pad's level.
            BlockPos anchor = origin.offset((int) Math.round(px * offset), 2, (int) Math.round(pz * offset));
            boolean spansX = Math.abs(px) >= Math.abs(pz); // depth runs along the dominant axis of the side offset
            // runSign makes depth increase back toward the course line; for example, a wall on the
            // -X side (px < 0) gets runSign +1.
            int runSign = spansX ? (px < 0 ? 1 : -1) : (pz < 0 ? 1 : -1);
            buildIllusionWall(anchor, spansX, runSign);
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[Parkour] illusion set-piece failed: {}", t.toString());
        }
    }

    /** A 9 wide, 11 high wall with a few panels cut out of the front face and set two blocks back. */
    private static void buildIllusionWall(BlockPos anchor, boolean spansX, int runSign) {
        Block pillars = theme == Theme.COSMIC ? Blocks.PURPUR_BLOCK : Blocks.BLACKSTONE;
        Block slab = theme == Theme.COSMIC ? Blocks.OBSIDIAN : Blocks.CRYING_OBSIDIAN;
        // front face: lateral -4..4, 11 cells high, on depth layer 0
        for (int lat = -4; lat <= 4; lat++) {
            for (int h = 0; h < 11; h++) {
                placeIllusionBlock(anchor, spansX, runSign, lat, h, 0, pillars);
            }
        }
        // recessed panels
        fillIllusionSlab(anchor, spansX, runSign, -3, -2, 6, 7, slab);
        // Panels as (lateral, height) ranges: two 2x2 panels at the upper left and right, a 1-wide
        // column from height 3 to 6 in the middle, and a 5-wide strip at height 2.
        fillIllusionSlab(anchor, spansX, runSign, 2, 3, 6, 7, slab);
        fillIllusionSlab(anchor, spansX, runSign, 0, 0, 3, 6, slab);
        fillIllusionSlab(anchor, spansX, runSign, -2, 2, 2, 2, slab);
    }

    /**
     * Both ranges are inclusive, so a range such as 6..7 covers two rows.
     */
    private static void fillIllusionSlab(BlockPos anchor, boolean spansX, int runSign, int latMin, int latMax, int hMin, int hMax, Block slab) {
        // AIR on the front layer (0) and layer 1, then a solid block at depth 2.
        for (int lat = latMin; lat <= latMax; lat++) {
            for (int height = hMin; height <= hMax; height++) {
                placeIllusionBlock(anchor, spansX, runSign, lat, height, 0, Blocks.AIR);
                placeIllusionBlock(anchor, spansX, runSign, lat, height, 1, Blocks.AIR);
                placeIllusionBlock(anchor, spansX, runSign, lat, height, 2, slab);
            }
        }
    }

    private static void placeIllusionBlock(BlockPos anchor, boolean spansX, int runSign, int lat, int h, int depth, Block block) {
        int x;
        int z;
        // lat runs along the axis the wall spans and depth along the other, so one (lat, h, depth)
        // pattern serves both orientations.
        if (spansX) {
            x = anchor.getX() + runSign * depth;
            z = anchor.getZ() + lat;
        } else {
            x = anchor.getX() + lat;
            z = anchor.getZ() + runSign * depth;
        }
        int y = anchor.getY() + h;
        // Overwrites whatever is at the cell, with no air check.
        level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
    }

    // === Redeems ===

    /** Applies a redeem to the running course: extend it, or add/remove a win. */
    public static synchronized void applyRedeem(String event) {
        // Ignored outside a run or before any course exists.
        if (!active || level == null || platforms.isEmpty()) return;
        try {
            // Unknown event names fall to the empty default and change nothing.
            switch (event) {
                case "parkour_extend_scene" -> extendCourse();
                case "parkour_add_win" -> {
                    // Raises the goal by one on top of the base; setWinsGoal keeps the added wins
                    // when the base changes.
                    addedWins++;
                    winsGoal = baseWinsGoal + addedWins;
                    ControlState.misses = winsGoal; // keep the published goal in sync
                    playChime(1.4f);
                }
                case "parkour_remove_win" -> {
                    // Takes one completed leg away, never going below zero. combo and
                    // completedDistance are unchanged.
                    legs = Math.max(0, legs - 1);
                    ControlState.hits = legs;
                    ControlState.jumps = legs;
                    playChime(0.7f);
                }
                default -> {}
            }
        } catch (Throwable t) {
            // Any exception is logged with the event name and not passed on to the caller.
            MineControl.LOGGER.warn("[Parkour] applyRedeem {} failed: {}", event, t.toString());
        }
    }

    /** Appends EXTEND_PADS pads at the course end and moves the finish there. */
    private static void extendCourse() {
        // Needs two pads to derive the final heading.
        if (platforms.size() < 2) return;
        // remove the old finish posts (and finale) before extending
        clearFinishPosts();
        BlockPos last = platforms.get(platforms.size() - 1);
        BlockPos prev = platforms.get(platforms.size() - 2);
        double sx = last.getX() - prev.getX();
        double sz = last.getZ() - prev.getZ();
        // Heading of the final segment. atan2(sz, sx) matches buildPlatforms, which steps with cos
        // for x and sin for z.
        double angle = Math.atan2(sz, sx);
        int baseY = courseBase != Integer.MIN_VALUE ? courseBase : surfaceY(last);
        // The first new pad lies one SPACING beyond the last pad along that heading.
        double cx = last.getX() + Math.cos(angle) * SPACING;
        double cz = last.getZ() + Math.sin(angle) * SPACING;
        // Continues the height walk from the last pad by -1, 0 or +1, but never lower than 12
        // under the base.
        int startY = Math.max(baseY - 12, last.getY() + (EffectUtils.threadRandom().nextInt(3) - 1));
        // Passing platforms.size() as platformBase keeps g global. For example, a 100-pad course
        // continues at g = 100, so pad 104 gets a corner light.
        buildPlatforms(cx, cz, startY, baseY, angle, platforms.size(), EXTEND_PADS);
        // The finish, and on COSMIC a new finale, move to the new last pad.
        buildFinish(angle);
        playChime(1.2f);
        EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD,
                new Vec3(last.getX() + 1.0, last.getY() + 1.5, last.getZ() + 1.0), 20, 1.0, 0.1);
    }

    private static void playChime(float pitch) {
        // Plays at the first player's position and stays silent when there is no player.
        ServerPlayer viewer = EffectUtils.firstPlayer(level);
        if (viewer != null) {
            EffectUtils.playSoundAt(level, viewer.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, pitch);
        }
    }

    // === Per-tick progression ===

    public static void tick(MinecraftServer server) {
        // Does nothing outside a run, before a course exists, or with no player in the level.
        if (!active || level == null || platforms.isEmpty()) return;
        ServerPlayer player = EffectUtils.firstPlayer(level);
        if (player == null) return;
        Vec3 pos = player.position();
        long tick = Scheduler.getTick();
        // Once every 20 ticks, hunger and saturation are refilled to full.
        if (tick % 20 == 0) {
            // keep the runner fed
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
        }

        // advance reached over consecutive platforms the runner stands on
        for (int i = reached + 1; i < platforms.size(); i++) {
            // Scans forward from the next pad and stops at the first pad the runner is not on.
            // reached therefore grows only through consecutive pads, and a skipped pad holds it
            // back until the runner touches that pad.
            BlockPos p = platforms.get(i);
            double ddx = pos.x - (p.getX() + 1.0);
            double ddz = pos.z - (p.getZ() + 1.0);
            // Within about 1.58 blocks of the pad's 2x2 centre (squared distance under 2.5) counts
            // as being on the pad horizontally.
            boolean onHorizontally = (ddx * ddx + ddz * ddz) < 2.5;
            // Feet within 1.5 of the pad top count, so a jump over the pad still registers.
            boolean onVertically = Math.abs(pos.y - (p.getY() + 1)) < 1.5;
            if (onHorizontally && onVertically) {
                reached = i;
                // Pitch rises 0.02 per pad index; for example, pad 50 plays at 2.0.
                EffectUtils.playSoundHolderAt(level, pos, SoundEvents.NOTE_BLOCK_CHIME, 0.6f, 1.0f + i * 0.02f);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD,
                        new Vec3(p.getX() + 1.0, p.getY() + 1.2, p.getZ() + 1.0), 10, 0.6, 0.04);
            } else {
                break;
            }
        }

        // leg distance from this leg's start
        double dist = Math.sqrt(Math.pow(pos.x - legStartPos.x, 2) + Math.pow(pos.z - legStartPos.z, 2));
        // legDistance keeps the farthest horizontal straight-line distance from the leg's spawn,
        // not the path walked, and never shrinks within a leg.
        if (dist > legDistance) legDistance = dist;
        // Pace is blocks per second across the whole run; for example, 300 blocks after 1200 ticks
        // (60 s) gives 5.0. The max(1, ...) keeps the first tick from dividing by zero.
        double pace = (completedDistance + legDistance) / (Math.max(1, Scheduler.getTick() - runStartTick) / 20.0);

        // Scenery errors are logged and skipped so that the fall check, stats and win logic below
        // still run.
        try {
            tickScenery(level, pos);
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[Parkour] sceneryTick failed: {}", t.toString());
        }

        // fall back to the last reached platform
        BlockPos cur = platforms.get(reached);
        // Falling more than 6 below the last reached pad counts as a fall. The runner returns to
        // that pad's origin block, and the leg no longer counts as perfect.
        if (pos.y < cur.getY() - 6) {
            player.teleportTo(cur.getX() + 0.5, cur.getY() + 1, cur.getZ() + 0.5);
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
            EffectUtils.playSoundHolderAt(level, pos, SoundEvents.GENERIC_EXPLODE, 0.4f, 0.6f);
            fellThisLeg = true;
        }

        // publish run stats
        ControlState.kills = reached;
        // Index of the finish pad.
        ControlState.deaths = platforms.size() - 1;
        ControlState.spawns = (int) legDistance;
        ControlState.jumps = legs;
        ControlState.hits = legs;
        ControlState.misses = winsGoal;
        ControlState.shots = combo;
        ControlState.buildCount = bestCombo;
        // Pace times 10, rounded, keeps one decimal place in an int field; for example, 4.27
        // becomes 43.
        ControlState.fallCount = (int) Math.round(pace * 10.0);
        ControlState.warned = lastPerfect;

        // win the current lap when the final platform is reached
        if (reached >= platforms.size() - 1 && !winPlaying) {
            // winPlaying blocks a second win while reached still points at the finish during the
            // celebration; the scheduled reset below clears it.
            winPlaying = true;
            legs++;
            // The leg's farthest distance is banked so pace keeps counting it after legDistance
            // resets.
            completedDistance += legDistance;
            // A leg with no fall-back teleport is perfect. A perfect leg extends the combo, and
            // any other leg resets it to 0.
            boolean perfect = !fellThisLeg;
            lastPerfect = perfect;
            if (perfect) {
                combo++;
                if (combo > bestCombo) bestCombo = combo;
            } else {
                combo = 0;
            }
            BlockPos fin = platforms.get(platforms.size() - 1);
            // Celebration point over the centre of the finish pad, 2 above its block.
            Vec3 finPos = new Vec3(fin.getX() + 1.0, fin.getY() + 2, fin.getZ() + 1.0);
            EffectUtils.playSoundAt(level, finPos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            EffectUtils.playSoundAt(level, finPos, SoundEvents.PLAYER_LEVELUP, 1f, 1f);
            if (perfect) {
                EffectUtils.playSoundAt(level, finPos, SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.2f);
                EffectUtils.playSoundHolderAt(level, finPos, SoundEvents.NOTE_BLOCK_BELL, 0.9f, 1.5f);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD, finPos, 50, 1.6, 0.25);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.TOTEM_OF_UNDYING, finPos, 30, 1.3, 0.3);
            }
            // sustained celebration showers, then the next lap starts fresh — the endless loop
            long epoch = Scheduler.getTick();
            // Repeats on an interval of 10. Each run fires a burst while the run is active and
            // getTick is within 80 of epoch; otherwise the task cancels itself, including after
            // stopRun.
            Scheduler.scheduleRepeating(0L, 10L, task -> {
                if (active && Scheduler.getTick() - epoch <= 80) {
                    EffectUtils.spawnParticlesAt(level, ParticleTypes.FIREWORK, finPos.add(
                                    (EffectUtils.threadRandom().nextDouble() - 0.5) * 8, 2.0 + EffectUtils.threadRandom().nextDouble() * 5.0,
                                    (EffectUtils.threadRandom().nextDouble() - 0.5) * 8), 40, 1.0, 0.25);
                    EffectUtils.spawnParticlesAt(level, ParticleTypes.TOTEM_OF_UNDYING, finPos, 20, 1.2, 0.3);
                    EffectUtils.playSoundAt(level, finPos, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1f, 0.8f + EffectUtils.threadRandom().nextFloat() * 0.4f);
                    return;
                }
                task.cancel();
            });
            // celebration holds briefly, then reset the same player to the start pad and rebuild the next island
            int gen = runGen;
            Scheduler.schedule(90L, () -> {
                // After stopRun or a restart the reset is skipped, and winPlaying stays set until
                // the next startRun clears it.
                if (!active || gen != runGen) return;
                ServerPlayer p2 = EffectUtils.firstPlayer(level);
                reached = 0;
                legDistance = 0.0;
                fellThisLeg = false; // perfection is per-lap
                // Old posts and finale are removed before the rebuild, because buildFinish only
                // forgets post positions.
                clearFinishPosts();
                // The new course starts in the old finish pad's column, at the fixed courseBase
                // height.
                rebuildCourse(fin); // itself rotates the theme
                BlockPos finalPlatform = platforms.get(0);
                // legStartPos moves to the new first pad so that legDistance measures from there;
                // startPos stays at the run's first spawn.
                legStartPos = new Vec3(finalPlatform.getX() + 0.5, finalPlatform.getY() + 1, finalPlatform.getZ() + 0.5);
                if (p2 != null) { // the player may have left mid-celebration
                    placePlayer(p2, new Vec3(finalPlatform.getX() + 0.5, finalPlatform.getY() + 1, finalPlatform.getZ() + 0.5));
                    p2.setDeltaMovement(Vec3.ZERO);
                    p2.resetFallDistance();
                }
                // Clearing winPlaying last means wins and steering resume only once the new course
                // and spawn are in place.
                winPlaying = false;
            });
            // The win tick skips steering.
            return;
        }

        if (winPlaying) return; // mid-celebration — don't steer

        if (autoBot) steerBot(player);
    }

    // === Scenery: per-tick theme particles and a beat pulse ===
    private static void tickScenery(ServerLevel level, Vec3 pos) {
        long tick = Scheduler.getTick();
        boolean music = tick % BEAT == 0;                                // beat cadence for music/effects

        // Theme particles are centred one block above the player's feet.
        Vec3 runner = pos.add(0, 1.0, 0);
        switch (theme) {
            case SKYLANDS -> {
                if (tick % 4 == 0) EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD, runner, 2, 1.6, 0.01);
            }
            case CLOUDS -> {
                // soft static drifts
                EffectUtils.spawnParticlesAt(level, ParticleTypes.CLOUD, runner, 2, 1.4, 0.01);
                if (tick % 2 == 0) EffectUtils.spawnParticlesAt(level, ParticleTypes.SNOWFLAKE, runner, 2, 1.2, 0.01);
            }
            case GLITCH -> {
                spawnGlitchParticles(level, tick); // rotating particle over the next few pads
            }
            case COSMIC -> {
                // portal and end-rod drifts; the finale animates every other tick
                EffectUtils.spawnParticlesAt(level, ParticleTypes.PORTAL, runner, 3, 1.3, 0.02);
                if (tick % 3 == 0) EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD, runner, 2, 1.1, 0.02);
                // The finale is animated only from here, so it moves only while the theme is
                // COSMIC and a run is ticking.
                if (tick % 2 == 0) tickFinale(level, tick);
            }
        }

        if (music) {
            playThemeEffects(level, pos.add(0, 1.0, 0), tick);
        }
    }

    private static void spawnGlitchParticles(ServerLevel level, long tick) {
        // The particle type rotates through four kinds on successive ticks.
        SimpleParticleType accent = switch ((int) (tick % 4)) {
            case 0 -> ParticleTypes.SCULK_SOUL;
            case 1 -> ParticleTypes.ENCHANT;
            case 2 -> ParticleTypes.PORTAL;
            default -> ParticleTypes.ELECTRIC_SPARK;
        };
        // Covers the current pad and the next four, clipped at the end of the course; for example,
        // reached 98 on a 100-pad course covers pads 98 and 99.
        int min = Math.max(0, reached);
        int active = min + 5;
        int end = Math.min(platforms.size(), active);
        for (int i = min; i < end; i++) {
            BlockPos p = platforms.get(i);
            Vec3 pos = new Vec3(p.getX() + 1.0, p.getY() + 1.1, p.getZ() + 1.0);
            EffectUtils.spawnParticlesAt(level, accent, pos, 1, 0.7, 0.01);
        }
    }

    /** Briefly swaps an upcoming pad to a glitch block, restoring it 4 ticks later. */
    private static void flickerPlatform() {
        if (platforms.isEmpty()) return;
        // The target is 1 to 4 pads ahead of reached, capped at the finish pad.
        int target = Math.min(platforms.size() - 1, reached + 1 + EffectUtils.threadRandom().nextInt(4));
        BlockPos p = platforms.get(target);
        // Only the pad's origin block is swapped, one of its four blocks.
        BlockState current = level.getBlockState(p);
        BlockState corruption = GLITCH_PADS[EffectUtils.threadRandom().nextInt(GLITCH_PADS.length)].defaultBlockState();
        // Skips when the origin block already is the chosen glitch block.
        if (corruption.is(current.getBlock())) return;
        level.setBlockAndUpdate(p, corruption);
        // Restores the saved state only if the glitch block is still there, so a block that
        // changed in the meantime is left alone.
        Scheduler.schedule(4L, () -> {
            if (level.getBlockState(p).is(corruption.getBlock())) {
                level.setBlockAndUpdate(p, current);
            }
        });
    }

    private static void playThemeEffects(ServerLevel level, Vec3 pos, long tick) {
        // Called on every BEAT tick; on GLITCH it also corrupts an upcoming pad.
        switch (theme) {
            case SKYLANDS -> {
                EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD, pos, 8, 1.8, 0.05);
                EffectUtils.playSoundHolderAt(level, pos, SoundEvents.NOTE_BLOCK_PLING, 0.25f, 1.2f);
            }
            case CLOUDS -> {
                EffectUtils.spawnParticlesAt(level, ParticleTypes.CLOUD, pos, 10, 1.8, 0.03);
                EffectUtils.playSoundHolderAt(level, pos, SoundEvents.NOTE_BLOCK_BELL, 0.22f, 1.0f);
            }
            case GLITCH -> {
                EffectUtils.spawnParticlesAt(level, ParticleTypes.ELECTRIC_SPARK, pos, 8, 1.6, 0.06);
                EffectUtils.playSoundHolderAt(level, pos, SoundEvents.NOTE_BLOCK_BASS, 0.30f, 0.7f);
                flickerPlatform();
            }
            case COSMIC -> {
                EffectUtils.spawnParticlesAt(level, ParticleTypes.REVERSE_PORTAL, pos, 10, 1.8, 0.04);
                EffectUtils.playSoundHolderAt(level, pos, SoundEvents.NOTE_BLOCK_BASS, 0.28f, 0.5f);
            }
        }
    }

    /**
     * Horizontal-only steering toward the NEXT platform, blended into existing motion so jumps arc naturally.
     */
    private static void steerBot(ServerPlayer bot) {
        // Targets the pad after reached, or the finish itself once reached is the last index.
        int idx = Math.min(reached + 1, platforms.size() - 1);
        BlockPos p = platforms.get(idx);
        Vec3 tgt = new Vec3(p.getX() + 1.0, p.getY() + 1, p.getZ() + 1.0);
        Vec3 cur = bot.position();
        double dx = tgt.x - cur.x;
        double dz = tgt.z - cur.z;
        double d2 = Math.sqrt(dx * dx + dz * dz);
        // When the bot is directly over the target there is no heading to steer toward, so it
        // returns.
        if (d2 < 0.001) return;

        // Uses the same yaw formula as placePlayer, facing the target.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.setYHeadRot(yaw);

        Vec3 vel = bot.getDeltaMovement();
        double speed = 0.11;
        // Keeps 60% of the horizontal velocity and adds 0.11 toward the target each tick. Ignoring
        // the game's own drag, the speed converges to about 0.275 blocks per tick (0.11 / 0.4).
        // Vertical motion is untouched.
        bot.setDeltaMovement(vel.x * 0.6 + (dx / d2) * speed, vel.y, vel.z * 0.6 + (dz / d2) * speed);

        boolean onGround = bot.onGround();
        // Jumps from the ground when the target is more than 0.2 higher, or when it lies 1.6 to
        // 5.5 away horizontally; closer targets are walked onto.
        if (onGround && (tgt.y > cur.y + 0.2 || (d2 > 1.6 && d2 < 5.5))) {
            bot.jumpFromGround();
        }
    }
}
