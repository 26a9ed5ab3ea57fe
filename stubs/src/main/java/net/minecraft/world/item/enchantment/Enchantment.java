/* Stand-in for Minecraft's Enchantment: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final int maxLevel;

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() { return maxLevel; }

    /** Any item with durability takes enchantments here. */
    public boolean canEnchant(ItemStack stack) { return stack.isDamageableItem(); }
}
