/* Stand-in for Minecraft's BlockTags: a plain replacement holding only what MineControl calls. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/**
 * Each key comes from the stub's TagKey.of, which builds a plain record on every call, whereas
 * Minecraft's TagKey.create interns keys so equal ones are the same object.
 */
public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_OVERWORLD = TagKey.of(Registries.BLOCK, "base_stone_overworld");
    public static final TagKey<Block> BEDS = TagKey.of(Registries.BLOCK, "beds");
    public static final TagKey<Block> CONCRETE = TagKey.of(Registries.BLOCK, "concrete");
    public static final TagKey<Block> DIRT = TagKey.of(Registries.BLOCK, "dirt");
    public static final TagKey<Block> DOORS = TagKey.of(Registries.BLOCK, "doors");
    public static final TagKey<Block> FENCES = TagKey.of(Registries.BLOCK, "fences");
    public static final TagKey<Block> FENCE_GATES = TagKey.of(Registries.BLOCK, "fence_gates");
    public static final TagKey<Block> ICE = TagKey.of(Registries.BLOCK, "ice");
    public static final TagKey<Block> IMPERMEABLE = TagKey.of(Registries.BLOCK, "impermeable");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = TagKey.of(Registries.BLOCK, "incorrect_for_netherite_tool");
    public static final TagKey<Block> LEAVES = TagKey.of(Registries.BLOCK, "leaves");
    public static final TagKey<Block> LOGS = TagKey.of(Registries.BLOCK, "logs");
    public static final TagKey<Block> PLANKS = TagKey.of(Registries.BLOCK, "planks");
    public static final TagKey<Block> SAND = TagKey.of(Registries.BLOCK, "sand");
    public static final TagKey<Block> SLABS = TagKey.of(Registries.BLOCK, "slabs");
    public static final TagKey<Block> SNOW = TagKey.of(Registries.BLOCK, "snow");
    public static final TagKey<Block> STAIRS = TagKey.of(Registries.BLOCK, "stairs");
    public static final TagKey<Block> STONE_BRICKS = TagKey.of(Registries.BLOCK, "stone_bricks");
    public static final TagKey<Block> TERRACOTTA = TagKey.of(Registries.BLOCK, "terracotta");
    public static final TagKey<Block> TRAPDOORS = TagKey.of(Registries.BLOCK, "trapdoors");
    public static final TagKey<Block> WALLS = TagKey.of(Registries.BLOCK, "walls");
    public static final TagKey<Block> WOOL = TagKey.of(Registries.BLOCK, "wool");
    public static final TagKey<Block> WOOL_CARPETS = TagKey.of(Registries.BLOCK, "wool_carpets");

    private BlockTags() {}
}
