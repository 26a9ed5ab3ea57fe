/* Stand-in for Minecraft's BuiltInRegistries: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = MappedRegistry.of(Registries.BLOCK);
    public static final Registry<Item> ITEM = MappedRegistry.of(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = MappedRegistry.of(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = MappedRegistry.of(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<Fluid> FLUID = MappedRegistry.of(Registries.FLUID);
    public static final Registry<MobEffect> MOB_EFFECT = MappedRegistry.of(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = MappedRegistry.of(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = MappedRegistry.of(Registries.PARTICLE_TYPE);

    private BuiltInRegistries() {}

    private static boolean loaded;

    /** Loads every constant class once (each registers its constants), so lookups by id see them all. */
    public static synchronized void bootstrap() {
        // Only forces the constant classes to load and leaves every registry open, unlike
        // Minecraft, whose bootstrap freezes the built-in registries so later registrations throw.
        if (loaded) return;
        loaded = true;
        for (String c : new String[]{"world.level.block.Blocks", "world.item.Items", "world.entity.EntityTypes",
                "world.level.material.Fluids", "world.effect.MobEffects", "sounds.SoundEvents", "core.particles.ParticleTypes",
                "world.item.enchantment.Enchantments", "world.item.equipment.trim.TrimMaterials",
                "world.item.equipment.trim.TrimPatterns", "world.level.biome.Biomes", "world.level.levelgen.presets.WorldPresets"}) {
            try {
                Class.forName("net.minecraft." + c);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
