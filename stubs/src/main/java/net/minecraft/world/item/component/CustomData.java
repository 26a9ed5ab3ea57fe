/* Stand-in for Minecraft's CustomData: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** A free-form tag kept on a stack; read and written as copies. */
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
    public CompoundTag copyTag() { return tag.copy(); }
    public boolean isEmpty() { return tag.isEmpty(); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        CustomData old = stack.get(type);
        CompoundTag tag = old == null ? new CompoundTag() : old.copyTag();
        change.accept(tag);
        stack.set(type, new CustomData(tag));
    }
}
