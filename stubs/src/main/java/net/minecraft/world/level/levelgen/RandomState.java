/* Stand-in for Minecraft's RandomState: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

public class RandomState {
}
