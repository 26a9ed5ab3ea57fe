/* Stand-in for Minecraft's LevelSummary: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

/** A saved world as listed on the world screens. */
public class LevelSummary {
    private final String levelId, levelName;
    private final long lastPlayed;
    private final GameType gameType;

    public LevelSummary(String levelId, String levelName, long lastPlayed, GameType gameType) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
        this.gameType = gameType;
    }

    public String getLevelId() { return levelId; }
    public String getLevelName() { return levelName; }
    public long getLastPlayed() { return lastPlayed; }
    public GameType gameType() { return gameType; }
    public boolean isDisabled() { return false; }
}
