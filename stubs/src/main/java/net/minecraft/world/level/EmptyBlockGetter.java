/* Stand-in for Minecraft's EmptyBlockGetter: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A getter with no blocks: air everywhere. */
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    public int getMinY() { return 0; }
    public int getHeight() { return 0; }
}
