/* Stand-in for Minecraft's WorldOpenFlows: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelSummary;
import net.minecraft.world.level.storage.WorldData;

/** Creates and opens worlds; each world's server stays in memory for the run, keyed by its folder name. */
public class WorldOpenFlows {
    static final Map<String, IntegratedServer> WORLDS = new HashMap<>();
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The dimensions are built from the registries and kept with the world; its ground stays the flat default. */
    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen returnScreen) {
        String id = name.replaceAll("[^A-Za-z0-9 _-]", "_");
        while (WORLDS.containsKey(id)) id += "-";
        Path dir = minecraft.gameDirectory.toPath().resolve("saves").resolve(id);
        dir.toFile().mkdirs();
        WORLDS.put(id, new IntegratedServer(dir, new WorldData(settings, options, dimensions.apply(new RegistryAccess() {}))));
        minecraft.getLevelSource().add(new LevelSummary(id, name, System.currentTimeMillis()));
        minecraft.joinWorld(WORLDS.get(id), settings.gameType());
    }

    public void openWorld(String levelId, Runnable onCancel) {
        IntegratedServer server = WORLDS.get(levelId);
        Path dir = minecraft.gameDirectory.toPath().resolve("saves").resolve(levelId);
        if (server == null && dir.toFile().isDirectory()) {
            // A world saved by an earlier run: its folder is reopened over fresh flat ground.
            LevelSettings settings = new LevelSettings(levelId, GameType.SURVIVAL, new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false), false, WorldDataConfiguration.DEFAULT);
            WORLDS.put(levelId, server = new IntegratedServer(dir, new WorldData(settings, new WorldOptions(0, false, false), null)));
        }
        if (server == null) {
            onCancel.run();
            return;
        }
        minecraft.joinWorld(server, server.getWorldData().gameType());
    }
}
