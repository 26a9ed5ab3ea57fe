/* Stand-in for Minecraft's BlockStateProperties: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final Property<Integer> LAYERS = new Property<>("layers");
    public static final Property<SlabType> SLAB_TYPE = new Property<>("type");
    public static final Property<Boolean> WATERLOGGED = new Property<>("waterlogged");

    private BlockStateProperties() {}
}
