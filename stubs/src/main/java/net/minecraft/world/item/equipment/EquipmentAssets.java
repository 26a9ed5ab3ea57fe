/* Stand-in for Minecraft's EquipmentAssets: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.equipment;

import net.minecraft.resources.Identifier;

public final class EquipmentAssets {
    public static final Identifier NETHERITE = Identifier.withDefaultNamespace("netherite");
}
