/*
 * Gives RespawnManager a chance to replace the destination vanilla chose when a server player
 * respawns.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stream.landmark.minecontrol.snapshot.RespawnManager;

/** Lets RespawnManager replace the respawn destination when it has one. */
@Mixin(ServerPlayer.class)
public abstract class RespawnZoneMixin {

    /**
     * RETURN injection, so RespawnManager receives vanilla's transition and may substitute its
     * own; require = 0 keeps vanilla respawning when the method is missing.
     */
    @Inject(method = "findRespawnPositionAndUseSpawnBlock",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void minecontrol$zoneRespawn(boolean alive,
                                         TeleportTransition.PostTeleportTransition postRespawn,
                                         CallbackInfoReturnable<TeleportTransition> cir) {
        try {
            TeleportTransition transition = RespawnManager.applyPendingRespawn(
                (ServerPlayer) (Object) this,
                cir.getReturnValue());
            // A null from RespawnManager keeps vanilla's transition, and a swallowed exception has
            // the same result.
            if (transition != null) cir.setReturnValue(transition);
        } catch (Throwable ignored) {}
    }
}
