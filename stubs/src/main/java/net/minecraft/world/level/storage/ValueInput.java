/* Stand-in for Minecraft's ValueInput: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Reads saved values from a compound tag. */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) { this.tag = tag; }

    public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
}
