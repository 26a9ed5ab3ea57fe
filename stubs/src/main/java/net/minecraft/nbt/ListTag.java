/* Stand-in for Minecraft's ListTag: a plain replacement holding only what MineControl calls. */
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public void add(int i, Tag t) { list.add(i, t); }

    @Override
    public Tag set(int i, Tag t) { return list.set(i, t); }

    @Override
    public Tag remove(int i) { return list.remove(i); }

    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
