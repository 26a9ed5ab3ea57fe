/* Stand-in for Minecraft's Ingredient: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The items one recipe slot accepts. */
public final class Ingredient {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient of(Item... items) { return new Ingredient(List.of(items)); }

    public List<Item> items() { return items; }
    public boolean isEmpty() { return items.isEmpty(); }
    public boolean test(ItemStack stack) { return !stack.isEmpty() && items.contains(stack.getItem()); }
    public boolean acceptsItem(Holder<Item> item) { return items.contains(item.value()); }
}
