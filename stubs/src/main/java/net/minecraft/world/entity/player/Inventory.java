/* Stand-in for Minecraft's Inventory: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** 41 slots: 0-8 hotbar, 9-35 main, 36-39 feet/legs/chest/head, 40 offhand; plus the selected hotbar slot. */
public class Inventory {
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory() {
        clearContent();
    }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return items[selected]; }
    public void setSelectedItem(ItemStack stack) { items[selected] = stack; }

    /** The first empty hotbar slot, or the selected one. */
    public int getSuitableHotbarSlot() {
        for (int i = 0; i < 9; i++) if (items[i].isEmpty()) return i;
        return selected;
    }

    /** Merges into matching stacks, then fills empty main slots; the given stack shrinks by what fit. */
    public boolean add(ItemStack stack) {
        int max = stack.isDamageableItem() ? 1 : 64;
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], stack) && items[i].getCount() < max) {
                int move = Math.min(stack.getCount(), max - items[i].getCount());
                items[i].grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : items) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public void fillStackedContents(StackedItemContents contents) {
        for (int i = 0; i < 36; i++) contents.accountStack(items[i]);
    }
}
