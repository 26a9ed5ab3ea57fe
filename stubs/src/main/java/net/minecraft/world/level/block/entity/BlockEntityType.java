/* Stand-in for Minecraft's BlockEntityType: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft, this type cannot check whether a block state is valid for it.
 */
public class BlockEntityType<T extends BlockEntity> {
    public final BlockEntitySupplier<T> factory;
    public final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
