/* Stand-in for Minecraft's LevelSummary: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

/** A saved world as listed on the world screens. */
public class LevelSummary {
    private final String levelId, levelName;
    private final long lastPlayed;

    public LevelSummary(String levelId, String levelName, long lastPlayed) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
    }

    public String getLevelId() { return levelId; }
    public String getLevelName() { return levelName; }
    public long getLastPlayed() { return lastPlayed; }
    public boolean isDisabled() { return false; }
}
