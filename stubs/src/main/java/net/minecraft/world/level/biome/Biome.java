/* Stand-in for Minecraft's Biome: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.biome;

public class Biome {
}
