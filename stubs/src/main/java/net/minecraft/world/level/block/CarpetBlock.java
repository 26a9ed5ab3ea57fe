/* Stand-in for Minecraft's CarpetBlock: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) { super(properties); }

    @Override
    public double height(BlockState state) { return 1 / 16.0; }
}
