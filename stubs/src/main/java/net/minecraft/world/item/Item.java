/* Stand-in for Minecraft's Item: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

/** An item kind: its default components, durability and tool material. */
public class Item {
    final Map<DataComponentType<?>, Object> components;
    final int maxDamage;
    final ToolMaterial tool;

    public Item(Properties properties) {
        components = properties.components;
        maxDamage = properties.maxDamage;
        tool = properties.tool;
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(this)).orElseThrow();
    }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        int maxDamage;
        ToolMaterial tool;
        boolean fireResistant;
        ResourceKey<Item> id;

        /**
         * The id is only stored; Minecraft's Item constructor throws when it is unset.
         */
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties food(FoodProperties food) { components.put(DataComponents.FOOD, food); return this; }

        /**
         * Only the slot and the base durability are set, while Minecraft scales durability by
         * armor type and adds armor attributes.
         */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            components.put(DataComponents.EQUIPPABLE, new Equippable(type.getSlot()));
            maxDamage = material.durability();
            return this;
        }

        private Properties tool(ToolMaterial material) {
            tool = material;
            maxDamage = material.durability();
            return this;
        }
        /**
         * Attack damage and speed are ignored here, while Minecraft turns them into attribute
         * modifiers.
         */
        public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) { return tool(material); }
        public Properties shovel(ToolMaterial material, float attackDamage, float attackSpeed) { return tool(material); }
        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) { return tool(material); }
        public Properties hoe(ToolMaterial material, float attackDamage, float attackSpeed) { return tool(material); }
    }
}
