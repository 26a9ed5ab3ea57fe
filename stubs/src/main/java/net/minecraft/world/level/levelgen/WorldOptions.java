/* Stand-in for Minecraft's WorldOptions: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
