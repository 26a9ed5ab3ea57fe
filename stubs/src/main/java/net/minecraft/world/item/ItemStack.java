/* Stand-in for Minecraft's ItemStack: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;

/** An item, a count and a component map (starting from the item's defaults). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        components = item == null ? new HashMap<>() : new HashMap<>(item.components);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }

    public ItemStack split(int amount) {
        ItemStack part = copy();
        part.setCount(Math.min(amount, getCount()));
        shrink(part.getCount());
        return part;
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }
    public void remove(DataComponentType<?> type) { components.remove(type); }

    /**
     * Reads the item's durability rather than the stack's components, so an unbreakable component
     * changes nothing here, unlike Minecraft.
     */
    public boolean isDamageableItem() { return !isEmpty() && item.maxDamage > 0; }

    /** The tool's mining speed on any block, or 1 for a non-tool. */
    public float getDestroySpeed(BlockState state) { return isEmpty() || item.tool == null ? 1.0f : item.tool.speed(); }
    /**
     * True for any tool on any block, unlike Minecraft, which checks the block against the tool's
     * rules.
     */
    public boolean isCorrectToolForDrops(BlockState state) { return !isEmpty() && item.tool != null; }

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(components.containsKey(DataComponents.ENCHANTMENTS) ? get(DataComponents.ENCHANTMENTS) : ItemEnchantments.EMPTY);
        m.set(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
