/* Stand-in for Minecraft's BlockState: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its property values; Block hands out one shared instance per value set. */
public class BlockState {
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    private BlockBehaviour.Properties props() { return block.properties; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.tags.contains(tag); }
    public boolean isAir() { return props().isAir; }
    public boolean liquid() { return props().liquid; }
    public boolean isSolid() { return props().hasCollision; }
    public boolean canBeReplaced() { return isAir() || liquid() || props().replaceable; }
    public boolean canOcclude() { return props().hasCollision && !props().noOcclusion && block.height(this) == 1; }
    public boolean requiresCorrectToolForDrops() { return props().requiresTool; }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props().destroyTime; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return props().mapColor; }

    /** Share of the block broken per tick by this player with the held item. */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0) return 0;
        ItemStack tool = player.getMainHandItem();
        boolean canHarvest = !requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(this);
        // Only the held item's speed counts, unlike Minecraft, where the player's speed also
        // counts effects, water and being off the ground.
        return tool.getDestroySpeed(this) / hardness / (canHarvest ? 30 : 100);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // Blocks without collision get no outline here, unlike Minecraft, where they keep their
        // outline shape.
        return props().hasCollision ? new VoxelShape(new AABB(0, 0, 0, 1, block.height(this), 1)) : EMPTY;
    }

    /**
     * This is always the outline here; Minecraft gives some blocks a different collision shape.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getShape(level, pos); }

    public FluidState getFluidState() {
        // This always gives the source state, unlike Minecraft, where a liquid block's level sets
        // its fluid state.
        if (block instanceof LiquidBlock liquid) return liquid.fluid.defaultFluidState();
        return (Boolean.TRUE.equals(values.get(BlockStateProperties.WATERLOGGED)) ? Fluids.WATER : Fluids.EMPTY).defaultFluidState();
    }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property.name() + " on " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        getValue(property);
        // Any value is accepted, unlike Minecraft, which throws for a value the property does not
        // allow.
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
