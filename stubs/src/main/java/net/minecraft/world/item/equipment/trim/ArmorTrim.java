/* Stand-in for Minecraft's ArmorTrim: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.equipment.trim;

public record ArmorTrim(net.minecraft.core.Holder<TrimMaterial> material, net.minecraft.core.Holder<TrimPattern> pattern) {
}
