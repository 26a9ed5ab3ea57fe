/* Stand-in for Minecraft's Enchantments: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Enchantment keys; loading this class adds the enchantments to the enchantment registry. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);
    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);

    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        return MappedRegistry.<Enchantment>of(Registries.ENCHANTMENT).add(Identifier.withDefaultNamespace(name), new Enchantment(maxLevel)).key();
    }
}
