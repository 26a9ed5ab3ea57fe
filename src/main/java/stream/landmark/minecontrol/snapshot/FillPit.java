/*
 * Runs a single "fill the pit" challenge in the server overworld. start() either restores a pit
 * from a saved JSON file or builds a new one: a square open shaft with a bedrock floor and glass
 * walls, plus a themed rim at ground level. It then puts the first player in creative mode with
 * four metal blocks. tick() recounts two layers per call and, every 10 ticks, compares the cached
 * sum with the pit volume; at 98% a win is scored either after a countdown hold or at once. Wins
 * short of the goal clear the shaft and send the player back to the rim, while reaching the goal
 * calls stop(), which saves and returns the player to survival. All state is static, so only one
 * pit exists at a time, and progress, wins and goal are copied into ControlState fields.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import stream.landmark.minecontrol.MineControl;

public final class FillPit {
    private FillPit() {}

    /**
     * Countdown after a full pit (1..60 seconds, stored in ticks) and whether
     * that countdown runs before the next round.
     */
    private static volatile int resetDelay = 10 * 20;
    /**
     * Written by configure() and read by tick(); volatile so a value set from another thread is
     * seen without taking the class lock.
     */
    private static volatile boolean autoReset = true;

    public static void configure(boolean autoReset, int seconds) {
        FillPit.autoReset = autoReset;
        // Clamps to 1..60 seconds before converting at 20 ticks per second, so configure(true, 0)
        // stores 20 ticks and configure(true, 90) stores 1200.
        resetDelay = Math.max(1, Math.min(60, seconds)) * 20;
    }

    // Distance from the pit edge to the inner ring of the rim.
    private static final int ringPadding = 2;

    /**
     * volatile so isActive() can be read without the lock that start, stop and setGoalWins hold.
     */
    private static volatile boolean active = false;


    // Placement-sound style from the mode spec: off | soft | chime | crystal.
    private static String placeSound = "soft";

    private static ServerLevel level;
    /**
     * half is the half-width: the footprint spans cx-half..cx+half, so half 7 gives a 15-wide
     * square. Bedrock sits at floorY-1, the open layers run from floorY up to topY exclusive, and
     * rimGradeY is the ground height where the rim was laid.
     */
    private static int cx, cz, half = 7, floorY, topY, rimGradeY;
    /**
     * Selects the save file; while null, saveState and loadState do nothing.
     */
    private static String pitKey = null;

    private static Palette palette = createPalette(WorldCreator.WorldTheme.CLASSIC);

    record Palette(Block ring1, Block ring2, Block pillar, Block light, WorldCreator.WorldTheme theme) {}
    /**
     * holdTicks above zero means a post-win countdown is running. lastFilled is the previous
     * summed fill, used to detect newly placed blocks.
     */
    private static int wins, goalWins, holdTicks = 0, lastFilled = -1;
    private static int[] layerCounts = new int[0]; // per-layer solid counts, sampled gradually
    private static int sweepIndex = 0;             // next layer (mod height) to sample

    public static boolean isActive() { return active; }

    public static synchronized void start(MinecraftServer server, int winGoal, String spec, String key) {
        ServerLevel lvl = server.overworld();
        ServerPlayer pl = EffectUtils.firstPlayer(lvl);
        if (pl == null) return;
        level = lvl;
        pitKey = key;

        PitState saved = loadState();
        if (saved != null) {
            cx = saved.cx; cz = saved.cz;
            half = saved.half; floorY = saved.floorY; topY = saved.topY;
            rimGradeY = saved.rimGradeY;
            palette = createPalette(WorldCreator.WorldTheme.fromId(saved.theme));
            placeSound = saved.placeSound == null || saved.placeSound.isBlank() ? "soft" : saved.placeSound;
            wins = saved.wins;
            // The goal comes from the caller, not from the saved goalWins.
            goalWins = Math.max(1, winGoal);
            active = true;
            // Counts restart at zero, so progress climbs back as sweeps cover the layers; the max
            // keeps the modulo in sampleLayer from dividing by zero.
            layerCounts = new int[Math.max(1, topY - floorY)];
            sweepIndex = 0; lastFilled = 0; holdTicks = 0;
            ControlState.retries = 0;
            ControlState.attempts = wins;
            ControlState.errors = goalWins;
            // A resumed pit keeps its terrain and does not teleport the player; only the mode and
            // blocks are handed out again.
            pl.setGameMode(GameType.CREATIVE);
            giveBlocks(pl);
            MineControl.LOGGER.info("fill the pit: resumed pit at {},{} (wins {}/{})",
                    cx, cz, wins, goalWins);
            return;
        }

        goalWins = Math.max(1, winGoal);
        wins = 0;
        active = true;

        WorldCreator.WorldSize size = WorldCreator.WorldSize.SMALL;
        WorldCreator.WorldTheme theme = WorldCreator.WorldTheme.CLASSIC;
        placeSound = "soft";
        // The spec is read as size:theme with an optional third sound part. A spec with no colon
        // keeps SMALL, CLASSIC and "soft", and the split limit of 3 keeps any further colons
        // inside the sound part.
        if (spec != null && spec.contains(":")) {
            String[] parts = spec.split(":", 3);
            size = WorldCreator.WorldSize.fromId(parts[0]);
            theme = WorldCreator.WorldTheme.fromId(parts[1]);
            if (parts.length > 2 && !parts[2].isBlank()) placeSound = parts[2];
        }
        half = size.half;
        palette = createPalette(theme);
        ControlState.retries = 0;
        ControlState.attempts = 0;
        ControlState.errors = goalWins;

        pl.setGameMode(GameType.CREATIVE);
        giveBlocks(pl);
        // The pit is centred on the player's current block, so teleportToRim must run after it to
        // use the new cx, cz and rimGradeY.
        buildPit(pl.blockPosition(), size);
        teleportToRim(pl);
    }

    // Stand on the rim, just outside the pit, after a new pit is built and
    // after every win that doesn't reach the goal.
    private static void teleportToRim(ServerPlayer player) {
        // With half 7, x is cx+9.5, the middle of the inner ring block, and y stands on the ring
        // slab. The empty flag set makes the coordinates absolute, yaw 90 faces negative X toward
        // the centre, and the positive pitch tilts the view down into the shaft.
        player.teleportTo(level, cx + half + ringPadding + 0.5, rimGradeY + 1, cz + 0.5,
                Set.of(), 90.0f, 28.0f, true);
        // Clears velocity so any fall or motion from before the teleport is not carried over.
        player.setDeltaMovement(Vec3.ZERO);
    }

    // A new win goal arriving mid-game is adopted live; if the wins already
    // meet it, the game ends right away.
    public static synchronized void setGoalWins(MinecraftServer server, int newGoal) {
        int g = Math.max(1, newGoal);
        // An unchanged goal returns before saving, so the file is not rewritten needlessly.
        if (!active || level == null || g == goalWins) return;
        goalWins = g;
        saveState();
        ControlState.errors = goalWins;
        if (wins < goalWins) return;

        // Goal already met under the new target: congratulate and settle
        // like a natural goal completion.
        holdTicks = 0;
        ControlState.attempts = wins;
        ControlState.retries = 100;
        ServerPlayer pl = EffectUtils.firstPlayer(level);
        if (pl != null) {
            EffectUtils.playSoundAt(level, pl.position(), SoundEvents.VILLAGER_YES, 1.0f, 1.2f);
            EffectUtils.spawnParticlesAt(level, ParticleTypes.TOTEM_OF_UNDYING,
                    pl.position().add(0, 1.0, 0), 40, 1.0, 0.2);
        }
        stop(server);
    }

    public static synchronized void stop(MinecraftServer server) {
        // saveState runs before active is cleared; level is kept, so the inactive checks elsewhere
        // rely on active alone.
        if (!active) return;
        // Persist the pit so the same challenge can be resumed later;
        // start() builds a new one only when none is saved.
        saveState();
        active = false;
        if (server != null) {
            ServerPlayer pl = EffectUtils.firstPlayer(server.overworld());
            if (pl != null) pl.setGameMode(GameType.SURVIVAL);
        }
    }

    private static void giveBlocks(ServerPlayer player) {
        // Uses the unweathered copper block, so the four items stay distinct from aged copper.
        Item copper = Items.COPPER_BLOCK.weathering().pick(WeatheringCopper.WeatherState.UNAFFECTED);
        Item[] blocks = {Items.IRON_BLOCK, copper, Items.GOLD_BLOCK, Items.NETHERITE_BLOCK};
        for (Item block : blocks) {
            // Each block is added only when the inventory lacks it, so repeated starts do not
            // stack duplicates.
            if (!player.getInventory().contains(new ItemStack(block))) {
                player.getInventory().add(new ItemStack(block));
            }
        }
    }

    private static SoundEvent pickPlaceSound() {
        // Any value other than the three named ones falls to the soft sound; the null for "off"
        // makes tick skip playing anything.
        return switch (placeSound) {
            case "off" -> null;
            case "chime" -> SoundEvents.NOTE_BLOCK_CHIME.value();
            case "crystal" -> SoundEvents.AMETHYST_BLOCK_CHIME;
            default -> SoundEvents.SNOW_PLACE; // "soft"
        };
    }

    // Per-theme rim materials: two checkerboard ring blocks, the corner
    // pillar and the light on top of it.
    private static Palette createPalette(WorldCreator.WorldTheme theme) {
        // The switch covers every theme; FROST reuses packed ice for both the second ring block
        // and the pillar.
        return switch (theme) {
            case MEADOW -> new Palette(
                    Blocks.MOSS_BLOCK, Blocks.STONE_BRICKS,
                    Blocks.OAK_LOG, Blocks.LANTERN, theme);
            case INFERNO -> new Palette(
                    Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.CHISELED_POLISHED_BLACKSTONE,
                    Blocks.POLISHED_BASALT, Blocks.SHROOMLIGHT, theme);
            case FROST -> new Palette(
                    Blocks.BLUE_ICE, Blocks.PACKED_ICE,
                    Blocks.PACKED_ICE, Blocks.SEA_LANTERN, theme);
            case SANDS -> new Palette(
                    Blocks.CUT_SANDSTONE, Blocks.CHISELED_SANDSTONE,
                    Blocks.SMOOTH_SANDSTONE, Blocks.GLOWSTONE, theme);
            case CLASSIC -> new Palette(
                    Blocks.SMOOTH_STONE, Blocks.POLISHED_ANDESITE,
                    Blocks.STONE_BRICKS, Blocks.GLOWSTONE, theme);
        };
    }

    private static void buildPit(BlockPos center, WorldCreator.WorldSize size) {
        cx = center.getX(); cz = center.getZ();
        // MOTION_BLOCKING gives the first free height above the top blocking block at the centre
        // column, and that becomes the rim level.
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz);
        rimGradeY = groundY;
        // A depth of -1 spans the whole world height. Otherwise, with ground 64 and depth 10,
        // floorY is 54, topY is 64, bedrock goes at 53 and there are 10 counted layers; the clamp
        // keeps the bedrock row inside the world.
        if (size.depth == -1) {
            floorY = level.getMinY() + 1;
            topY = level.getMaxY() - 1;
        } else {
            floorY = Math.max(level.getMinY() + 1, groundY - size.depth);
            topY = groundY;
        }
        layerCounts = new int[Math.max(1, topY - floorY)];
        sweepIndex = 0; lastFilled = 0; holdTicks = 0;

        // One past half includes the glass border ring around the footprint.
        int outer = half + 1;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                buildColumn(dx, dz);
            }
        }
        buildRim(groundY);
        saveState();
    }

    // Column layout for one (dx,dz): the 1-block glass border strip around
    // the pit (from floorY-1 up), and the pit footprint itself — bedrock
    // floor, open air above until the rim. Shared by buildPit and the reset
    // after a win.
    private static void buildColumn(int dx, int dz) {
        // A column is border when either offset exceeds half, which is the ring at distance
        // half+1. The loop stops below topY, so the rim row at ground level is left for buildRim.
        boolean border = Math.abs(dx) > half || Math.abs(dz) > half;
        // The bedrock row is also glass on the border, so the walls close the floor's edges.
        for (int y = floorY - 1; y < topY; y++) {
            BlockPos pos = new BlockPos(cx + dx, y, cz + dz);
            if (border) {
                level.setBlockAndUpdate(pos, Blocks.GLASS.defaultBlockState());
            } else if (y == floorY - 1) {
                level.setBlockAndUpdate(pos, Blocks.BEDROCK.defaultBlockState());
            } else {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }

    // Whether pos lies on the pit's bedrock floor layer.
    public static boolean isInPit(BlockPos pos) {
        if (!active || level == null) return false;
        // Only the bedrock row counts; blocks placed inside the shaft are rejected here.
        if (pos.getY() != floorY - 1) return false; // bedrock floor only
        return Math.abs(pos.getX() - cx) <= half && Math.abs(pos.getZ() - cz) <= half;
    }

    // Pit footprint {cx, cz, half, floorY, topY}, or null when inactive.
    public static synchronized int[] getBounds() {
        if (!active || level == null) return null;
        // A fresh array on each call, in the order cx, cz, half, floorY, topY.
        return new int[]{cx, cz, half, floorY, topY};
    }

    // Pit persistence: everything needed to rebuild the same pit is saved to
    // config/minecontrol-pit-<key>.json, so a challenge can be resumed later
    // without rebuilding terrain.
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Plain package-private fields so Gson can fill them by reflection through the implicit
     * no-argument constructor.
     */
    static final class PitState {
        int cx, cz, half, floorY, topY, rimGradeY, wins, goalWins;
        String theme, placeSound;

    }

    private static String sanitize(String raw) {
        // Lower-cases the key, turns characters outside the class (spaces, dots, slashes,
        // punctuation) into underscores, and caps it at 64 characters; "My Pit!" becomes
        // "my_pit_".
        String s = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-_]", "_");
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    private static Path statePath() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("minecontrol-pit-" + sanitize(pitKey) + ".json");
    }

    /**
     * Failures are logged and swallowed so a write error never interrupts the game; each call
     * overwrites the whole file.
     */
    private static void saveState() {
        if (pitKey == null || level == null) return;
        try {
            PitState st = new PitState();
            st.cx = cx; st.cz = cz; st.half = half;
            st.floorY = floorY; st.topY = topY; st.rimGradeY = rimGradeY;
            st.wins = wins; st.goalWins = goalWins;
            st.theme = palette.theme().id;
            st.placeSound = placeSound;

            Files.writeString(statePath(), gson.toJson(st));
        } catch (Exception e) {
            MineControl.LOGGER.warn("fill the pit: state save failed: {}", e.toString());
        }
    }

    private static PitState loadState() {
        if (pitKey == null) return null;
        try {
            Path path = statePath();
            if (!Files.exists(path)) return null;
            PitState st = gson.fromJson(Files.readString(path), PitState.class);
            // Rejects a zero half-width, an empty height range or a missing theme; returning null
            // makes start build a fresh pit instead.
            if (st == null || st.half <= 0 || st.topY <= st.floorY || st.theme == null) return null;
            return st;
        } catch (Exception e) {
            MineControl.LOGGER.warn("fill the pit: state load failed: {}", e.toString());
            return null;
        }
    }

    private static void buildRim(int groundY) {
        // Checkerboard ring slab around the pit.
        for (int i = half + ringPadding; i <= half + ringPadding + 1; i++) {
            for (int dx = -i; dx <= i; dx++) {
                for (int dz = -i; dz <= i; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != i) continue;
                    // Parity of dx+dz picks the material, and & 1 also works for negatives: dx -9,
                    // dz 0 gives 1, so ring2.
                    Block b = ((dx + dz) & 1) == 0 ? palette.ring1() : palette.ring2();
                    level.setBlockAndUpdate(new BlockPos(cx + dx, groundY, cz + dz), b.defaultBlockState());
                }
            }
        }

        // Pillars at each corner.
        int px = half + ringPadding + 1;
        // The four sign combinations put a five-block column on each outer-ring corner, topped by
        // the palette's light.
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                BlockPos base = new BlockPos(cx + dx * px, groundY + 1, cz + dz * px);
                for (int y = 0; y < 5; y++) {
                    Block b = (y == 4) ? palette.light() : palette.pillar();
                    level.setBlockAndUpdate(base.above(y), b.defaultBlockState());
                }
            }
        }

        // Scattered decorations outside the ring, themed per palette. Only
        // placed on air, so they never overwrite the ring/pit.
        ThreadLocalRandom random = EffectUtils.threadRandom();
        // Each offset has a magnitude from half+5 to half+14 (12..21 for half 7), always beyond
        // the outer ring at half+3. Of the 28 tries, those landing on non-air are skipped, so
        // fewer may appear.
        int minR = half + 5;             // outside the ring slab
        int maxR = half + ringPadding + 12;
        for (int i = 0; i < 28; i++) {
            int x = (random.nextBoolean() ? 1 : -1) * (minR + random.nextInt(maxR - minR + 1));
            int z = (random.nextBoolean() ? 1 : -1) * (minR + random.nextInt(maxR - minR + 1));
            decorateBlock(new BlockPos(cx + x, groundY + 1, cz + z), random);
        }
    }

    // One scattered element at pos, only if pos is air. Per-theme look.
    private static void decorateBlock(BlockPos pos, Random random) {
        // The air check covers only pos; pieces stacked above it, such as lanterns, fire and
        // pillars, are set without a check.
        if (!level.getBlockState(pos).isAir()) return;
        switch (palette.theme()) {
            case MEADOW -> {
                // Pick 0 is leaves with a one-in-three lantern, picks 1–3 are flowers and pick 4
                // is short grass.
                int pick = random.nextInt(5);
                switch (pick) {
                    case 0 -> {
                        level.setBlockAndUpdate(pos, Blocks.OAK_LEAVES.defaultBlockState());
                        if (random.nextInt(3) == 0) {
                            level.setBlockAndUpdate(pos.above(), Blocks.LANTERN.defaultBlockState());
                        }
                    }
                    default -> {
                        Block flower = switch (pick) {
                            case 1 -> Blocks.DANDELION;
                            case 2 -> Blocks.POPPY;
                            case 3 -> Blocks.OXEYE_DAISY;
                            default -> Blocks.SHORT_GRASS;
                        };
                        level.setBlockAndUpdate(pos, flower.defaultBlockState());
                    }
                }
            }
            case INFERNO -> {
                // A quarter netherrack with fire on top, a quarter magma, and half a basalt column
                // 1–3 high.
                switch (random.nextInt(4)) {
                    case 0 -> {
                        level.setBlockAndUpdate(pos, Blocks.NETHERRACK.defaultBlockState());
                        level.setBlockAndUpdate(pos.above(), Blocks.FIRE.defaultBlockState());
                    }
                    case 1 -> level.setBlockAndUpdate(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
                    default -> { // short basalt column
                        int h = 1 + random.nextInt(3);
                        for (int y = 0; y < h; y++) {
                            level.setBlockAndUpdate(pos.above(y), Blocks.BASALT.defaultBlockState());
                        }
                    }
                }
            }
            case FROST -> {
                // One in three is a packed-ice pillar 2–4 high capped with ice; the rest are snow.
                if (random.nextInt(3) == 0) { // ice pillar
                    int h = 2 + random.nextInt(3);
                    for (int y = 0; y < h; y++) {
                        Block ice = (y == h - 1) ? Blocks.ICE : Blocks.PACKED_ICE;
                        level.setBlockAndUpdate(pos.above(y), ice.defaultBlockState());
                    }
                } else {
                    level.setBlockAndUpdate(pos, Blocks.SNOW.defaultBlockState());
                }
            }
            case SANDS -> {
                switch (random.nextInt(4)) {
                    case 0 -> { // small cactus
                        // Cactus survives only with air on all four sides, so the column is
                        // skipped otherwise.
                        if (level.getBlockState(pos.north()).isAir() && level.getBlockState(pos.south()).isAir()
                                && level.getBlockState(pos.east()).isAir() && level.getBlockState(pos.west()).isAir()) {
                            int h = 1 + random.nextInt(3);
                            for (int y = 0; y < h; y++) {
                                level.setBlockAndUpdate(pos.above(y), Blocks.CACTUS.defaultBlockState());
                            }
                        }
                    }
                    case 1 -> level.setBlockAndUpdate(pos, Blocks.DEAD_BUSH.defaultBlockState());
                    default -> level.setBlockAndUpdate(pos, Blocks.CUT_SANDSTONE.defaultBlockState());
                }
            }
            case CLASSIC -> {
                // One in three is a two-high wall with a lantern on top; the rest are polished
                // andesite.
                if (random.nextInt(3) == 0) { // small wall + lantern
                    level.setBlockAndUpdate(pos, Blocks.STONE_BRICK_WALL.defaultBlockState());
                    level.setBlockAndUpdate(pos.above(), Blocks.STONE_BRICK_WALL.defaultBlockState());
                    level.setBlockAndUpdate(pos.above(2), Blocks.LANTERN.defaultBlockState());
                } else {
                    level.setBlockAndUpdate(pos, Blocks.POLISHED_ANDESITE.defaultBlockState());
                }
            }
        }
    }

    // The pit's fillable volume, compared against the sum of the cached
    // per-layer counts (refreshed gradually by sampleLayer).
    private static long pitVolume() {
        // Half 7 with 10 layers gives 15*15*10 = 2250. It is a long so full-height pits cannot
        // overflow.
        long side = 2L * half + 1L;
        return side * side * Math.max(1, topY - floorY);
    }

    // Recount two layers per tick in round-robin (bounded work no matter how
    // large the pit is); other layers keep their last count. Each sampled
    // layer also gets its glass border restored.
    private static void sampleLayer() {
        // Two layers per call, so a 10-layer pit is fully recounted every 5 ticks; with one layer,
        // both passes hit layer 0.
        int layers = layerCounts.length;
        for (int sampled = 0; sampled < 2; sampled++) {
            int layer = sweepIndex;
            sweepIndex = (sweepIndex + 1) % layers;
            int worldY = floorY + layer;
            for (int dx = -half - 1; dx <= half + 1; dx++) {
                for (int dz = -half - 1; dz <= half + 1; dz++) {
                    boolean border = Math.abs(dx) > half || Math.abs(dz) > half;
                    if (!border) continue;
                    BlockPos pos = new BlockPos(cx + dx, worldY, cz + dz);
                    // Replaces any missing or changed border block, so breaking the walls does not
                    // last.
                    if (!level.getBlockState(pos).is(Blocks.GLASS)) {
                        level.setBlockAndUpdate(pos, Blocks.GLASS.defaultBlockState());
                    }
                }
            }
            int count = 0;
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    BlockState state = level.getBlockState(new BlockPos(cx + dx, worldY, cz + dz));
                    // Glass is excluded, so glass placed inside the footprint never counts toward
                    // the fill.
                    if (!state.isAir() && !state.is(Blocks.GLASS)) {
                        count++;
                    }
                }
            }
            layerCounts[layer] = count;
        }
    }

    private static long sumLayers() {
        long sum = 0;
        for (int c : layerCounts) sum += c;
        return sum;
    }

    public static void tick(MinecraftServer server) {
        if (!active || level == null) return;
        ServerPlayer pl = EffectUtils.firstPlayer(level);
        if (pl == null) return;

        // Congratulation hold.
        if (holdTicks > 0) {
            // While holding, sampling and the win check pause. From 200, titles show at 180
            // ("10"), 160 ("9") and so on down to 0 ("1"), and onWin runs on that same tick.
            holdTicks--;
            if (holdTicks % 20 == 0) {
                int sec = (holdTicks / 20) + 1;
                EffectUtils.showTitle(sec + "", "", ChatFormatting.GREEN);
                EffectUtils.playSoundHolderAt(level, pl.position(), SoundEvents.NOTE_BLOCK_CHIME, 1.0f, 1.2f);
            }
            if (holdTicks == 0) onWin(server, pl);
            return;
        }

        // Refresh two layer counts and their glass border.
        sampleLayer();

        // Progress, sounds and the win check run every 10 ticks.
        if (Scheduler.getTick() % 10 != 0) return;

        long currentFill = sumLayers();
        long volume = pitVolume();
        // Truncating percent: 2205 of 2250 is exactly 98 and wins, while 2204 gives 97.
        int progress = (int) (100.0 * currentFill / volume);

        // A sound and particles play only when the cached sum rises; removals just lower
        // lastFilled silently.
        if (currentFill > lastFilled) {
            SoundEvent place = pickPlaceSound();
            if (place != null) {
                EffectUtils.playSoundAt(level, new Vec3(cx + 0.5, floorY + 2, cz + 0.5),
                        place, 0.7f, 1.0f + EffectUtils.threadRandom().nextFloat() * 0.3f);
            }
            // The particle height scales the fill fraction by the shaft height, so half of a
            // 10-layer pit puffs at floorY+5.
            EffectUtils.spawnParticlesAt(level, ParticleTypes.POOF,
                    new Vec3(cx + 0.5, floorY + (double) currentFill / volume * (topY - floorY), cz + 0.5), 4, half * 0.5, 0.01);
        }
        // Clamped because lastFilled is an int while the sum is a long.
        lastFilled = (int) Math.min(Integer.MAX_VALUE, currentFill);

        ControlState.retries = progress;
        ControlState.attempts = wins;
        ControlState.errors = goalWins;

        if (progress >= 98) {
            if (holdTicks == 0) {
                EffectUtils.playSoundAt(level, pl.position(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                // Without auto-reset the win is scored on this same tick, with no countdown.
                if (autoReset) {
                    holdTicks = resetDelay;
                } else {
                    onWin(server, pl);
                }
            }
        }
    }

    private static void onWin(MinecraftServer server, ServerPlayer pl) {
        wins++;
        // Saved right after the increment so a resume keeps the new win count.
        saveState();
        ControlState.attempts = wins;
        // 100 marks the goal as reached; otherwise progress restarts at 0 for the next round.
        ControlState.retries = wins >= goalWins ? 100 : 0;
        EffectUtils.playSoundAt(level, pl.position(), SoundEvents.VILLAGER_YES, 1.0f, 1.2f);
        EffectUtils.spawnParticlesAt(level, ParticleTypes.TOTEM_OF_UNDYING, pl.position().add(0, 1.0, 0), 40, 1.0, 0.2);

        if (wins >= goalWins) {
            stop(server);
            return;
        }

        // Next round: clear the counts and rebuild every pit column.
        Arrays.fill(layerCounts, 0);
        sweepIndex = 0; lastFilled = 0; holdTicks = 0;

        int outer = half + 1;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                buildColumn(dx, dz);
            }
        }
        teleportToRim(pl);
    }

    // Drops a primed TNT at a random spot over the pit footprint, three
    // blocks above the rim.
    public static void spawnTnt(MinecraftServer server, String pitKey) {
        if (!active || level == null) return;
        // Offsets fall in [-half, half), so with half 7 the TNT lands anywhere over the footprint.
        double offX = (EffectUtils.threadRandom().nextDouble() - 0.5) * (2 * half);
        double offZ = (EffectUtils.threadRandom().nextDouble() - 0.5) * (2 * half);
        // For fixed-depth pits topY equals the rim level; for full-height pits it is near the
        // world top.
        PrimedTnt tnt = new PrimedTnt(level, cx + offX, topY + 3, cz + offZ, null);
        level.addFreshEntity(tnt);
        EffectUtils.playSoundHolderAt(level, new Vec3(cx + offX, topY, cz + offZ), SoundEvents.NOTE_BLOCK_FLUTE, 1.0f, 0.6f);
    }

}
