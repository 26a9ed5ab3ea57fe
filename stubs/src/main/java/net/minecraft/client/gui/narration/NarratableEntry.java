/* Stand-in for Minecraft's NarratableEntry: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
