/* Stand-in for Minecraft's CraftingMenu: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** A crafting table's menu with the 3x3 grid. */
public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(Inventory inventory) {
        super(inventory, 9);
    }
}
