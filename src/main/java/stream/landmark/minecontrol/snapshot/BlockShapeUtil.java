/*
 * Classifies block states: isInstantBreak decides whether a block counts as broken instantly, and
 * getHeightFraction converts a state into a fraction of a full cube. getHeightFraction calls
 * isInstantBreak first, so anything instant-break has zero height. Both methods are static and
 * share only the fixed quickBreakBlocks set.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

/** How tall a block is and whether it breaks instantly. */
public final class BlockShapeUtil {

    private BlockShapeUtil() {
    }

    // Plants, torches, crops, mushrooms, redstone components and climbables that always
    // count as instant-break, whatever their destroy speed.
    private static final Set<Block> quickBreakBlocks = Set.of(
            Blocks.SHORT_GRASS,
            Blocks.TALL_GRASS,
            Blocks.FERN,
            Blocks.LARGE_FERN,
            Blocks.DEAD_BUSH,
            Blocks.SEAGRASS,
            Blocks.TALL_SEAGRASS,
            Blocks.KELP,
            Blocks.KELP_PLANT,

            Blocks.DANDELION,
            Blocks.POPPY,
            Blocks.BLUE_ORCHID,
            Blocks.ALLIUM,
            Blocks.AZURE_BLUET,
            Blocks.RED_TULIP,
            Blocks.ORANGE_TULIP,
            Blocks.WHITE_TULIP,
            Blocks.PINK_TULIP,
            Blocks.OXEYE_DAISY,
            Blocks.CORNFLOWER,
            Blocks.LILY_OF_THE_VALLEY,
            Blocks.WITHER_ROSE,
            Blocks.SUNFLOWER,
            Blocks.LILAC,
            Blocks.ROSE_BUSH,
            Blocks.PEONY,

            Blocks.TORCH,
            Blocks.WALL_TORCH,
            Blocks.REDSTONE_TORCH,
            Blocks.REDSTONE_WALL_TORCH,
            Blocks.SOUL_TORCH,
            Blocks.SOUL_WALL_TORCH,

            Blocks.WHEAT,
            Blocks.CARROTS,
            Blocks.POTATOES,
            Blocks.BEETROOTS,
            Blocks.NETHER_WART,
            Blocks.SWEET_BERRY_BUSH,
            Blocks.SUGAR_CANE,
            Blocks.BAMBOO,
            Blocks.BAMBOO_SAPLING,

            Blocks.BROWN_MUSHROOM,
            Blocks.RED_MUSHROOM,
            Blocks.CRIMSON_FUNGUS,
            Blocks.WARPED_FUNGUS,
            Blocks.CRIMSON_ROOTS,
            Blocks.WARPED_ROOTS,
            Blocks.NETHER_SPROUTS,

            Blocks.REDSTONE_WIRE,
            Blocks.LEVER,
            Blocks.STONE_BUTTON,
            Blocks.REPEATER,
            Blocks.COMPARATOR,
            Blocks.TRIPWIRE,
            Blocks.TRIPWIRE_HOOK,

            Blocks.LADDER,
            Blocks.VINE,
            Blocks.GLOW_LICHEN
    );

    /** True for air, liquids, the listed blocks and anything with zero destroy speed (except honey). */
    public static boolean isInstantBreak(ServerLevel level, BlockPos pos, BlockState state) {
        // Air and liquids return true before the set and destroy-speed checks, so they never reach
        // getDestroySpeed.
        if (state.isAir() || state.liquid()) return true;
        // Membership in the set wins over everything below, including the honey exception and the
        // destroy-speed test.
        if (quickBreakBlocks.contains(state.getBlock())) return true;
        // Honey blocks have zero destroy speed but are not treated as instant-break.
        if (state.is(Blocks.HONEY_BLOCK)) return false;
        // Any exception or error from getDestroySpeed is treated as not instant-break, so a
        // failing lookup counts the block as solid rather than ignoring it.
        try {
            return state.getDestroySpeed(level, pos) == 0.0f;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** Approximate visual height of a block as a fraction of a full cube. */
    public static double getHeightFraction(ServerLevel level, BlockPos pos, BlockState state) {
        // Instant-break states have no height, so air, water, grass and torches all give 0.0
        // whatever their real shape.
        if (isInstantBreak(level, pos, state)) return 0.0;

        Block block = state.getBlock();
        if (block instanceof SnowLayerBlock) {
            // A missing LAYERS property is read as one layer, and the value is clamped to 1..8
            // before dividing; 3 layers gives 3 / 8.0 = 0.375, and 8 layers gives a full 1.0.
            int layers = state.hasProperty(BlockStateProperties.LAYERS) ? state.getValue(BlockStateProperties.LAYERS) : 1;
            layers = Math.max(1, Math.min(8, layers));
            return layers / 8.0;
        }
        if (block instanceof CarpetBlock) return 0.125;
        if (block instanceof SlabBlock) {
            // Without a SLAB_TYPE property the slab is taken as a bottom slab; top and bottom
            // slabs both give 0.5, and only DOUBLE gives 1.0.
            SlabType type = state.hasProperty(BlockStateProperties.SLAB_TYPE) ? state.getValue(BlockStateProperties.SLAB_TYPE) : SlabType.BOTTOM;
            return type == SlabType.DOUBLE ? 1.0 : 0.5;
        }
        // Stairs get a fixed 0.75 whatever their facing or half.
        if (block instanceof StairBlock) return 0.75;

        // Every other block that is not instant-break counts as a full cube.
        return 1.0;
    }
}
