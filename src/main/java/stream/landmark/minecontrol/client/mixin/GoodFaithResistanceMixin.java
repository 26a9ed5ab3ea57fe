/*
 * Cuts the damage a server player takes when DamageResistanceRule grants them good faith, by
 * scaling the final amount vanilla computes after magic absorption.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stream.landmark.minecontrol.snapshot.DamageResistanceRule;

/**
 * Players that pass the good-faith check take 40% less damage, unless the
 * source bypasses resistance or effects.
 */
@Mixin(LivingEntity.class)
public abstract class GoodFaithResistanceMixin {

    /**
     * RETURN injection, so the cut applies to the amount already reduced by vanilla and stacks
     * multiplicatively with it.
     */
    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("RETURN"), cancellable = true)
    private void minecontrol$goodFaithResistance(DamageSource source, float amount,
                                                 CallbackInfoReturnable<Float> cir) {
        // Only server players are affected; any exception from the rule is swallowed, leaving the
        // damage unreduced.
        if ((Object) this instanceof ServerPlayer sp) try {
            if (!DamageResistanceRule.isShielded(sp)) return;
            if (source.is(DamageTypeTags.BYPASSES_RESISTANCE)
                || source.is(DamageTypeTags.BYPASSES_EFFECTS)) return;
            // Scales the result by 0.6, so 10 damage becomes 6; max with 0 holds a negative result
            // at zero.
            cir.setReturnValue(Math.max(0.0f, cir.getReturnValueF() * 0.6f));
        } catch (Throwable ignored) {}
    }
}
