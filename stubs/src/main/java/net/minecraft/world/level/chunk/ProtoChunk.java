/* Stand-in for Minecraft's ProtoChunk: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk being generated, detached from any level: its own blocks, air where none was set. */
public class ProtoChunk extends ChunkAccess {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heights, PalettedContainerFactory factory, Registry<Biome> biomes) {
        super(pos, heights);
    }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public void setBlockState(BlockPos pos, BlockState state) { blocks.put(pos.immutable(), state); }
}
