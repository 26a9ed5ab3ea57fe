/*
 * Adds the current screen-shake offset to the camera's yaw and pitch after each camera update.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.snapshot.ScreenShake;

/** Applies ScreenShake as a camera-rotation offset each frame. */
@Mixin(Camera.class)
public abstract class CameraShakeMixin {

    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow public abstract float yRot();
    @Shadow public abstract float xRot();

    /**
     * Injected at TAIL so the offset is applied on top of the rotation the update has just set.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void minecontrol$applyShake(DeltaTracker deltaTracker, CallbackInfo ci) {
        // A null result means no shake is active; otherwise index 0 is added to yaw and index 1 to
        // pitch.
        float[] off = ScreenShake.computeOffset();
        if (off != null) setRotation(yRot() + off[0], xRot() + off[1]);
    }
}
