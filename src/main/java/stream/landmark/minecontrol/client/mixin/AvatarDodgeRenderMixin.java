/*
 * Tilts the rendered player's whole body by rotating the pose stack after the renderer's own
 * rotations, driven by the shared EffectTimers. The secondary effect wins: while it runs, the
 * primary tilt is skipped. Both paths pass a 0..1 weight through a smoothstep, so the tilt starts
 * and stops without a jolt.
 */
package stream.landmark.minecontrol.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.snapshot.EffectTimers;

/** Tilts the whole player body while an effect timer is running. */
@Mixin(AvatarRenderer.class)
public abstract class AvatarDodgeRenderMixin {

    /**
     * Applied after the body rotations: a pitch that eases in, holds, then
     * eases back out.
     */
    @Inject(
        method = "setupRotations(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V",
        at = @At("TAIL"), require = 0, expect = 0
    )
    private void minecontrol$neoLean(AvatarRenderState state, PoseStack poseStack,
                                     float bodyRot, float scale, CallbackInfo ci) {
        // Secondary effect: pitch the body, easing in over the first 35% and out over the last 35%.
        if (EffectTimers.isSecondaryRunning()) {
            float sp = EffectTimers.secondaryProgress();
            // The weight reaches 1 at 35% progress and holds until 65%, then ramps down; at progress
            // 0.175, w is 0.5, the eased weight is 0.5, and the pitch is -11 degrees.
            float w = Math.min(1f, Math.min(sp, 1f - sp) / 0.35f);
            float lerpW = w * w * (3f - 2f * w);
            poseStack.rotate(new Quaternionf().rotationX(
                (float) Math.toRadians(-22f * lerpW)));
            // Return here so the primary lean is not stacked on top of this one.
            return;
        }
        if (!EffectTimers.isPrimaryRunning()) return;
        float p = EffectTimers.primaryProgress();
        // Trapezoid weight: it ramps up over 0..0.30, holds at 1 until 0.75, then ramps down; p
        // 0.875 gives w 0.5.
        float w = p < 0.30f ? p / 0.30f : p < 0.75f ? 1f : 1f - (p - 0.75f) / 0.25f;
        // Primary effect: lift the body slightly and pitch it forward.
        float lerpW = w * w * (3f - 2f * w);
        // Translating before rotating makes the 62 degree pitch pivot about the lifted origin.
        poseStack.translate(0f, 0.08f * lerpW, 0f);
        poseStack.rotate(new Quaternionf().rotationX(
            (float) Math.toRadians(62f * lerpW)));
    }
}
