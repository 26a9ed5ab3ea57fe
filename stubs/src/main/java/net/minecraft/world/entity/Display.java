/* Stand-in for Minecraft's Display: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A display entity: keeps its transform, billboard, brightness, glow and view range. Nothing is drawn. */
public abstract class Display extends Entity {
    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Transformation transformation;
    private int interpolationDelay, interpolationDuration;
    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private Brightness brightnessOverride;
    private int glowColorOverride = -1;
    private float viewRange = 1f;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft, these setters only keep the value in a field and write nothing to synced
     * entity data, so no client sees the change.
     */
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setTransformationInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setTransformationInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setBillboardConstraints(BillboardConstraints billboard) { this.billboard = billboard; }
    public void setBrightnessOverride(Brightness brightness) { brightnessOverride = brightness; }
    public int getPackedBrightnessOverride() { return brightnessOverride == null ? -1 : brightnessOverride.pack(); }
    public void setGlowColorOverride(int color) { glowColorOverride = color; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float range) { viewRange = range; }

    public static class BlockDisplay extends Display {
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { blockState = state; }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack stack) { itemStack = stack; }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setText(Component text) { this.text = text; }
    }
}
