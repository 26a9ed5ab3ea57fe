/* Stand-in for Minecraft's InteractionResult: a plain replacement holding only what MineControl calls. */
package net.minecraft.world;

/** The outcome of a use action. */
public interface InteractionResult {
    InteractionResult SUCCESS = new InteractionResult() {};
    InteractionResult PASS = new InteractionResult() {};
    InteractionResult FAIL = new InteractionResult() {};
}
