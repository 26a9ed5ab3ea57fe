/* Stand-in for Minecraft's SnowLayerBlock: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class SnowLayerBlock extends Block {
    public static final Property<Integer> LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(Properties properties) {
        super(properties);
        defaultState = state(Map.of(LAYERS, 1));
    }

    /**
     * Collision here is layers/8 high, unlike Minecraft, whose snow collision is one layer lower.
     */
    @Override
    public double height(BlockState state) { return state.getValue(LAYERS) / 8.0; }
}
