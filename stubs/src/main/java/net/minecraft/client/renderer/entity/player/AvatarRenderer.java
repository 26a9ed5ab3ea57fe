/* Stand-in for Minecraft's AvatarRenderer: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class AvatarRenderer {
    protected void setupRotations(AvatarRenderState state, PoseStack poseStack, float bodyRot, float scale) {}
}
