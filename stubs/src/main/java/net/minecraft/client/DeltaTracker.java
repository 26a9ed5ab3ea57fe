/* Stand-in for Minecraft's DeltaTracker: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

public interface DeltaTracker {
}
