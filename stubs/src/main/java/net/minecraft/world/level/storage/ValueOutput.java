/* Stand-in for Minecraft's ValueOutput: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Writes values to be saved into a compound tag. */
public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) { this.tag = tag; }

    public void putString(String key, String value) { tag.putString(key, value); }
    public void putLong(String key, long value) { tag.putLong(key, value); }
}
