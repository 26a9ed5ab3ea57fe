/* Stand-in for Minecraft's WorldData: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** A world's settings, options and dimensions, as chosen when it was made. */
public record WorldData(LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
    public String getLevelName() { return settings.levelName(); }
    public GameType gameType() { return settings.gameType(); }
    public long seed() { return options.seed(); }
}
