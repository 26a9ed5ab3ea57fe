/* Stand-in for Minecraft's AbstractContainerMenu: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

/**
 * An open menu: an id and its slots. Slot 0 is the crafting result, then the crafting grid,
 * then the 27 main and 9 hotbar inventory slots.
 */
public abstract class AbstractContainerMenu {
    private static int nextId;
    public final int containerId = nextId++;
    public final List<Slot> slots = new ArrayList<>();
    private final Inventory inventory;
    private final int gridSize;

    protected AbstractContainerMenu(Inventory inventory, int gridSize) {
        this.inventory = inventory;
        this.gridSize = gridSize;
        for (int i = 0; i <= gridSize; i++) slots.add(new Slot(null, 0));
        for (int i = 9; i < 36; i++) slots.add(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) slots.add(new Slot(inventory, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    /** Nothing to send: client and server share the same objects. */
    public void broadcastChanges() {}

    /**
     * SWAP swaps a slot with hotbar slot `button`. QUICK_MOVE on the result takes the crafted
     * stack into the inventory and uses up one set of grid items; on a grid slot it moves the stack back.
     */
    public void clicked(int index, int button, ContainerInput input) {
        Slot slot = getSlot(index);
        ItemStack stack = slot.getItem();
        if (input == ContainerInput.SWAP) {
            slot.set(inventory.getItem(button));
            inventory.setItem(button, stack);
        } else if (index == 0 && !stack.isEmpty()) {
            inventory.add(stack.copy());
            slot.set(ItemStack.EMPTY);
            for (int i = 1; i <= gridSize; i++) getSlot(i).getItem().shrink(1);
            clearGrid();
        } else if (index <= gridSize && !stack.isEmpty()) {
            inventory.add(stack);
            slot.set(ItemStack.EMPTY);
        }
    }

    /** Moves one set of the recipe's ingredients from the inventory into the grid and shows the result; false if they are not there. */
    public boolean placeRecipe(RecipeDisplayEntry entry) {
        clearGrid();
        List<Ingredient> needs = entry.craftingRequirements().orElse(List.of());
        StackedItemContents contents = new StackedItemContents();
        inventory.fillStackedContents(contents);
        if (needs.size() > gridSize || !entry.canCraft(contents)) return false;
        for (int j = 0; j < needs.size(); j++) {
            for (int i = 0; i < 36; i++) {
                if (needs.get(j).test(inventory.getItem(i))) {
                    getSlot(1 + j).set(inventory.getItem(i).split(1));
                    break;
                }
            }
        }
        getSlot(0).set(entry.result().copy());
        return true;
    }

    /** Returns the grid's items to the inventory and empties the result. */
    public void clearGrid() {
        for (int i = 1; i <= gridSize; i++) {
            ItemStack s = getSlot(i).getItem();
            if (!s.isEmpty()) inventory.add(s);
            getSlot(i).set(ItemStack.EMPTY);
        }
        getSlot(0).set(ItemStack.EMPTY);
    }
}
