/* Stand-in for Minecraft's Difficulty: a plain replacement holding only what MineControl calls. */
package net.minecraft.world;

public enum Difficulty {
    NORMAL
}
