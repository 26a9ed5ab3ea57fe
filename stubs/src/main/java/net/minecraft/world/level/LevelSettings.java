/* Stand-in for Minecraft's LevelSettings: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficulty, boolean allowCommands, WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(net.minecraft.world.Difficulty difficulty, boolean hardcore, boolean locked) {
    }
}
