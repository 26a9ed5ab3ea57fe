/* Stand-in for Minecraft's NoiseSettings: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heights) {
        int min = Math.max(minY, heights.getMinY());
        return new NoiseSettings(min, Math.min(minY + height, heights.getMinY() + heights.getHeight()) - min);
    }
}
