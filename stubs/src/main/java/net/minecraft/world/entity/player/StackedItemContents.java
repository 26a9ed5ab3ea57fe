/* Stand-in for Minecraft's StackedItemContents: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** How many of each item an inventory holds. */
public class StackedItemContents {
    private final Map<Item, Integer> counts = new HashMap<>();

    public void accountStack(ItemStack stack) {
        if (!stack.isEmpty()) counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
    }

    public int count(Item item) { return counts.getOrDefault(item, 0); }
}
