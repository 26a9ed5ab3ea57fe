/* Stand-in for Minecraft's DeltaTracker: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

public interface DeltaTracker {
    /** The stand-in draws once at the end of each tick, so the frame always sits a whole tick on. */
    default float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0f; }
}
