/* Stand-in for Minecraft's InteractionHand: a plain replacement holding only what MineControl calls. */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
