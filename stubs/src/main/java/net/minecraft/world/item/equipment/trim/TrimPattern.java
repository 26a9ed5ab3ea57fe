/* Stand-in for Minecraft's TrimPattern: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.equipment.trim;

public class TrimPattern {
}
