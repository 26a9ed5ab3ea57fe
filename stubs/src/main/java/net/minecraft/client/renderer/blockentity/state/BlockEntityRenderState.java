/* Stand-in for Minecraft's BlockEntityRenderState: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderState {
    /** Full brightness, block and sky light 15. */
    public int lightCoords = 0xF000F0;

    public static void extractBase(BlockEntity blockEntity, BlockEntityRenderState state, ModelFeatureRenderer.CrumblingOverlay breakProgress) {}
}
