/* Stand-in for Minecraft's EquipmentSlotGroup: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    MAINHAND
}
