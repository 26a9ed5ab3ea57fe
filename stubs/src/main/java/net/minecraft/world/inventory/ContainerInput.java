/* Stand-in for Minecraft's ContainerInput: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.inventory;

public enum ContainerInput {
    QUICK_MOVE, SWAP
}
