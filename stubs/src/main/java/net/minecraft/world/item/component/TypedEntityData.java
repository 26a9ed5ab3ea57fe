/* Stand-in for Minecraft's TypedEntityData: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** Saved data for a block entity or entity of the given type. */
public record TypedEntityData<T>(T type, CompoundTag tag) {
    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) {
        return new TypedEntityData<>(type, tag.copy());
    }
}
