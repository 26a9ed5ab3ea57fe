/* Stand-in for Minecraft's LevelChunk: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded chunk: a view of the level's blocks at its position. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    /** The Y of the highest block of the column that counts for the type. */
    public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z) - 1; }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        level.blockEntities.forEach((p, be) -> {
            if (p.getX() >> 4 == pos.x() && p.getZ() >> 4 == pos.z()) found.put(p, be);
        });
        return found;
    }
}
