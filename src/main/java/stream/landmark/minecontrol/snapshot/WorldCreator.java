/*
 * Makes and enters new single-player worlds for a game mode, and holds the option enums that menus
 * use to describe them. createWorld picks a name, game type and seed, and records the mode in
 * PendingRequest. It then passes the world to the game's createFreshLevel, with a callback that
 * builds the dimensions from the registries. That callback goes through buildDimensions, layersFor
 * and biomeFor to choose between a preset generator and a flat one. Any failure clears the pending
 * request and goes back to the caller's screen.
 */
package stream.landmark.minecontrol.snapshot;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import stream.landmark.minecontrol.MineControl;

public final class WorldCreator {

    private WorldCreator() {}

    /**
     * Only NORMAL and AMPLIFIED generate structures; VOID and FLAT_THEMED swap in a flat
     * generator.
     */
    public enum WorldType {
        NORMAL,
        AMPLIFIED,
        VOID,
        FLAT_THEMED
    }

    /**
     * The theme only affects FLAT_THEMED worlds, where it picks the layer blocks and the biome.
     */
    public enum WorldTheme {
        CLASSIC("classic", "Classic"),
        MEADOW("meadow", "Meadow"),
        INFERNO("inferno", "Inferno"),
        FROST("frost", "Frost"),
        SANDS("sands", "Sands");

        public final String id;
        public final String label;

        WorldTheme(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * An unknown id, including null, falls back to CLASSIC instead of failing.
         */
        public static WorldTheme fromId(String name) {
            for (WorldTheme theme : values()) {
                if (theme.id.equals(name)) {
                    return theme;
                }
            }

            return CLASSIC;
        }
    }

    // Fill sizes: half is the horizontal radius, depth the number of layers,
    // where -1 means the full 384-block column.
    public enum WorldSize {
        SMALL("small", "Small", 5, 20),
        MEDIUM("medium", "Medium", 5, 45),
        LARGE("large", "Large", 4, 100),
        MAX("max", "Maximum", 4, -1);

        public final String id;
        public final String label;
        public final int half;
        public final int depth;

        WorldSize(String id, String label, int half, int depth) {
            this.id = id;
            this.label = label;
            this.half = half;
            this.depth = depth;
        }

        /**
         * An unknown or null id falls back to SMALL.
         */
        public static WorldSize fromId(String name) {
            for (WorldSize size : values()) {
                if (size.id.equals(name)) {
                    return size;
                }
            }

            return SMALL;
        }

        /**
         * Counts the blocks in a square column of side 2 × half + 1. For example, SMALL is 11 × 11
         * × 20 = 2420, and MAX is 9 × 9 × 384 = 31104.
         */
        public long volume() {
            int block = this.depth == -1 ? 384 : this.depth;
            long width = 2L * this.half + 1;

            return width * width * block;
        }

        /**
         * Rewrites the fillTimeText string, so "~13 min per fill" becomes "About 13 min to fill".
         */
        public String fillEstimate() {
            return "About " + this.fillTimeText().replace("~", "").replace(" per fill", "") + " to fill";
        }

        /**
         * Assumes three blocks per second. SMALL gives 2420 / 3 = 806 s, then round(13.4) = "~13
         * min". MAX gives 10368 s, which rounds to 173 min and shows as "~2.9 h".
         */
        public String fillTimeText() {
            long seconds = this.volume() / 3;

            if (seconds < 90) {
                return "~" + seconds + "s per fill";
            }

            // Rounding happens before the hour check, so 89.6 minutes becomes 90 and is shown in
            // hours.
            long minutes = Math.round(seconds / 60.0);

            if (minutes < 90) {
                return "~" + minutes + " min per fill";
            }

            double hours = minutes / 60.0;

            if (hours < 30) {
                return String.format("~%.1f h per fill", hours);
            }

            return String.format("~%.1f days per fill", hours / 24.0);
        }
    }

    /**
     * A seed of null means a random seed is used.
     */
    public static void createWorld(Minecraft minecraft, String mode, String worldName, WorldType worldType, WorldTheme worldTheme, String requestArg, Screen returnScreen) {
        createWorld(minecraft, mode, worldName, worldType, worldTheme, requestArg, returnScreen, null);
    }

    /**
     * Creates a world of the given generator and enters it.
     * A non-null seed fixes the world seed; otherwise a random one is used.
     */
    public static void createWorld(Minecraft minecraft, String mode, String worldName, WorldType worldType, WorldTheme worldTheme, String requestArg, Screen returnScreen, Long seed) {
        // Everything, including the generator callback setup, is inside the try, so a failure at
        // any step returns the player to returnScreen.
        try {
            // A null or blank name gets a default name from the mode; any other name is trimmed.
            String name = worldName != null && !worldName.isBlank()
                ? worldName.trim()
                : defaultName(mode);

            // Only fill_the_pit worlds are creative; all other modes, including casual, are
            // survival.
            GameType gameType = "fill_the_pit".equals(mode) ? GameType.CREATIVE : GameType.SURVIVAL;
            LevelSettings settings = new LevelSettings(
                name,
                gameType,
                new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false),
                true,
                WorldDataConfiguration.DEFAULT
            );

            // Void and flat worlds get no structures, so nothing generates into the empty or
            // layered terrain.
            boolean generateStructures = worldType == WorldType.NORMAL || worldType == WorldType.AMPLIFIED;
            WorldOptions options = new WorldOptions(seed != null ? seed : new Random().nextLong(), generateStructures, false);

            // The request is recorded before creation so it is already in place when the new world
            // loads; requestArg is attached only when present.
            if (requestArg != null) {
                PendingRequest.setCommandAndArgument(mode, requestArg);
            } else {
                PendingRequest.setCommand(mode);
            }

            // The dimensions lambda runs later, inside createFreshLevel, with the registries of
            // the world being made.
            minecraft.createWorldOpenFlows().createFreshLevel(
                name,
                settings,
                options,
                registryAccess -> buildDimensions(registryAccess, worldType, worldTheme),
                returnScreen
            );
        } catch (Throwable e) {
            // The pending request is cleared so a failed creation does not leave a command for the
            // next world opened.
            MineControl.LOGGER.warn("world create failed: {}", e.toString());
            PendingRequest.clearRequest();
            minecraft.setScreenAndShow(returnScreen);
        }
    }

    // Normal and amplified come from their world presets; void and themed flat
    // worlds replace the overworld generator of the normal dimensions.
    private static WorldDimensions buildDimensions(HolderLookup.Provider registries, WorldType type, WorldTheme theme) {
        // The switch covers every WorldType value, so there is no default branch.
        return switch (type) {
            case AMPLIFIED -> presetDimensions(registries, WorldPresets.AMPLIFIED);
            // With an empty layer list and the void biome, the flat generator places no blocks.
            case VOID -> {
                FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(
                    Optional.empty(),
                    registries.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_VOID),
                    List.of()
                );

                flat.updateLayers();

                yield WorldPresets.createNormalWorldDimensions(registries)
                    .replaceOverworldGenerator(registries, new FlatLevelSource(flat));
            }
            case FLAT_THEMED -> {
                // The plain settings are built first, then withBiomeAndLayers applies the theme's
                // layers and biome.
                FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(
                    Optional.empty(),
                    registries.lookupOrThrow(Registries.BIOME).getOrThrow(biomeFor(theme)),
                    List.of()
                ).withBiomeAndLayers(layersFor(theme), Optional.empty(),
                    registries.lookupOrThrow(Registries.BIOME).getOrThrow(biomeFor(theme)));

                yield WorldPresets.createNormalWorldDimensions(registries)
                    .replaceOverworldGenerator(registries, new FlatLevelSource(flat));
            }
            case NORMAL -> presetDimensions(registries, WorldPresets.NORMAL);
        };
    }

    /**
     * Looks up the preset in the registry and throws if it is missing, which createWorld's catch
     * then handles.
     */
    private static WorldDimensions presetDimensions(HolderLookup.Provider registries, ResourceKey<WorldPreset> preset) {
        return registries.lookupOrThrow(Registries.WORLD_PRESET)
            .getOrThrow(preset)
            .value()
            .createWorldDimensions();
    }

    /**
     * Layers run from the bottom up and are 128 blocks tall in total: 1 bedrock, a 120-block body,
     * 6 blocks under the surface and a 1-block top. FROST and SANDS use the same block for the top
     * seven.
     */
    private static List<FlatLayerInfo> layersFor(WorldTheme theme) {
        return switch (theme) {
            case CLASSIC -> List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(120, Blocks.DEEPSLATE),
                new FlatLayerInfo(6, Blocks.STONE), new FlatLayerInfo(1, Blocks.SMOOTH_STONE)
            );
            case MEADOW -> List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(120, Blocks.STONE),
                new FlatLayerInfo(6, Blocks.DIRT), new FlatLayerInfo(1, Blocks.GRASS_BLOCK)
            );
            case INFERNO -> List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(120, Blocks.NETHERRACK),
                new FlatLayerInfo(6, Blocks.BLACKSTONE), new FlatLayerInfo(1, Blocks.MAGMA_BLOCK)
            );
            case FROST -> List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(120, Blocks.PACKED_ICE),
                new FlatLayerInfo(6, Blocks.SNOW_BLOCK), new FlatLayerInfo(1, Blocks.SNOW_BLOCK)
            );
            case SANDS -> List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(120, Blocks.SANDSTONE),
                new FlatLayerInfo(6, Blocks.SAND), new FlatLayerInfo(1, Blocks.SAND)
            );
        };
    }

    /**
     * CLASSIC and MEADOW share the plains biome and differ only in their layers.
     */
    private static ResourceKey<Biome> biomeFor(WorldTheme theme) {
        return switch (theme) {
            case CLASSIC -> Biomes.PLAINS;
            case MEADOW -> Biomes.PLAINS;
            case INFERNO -> Biomes.NETHER_WASTES;
            case FROST -> Biomes.SNOWY_PLAINS;
            case SANDS -> Biomes.DESERT;
        };
    }

    /**
     * Casual and other unlisted modes get the generic base name.
     */
    private static String defaultName(String mode) {
        String base = switch (mode) {
            case "parkour" -> "Parkour";
            case "fill_the_pit" -> "Fill the Pit";
            case "challenge" -> "BlockBusters";
            default -> "MineControl";
        };

        // The stamp only goes down to the minute, so two worlds of one mode made within the same
        // minute get the same name.
        return base + " " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HHmm"));
    }
}
