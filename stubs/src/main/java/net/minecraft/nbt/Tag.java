/* Stand-in for Minecraft's Tag: a plain replacement holding only what MineControl calls. */
package net.minecraft.nbt;

public interface Tag {
}
