/* Stand-in for Minecraft's Slot: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** A menu slot: a view of an inventory index, or its own stack (crafting grid and result). */
public class Slot {
    private final Inventory inventory;
    private final int index;
    private ItemStack own = ItemStack.EMPTY;

    public Slot(Inventory inventory, int index) {
        this.inventory = inventory;
        this.index = index;
    }

    public ItemStack getItem() { return inventory != null ? inventory.getItem(index) : own; }

    public void set(ItemStack stack) {
        if (inventory != null) inventory.setItem(index, stack);
        else own = stack;
    }
}
