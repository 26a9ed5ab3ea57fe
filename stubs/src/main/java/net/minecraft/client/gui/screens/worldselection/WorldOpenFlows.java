/* Stand-in for Minecraft's WorldOpenFlows: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens.worldselection;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;
import net.minecraft.world.level.storage.WorldData;

/** Creates and opens the worlds under saves/; each world's server stays in memory for the run, keyed by its folder name. */
public class WorldOpenFlows {
    static final Map<String, IntegratedServer> WORLDS = new HashMap<>();
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The dimensions are built from the registries and kept with the world; its ground stays the flat default. */
    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen returnScreen) {
        LevelStorageSource source = minecraft.getLevelSource();
        String id = name.replaceAll("[^A-Za-z0-9 _-]", "_");
        while (source.levelExists(id)) id += "-";
        WORLDS.put(id, new IntegratedServer(source.getLevelPath(id), new WorldData(settings, options, dimensions.apply(new RegistryAccess() {}))));
        source.saveLevel(id, WORLDS.get(id).getWorldData());
        openWorld(id, () -> {});
    }

    /** Opening a world marks it played now. */
    public void openWorld(String levelId, Runnable onCancel) {
        LevelStorageSource source = minecraft.getLevelSource();
        if (!source.levelExists(levelId)) {
            onCancel.run();
            return;
        }
        // A world saved by an earlier run is reopened with its saved name and game type, over fresh flat ground.
        IntegratedServer server = WORLDS.computeIfAbsent(levelId, id -> {
            LevelSummary saved = source.summary(id);
            LevelSettings settings = new LevelSettings(saved.getLevelName(), saved.gameType(), new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false), false, WorldDataConfiguration.DEFAULT);
            return new IntegratedServer(source.getLevelPath(id), new WorldData(settings, new WorldOptions(0, false, false), null));
        });
        source.saveLevel(levelId, server.getWorldData());
        minecraft.joinWorld(server, server.getWorldData().gameType());
    }
}
