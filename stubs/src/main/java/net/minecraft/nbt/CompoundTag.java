/* Stand-in for Minecraft's CompoundTag: a plain replacement holding only what MineControl calls. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Named values in a map; numbers, strings, booleans and arrays are kept as plain Java values. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Tag tag) { values.put(key, tag); }
    public void putString(String key, String v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { values.put(key, v); }

    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    public Tag get(String key) { return values.get(key) instanceof Tag t ? t : null; }

    private <T> Optional<T> read(String key, Class<T> type) {
        Object v = values.get(key);
        return type.isInstance(v) ? Optional.of(type.cast(v)) : Optional.empty();
    }

    private Optional<Number> number(String key) { return read(key, Number.class); }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Boolean> getBoolean(String key) { return read(key, Boolean.class); }
    public Optional<long[]> getLongArray(String key) { return read(key, long[].class); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public long getLongOr(String key, long def) { return number(key).map(Number::longValue).orElse(def); }
    public byte getByteOr(String key, byte def) { return number(key).map(Number::byteValue).orElse(def); }
    public String getStringOr(String key, String def) { return read(key, String.class).orElse(def); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public CompoundTag getCompoundOrEmpty(String key) { return read(key, CompoundTag.class).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return read(key, ListTag.class).orElseGet(ListTag::new); }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        // Only nested CompoundTags are copied; ListTags and long arrays stay shared with this tag,
        // unlike Minecraft, whose copy() copies every nested tag.
        values.forEach((k, v) -> c.values.put(k, v instanceof CompoundTag t ? t.copy() : v));
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
