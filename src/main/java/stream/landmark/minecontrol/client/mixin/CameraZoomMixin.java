/*
 * Overrides the camera's maximum third-person zoom distance while the distortion effect is active.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stream.landmark.minecontrol.snapshot.DistortEffects;

/**
 * Raises the camera's max zoom distance to 12 blocks while the third-person
 * distortion is active. require=0: targets without the method just skip it.
 */
@Mixin(Camera.class)
public abstract class CameraZoomMixin {

    /**
     * Cancels at HEAD with a fixed 12.0, ignoring the requested distance; outside the distortion
     * the original method runs unchanged.
     */
    @Inject(method = "getMaxZoom(F)F", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void minecontrol$superThirdZoom(float distance, CallbackInfoReturnable<Float> cir) {
        // Exceptions from DistortEffects are swallowed, so a failure there falls back to the
        // vanilla zoom instead of breaking the camera.
        try {
            if (DistortEffects.isThirdPerson()) cir.setReturnValue(12.0f);
        } catch (Throwable ignored) {}
    }
}
