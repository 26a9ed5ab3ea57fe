/* Stand-in for Minecraft's Heightmap: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, MOTION_BLOCKING;

        /** Whether the column's height counts this block. */
        public boolean blocks(BlockState state) {
            return this == WORLD_SURFACE_WG ? !state.isAir() : state.isSolid() || !state.getFluidState().isEmpty();
        }
    }
}
