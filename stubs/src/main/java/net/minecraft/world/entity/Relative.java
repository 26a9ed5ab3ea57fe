/* Stand-in for Minecraft's Relative: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

/** Which teleport coordinates are relative; MineControl always passes an empty set. */
public enum Relative {
}
