package stream.landmark.minecontrol.snapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The skin block: each placed one carries a {@link SkinBlockEntity} with its reskin data. */
public class SkinBlock extends Block implements EntityBlock {
    public SkinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SkinBlockEntity(pos, state);
    }
}
