/* Stand-in for Minecraft's RecipeDisplayEntry: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting.display;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** One craftable recipe: its layout, the ingredients (one item each) and the result. */
public record RecipeDisplayEntry(RecipeDisplayId id, RecipeDisplay display, Optional<List<Ingredient>> craftingRequirements, ItemStack result) {
    public List<ItemStack> resultItems(ContextMap context) { return List.of(result.copy()); }

    /** True when the counted items cover every ingredient, one item per ingredient. */
    public boolean canCraft(StackedItemContents contents) {
        Map<Item, Integer> used = new HashMap<>();
        for (Ingredient ingredient : craftingRequirements.orElse(List.of())) {
            Item found = null;
            for (Item item : ingredient.items()) {
                if (contents.count(item) > used.getOrDefault(item, 0)) {
                    found = item;
                    break;
                }
            }
            if (found == null) return false;
            used.merge(found, 1, Integer::sum);
        }
        return true;
    }
}
