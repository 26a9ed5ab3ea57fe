/* Stand-in for Minecraft's Equippable: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.equipment;

public record Equippable(net.minecraft.world.entity.EquipmentSlot slot) {
}
