/* Stand-in for Minecraft's ClipContext: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** A ray from one point to another; blocks with a shape stop it, fluids too with Fluid.ANY. */
public class ClipContext {
    public final Vec3 from, to;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this(from, to, block, fluid, (CollisionContext) null); }

    boolean stopsAt(BlockGetter level, BlockPos pos) {
        var state = level.getBlockState(pos);
        return !state.getShape(level, pos).isEmpty() || fluid == Fluid.ANY && !state.getFluidState().isEmpty();
    }

    public enum Block { COLLIDER, OUTLINE }

    public enum Fluid { NONE, ANY }
}
