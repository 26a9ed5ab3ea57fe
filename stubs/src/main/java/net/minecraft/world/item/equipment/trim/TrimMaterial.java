/* Stand-in for Minecraft's TrimMaterial: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.equipment.trim;

public class TrimMaterial {
}
