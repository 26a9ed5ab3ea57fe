/*
 * While the primary effect runs, replaces the camera's placement with an orbit around the camera
 * entity's eyes: over the run it sweeps sideways, moves closer and drops lower, always aimed just
 * below the eyes. Progress is smoothstepped so the sweep starts and ends slowly.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.snapshot.EffectTimers;

/** Swings the camera around the player while the primary effect runs. */
@Mixin(Camera.class)
public abstract class NeoCameraMixin {

    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow protected abstract void setPosition(double x, double y, double z);

    @Inject(method = "update", at = @At("TAIL"))
    private void minecontrol$neoOrbit(DeltaTracker deltaTracker, CallbackInfo ci) {
        if (!EffectTimers.isPrimaryRunning()) return;
        Minecraft mc = Minecraft.getInstance();
        // Uses the camera entity when one is set, else the local player; with neither, the camera
        // keeps its normal placement.
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        if (cam == null) return;
        float p = EffectTimers.primaryProgress();
        // At progress 0.5 the eased weight is also 0.5; at 0.25 it is about 0.16.
        float w = p * p * (3f - 2f * p);                       // ease in/out

        float pt = deltaTracker.getGameTimeDeltaPartialTick(true);
        Vec3 eye = cam.getEyePosition(pt);
        // The angle sweeps 140 degrees, from 110 to 250 degrees past the entity's yaw; at w 0.5 it
        // sits 180 degrees off.
        double angle = Math.toRadians(cam.getViewYRot(pt) + 180.0 - 70.0 + 140.0 * w);
        // Distance shrinks from 3.6 to 2.5 blocks, and height goes from 0.5 above the eyes to 0.25
        // below them.
        double dist = 3.6 - 1.1 * w;
        double x = eye.x - Math.sin(angle) * dist;
        double y = eye.y + 0.5 - 0.75 * w;
        double z = eye.z + Math.cos(angle) * dist;

        // Look back at a point slightly below the eyes.
        Vec3 toEye = new Vec3(eye.x - x, eye.y - 0.4 - y, eye.z - z);
        // The clamp keeps the asin division from dividing by zero when the camera sits on the
        // target point.
        double len = Math.max(1.0e-4, toEye.length());
        // Yaw from atan2(-x, z) and pitch from -asin(y/len) follow Minecraft's convention that yaw
        // 0 faces +z and positive pitch looks down.
        setRotation((float) Math.toDegrees(Math.atan2(-toEye.x, toEye.z)),
                    (float) Math.toDegrees(-Math.asin(toEye.y / len)));
        setPosition(x, y, z);
    }
}
