/* Stand-in for Minecraft's DyeColor: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item;

public enum DyeColor {
}
