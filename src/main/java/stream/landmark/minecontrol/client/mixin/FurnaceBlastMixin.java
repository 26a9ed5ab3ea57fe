/*
 * Makes falling-block entities carrying the minecontrol_furnace_rain entity tag report that they
 * ignore explosions; every other entity keeps the normal answer.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Falling blocks tagged as furnace rain ignore explosions. require=0: targets
 * without the hook just skip it.
 */
@Mixin(Entity.class)
public abstract class FurnaceBlastMixin {

    @Inject(method = "ignoreExplosion", at = @At("HEAD"), cancellable = true, require = 0)
    private void minecontrol$furnaceRainIgnoresBlasts(
        Explosion explosion, CallbackInfoReturnable<Boolean> cir) {
        // The double cast lets the mixin treat itself as the target Entity.
        Entity self = (Entity) (Object) this;
        // Both the type and the tag must match; untagged falling blocks fall through to the
        // original method.
        if (self instanceof FallingBlockEntity
            && self.entityTags().contains("minecontrol_furnace_rain")) {
            cir.setReturnValue(true);
        }
    }
}
