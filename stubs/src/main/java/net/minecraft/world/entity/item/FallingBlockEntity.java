/* Stand-in for Minecraft's FallingBlockEntity: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A block lifted out of the level as an entity; it keeps its state and hurt settings. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState;
    public boolean dropItem = true;
    private float fallDamagePerDistance;
    private int fallDamageMax;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Replaces the block at pos with air and spawns it there as a falling entity. */
    public static FallingBlockEntity fall(ServerLevel level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityTypes.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() { return blockState; }

    /** Falls under gravity; where its way down is blocked it is placed as its block again (below the world it is gone). */
    @Override
    public void tick() {
        super.tick();
        if (!isNoGravity()) addDeltaMovement(new Vec3(0, -0.04, 0));
        Vec3 m = getDeltaMovement();
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        BlockPos pos = blockPosition();
        if (pos.getY() < level().getMinY()) discard();
        if (isRemoved() || m.y > 0 || level().getBlockState(pos).canBeReplaced() && level().getBlockState(pos.below()).canBeReplaced()) return;
        while (!level().getBlockState(pos).canBeReplaced()) pos = pos.above();
        level().setBlockAndUpdate(pos, blockState);
        discard();
    }

    public void setHurtsEntities(float perDistance, int max) {
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }
}
