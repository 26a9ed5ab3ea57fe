/* Stand-in for Minecraft's LevelHeightAccessor: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();
    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default int getSectionIndex(int y) { return (y >> 4) - (getMinY() >> 4); }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            public int getMinY() { return minY; }
            public int getHeight() { return height; }
        };
    }
}
