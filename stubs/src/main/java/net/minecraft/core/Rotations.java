/* Stand-in for Minecraft's Rotations: a plain replacement holding only what MineControl calls. */
package net.minecraft.core;

public record Rotations(float x, float y, float z) {
}
