/*
 * Forwards every health change of a server player, with old, new and maximum health, to
 * LifeTracker.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.snapshot.LifeTracker;

/** Reports every health change of a server player to LifeTracker. */
@Mixin(LivingEntity.class)
public abstract class HealthLossMixin {

    /**
     * At HEAD, getHealth() still returns the old value; the call happens for healing as well as
     * damage.
     */
    @Inject(method = "setHealth(F)V", at = @At("HEAD"))
    private void minecontrol$countHealthLoss(float newHealth, CallbackInfo ci) {
        // Exceptions are swallowed so tracking can never stop the health change.
        if ((Object) this instanceof ServerPlayer sp) try {
            LifeTracker.recordDamage(sp, sp.getHealth(), newHealth, sp.getMaxHealth());
        } catch (Throwable ignored) {}
    }
}
