/* Stand-in for Minecraft's BlockBehaviour: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** What a block is made of: hardness, blast resistance, collision, tool need, map colour, sound, id. */
    public static class Properties {
        /**
         * These start at 1.5 and 6, unlike Minecraft's Properties, where both start at 0 until
         * strength is set.
         */
        public float destroyTime = 1.5f, explosionResistance = 6f;
        public boolean hasCollision = true, isAir, liquid, replaceable, requiresTool, noOcclusion;
        /**
         * This starts as STONE here; Minecraft's default map colour is NONE.
         */
        public MapColor mapColor = MapColor.STONE;
        public SoundType sound;
        public ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties sound(SoundType sound) { this.sound = sound; return this; }
        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties noCollision() { hasCollision = false; return this; }
        public Properties noOcclusion() { noOcclusion = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresTool = true; return this; }
        public Properties mapColor(MapColor color) { mapColor = color; return this; }
    }
}
