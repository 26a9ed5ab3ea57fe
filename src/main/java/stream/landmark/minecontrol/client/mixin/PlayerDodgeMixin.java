/*
 * After the player model sets up its animation, poses the head and limbs for whichever
 * EffectTimers effect is running, the secondary one taking priority. Head pitch is added to the
 * animated value while arm and leg angles replace it, so at weight 0 the limbs sit at zero rather
 * than as animated.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.snapshot.EffectTimers;

/** Body pose for the effect timers, layered over the animated player model. */
@Mixin(PlayerModel.class)
public abstract class PlayerDodgeMixin {

    /**
     * TAIL injection, so the vanilla animation is already in the parts and these assignments win.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
            at = @At("TAIL"))
    private void minecontrol$dodgePose(AvatarRenderState state, CallbackInfo ci) {
        PlayerModel self = (PlayerModel) (Object) this;

        // Secondary effect: a fixed pose that eases in over the first 35%.
        if (EffectTimers.isSecondaryRunning()) {
            float sp = EffectTimers.secondaryProgress();
            // Full pose from 35% progress on; angles are radians, so 0.7 is about 40 degrees of
            // head pitch.
            float w = Math.min(1f, sp / 0.35f);
            float lerpW = w * w * (3f - 2f * w);
            self.head.xRot += 0.7f * lerpW;
            self.leftArm.xRot = 0.25f * lerpW;
            self.leftArm.zRot = -0.12f * lerpW;
            self.rightArm.xRot = 0.2f * lerpW;
            self.rightArm.zRot = 0.15f * lerpW;
            self.leftLeg.xRot = 0.55f * lerpW;
            self.rightLeg.xRot = 0.7f * lerpW;
            return;
        }
        if (!EffectTimers.isPrimaryRunning()) return;
        float p = EffectTimers.primaryProgress();
        // Weight ramps up, holds, then ramps down.
        float w = p < 0.30f ? p / 0.30f : p < 0.75f ? 1f : 1f - (p - 0.75f) / 0.25f;
        // Ease the weight so the pose settles rather than snapping in/out.
        float lerpW = w * w * (3f - 2f * w);
        // sin(3πp) completes 1.5 cycles as p goes from 0 to 1.
        float flutter = Mth.sin(p * (float) Math.PI * 3f);
        // Same frequency shifted by 1.1 radians, so the two arms peak at different times.
        float arm2 = Mth.sin(p * (float) Math.PI * 3f + 1.1f);

        // Arms raised and waving out of phase with each other.
        self.leftArm.xRot = (-1.35f + 0.22f * flutter) * lerpW;
        self.leftArm.zRot = (-0.55f - 0.14f * arm2) * lerpW;
        self.rightArm.xRot = (-1.15f + 0.22f * arm2) * lerpW;
        self.rightArm.zRot = (0.65f + 0.14f * flutter) * lerpW;
        // Added rather than assigned, so the head keeps its animated look and tips a further 0.97
        // rad, about 56 degrees.
        self.head.xRot += 0.97f * lerpW;
        // Legs swing in opposite directions, with no flutter.
        self.leftLeg.xRot = -0.5f * lerpW;
        self.rightLeg.xRot = 0.55f * lerpW;
    }
}
