/* Stand-in for Minecraft's EnchantmentHelper: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game, updates always write ENCHANTMENTS, never a book's STORED_ENCHANTMENTS.
 */
public final class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
        return e == null ? 0 : e.getLevel(enchantment);
    }

    public static void updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
        ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(e == null ? ItemEnchantments.EMPTY : e);
        change.accept(m);
        stack.set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }
}
