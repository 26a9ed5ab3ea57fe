/* Stand-in for Minecraft's InventoryMenu: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The player's own menu with the 2x2 crafting grid. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(inventory, 4);
    }
}
