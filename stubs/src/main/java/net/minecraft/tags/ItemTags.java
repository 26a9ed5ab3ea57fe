/* Stand-in for Minecraft's ItemTags: a plain replacement holding only what MineControl calls. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> NETHERITE_TOOL_MATERIALS = TagKey.of(Registries.ITEM, "netherite_tool_materials");
    public static final TagKey<Item> REPAIRS_NETHERITE_ARMOR = TagKey.of(Registries.ITEM, "repairs_netherite_armor");

    private ItemTags() {}
}
