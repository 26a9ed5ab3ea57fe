/*
 * Hooks the client's pause logic, with BotController.isActive() as the only switch for both
 * behaviours.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.snapshot.BotController;

/**
 * Keeps the game from pausing when inactive while a bot run is active, and
 * logs when the game gets paused during a run.
 */
@Mixin(Minecraft.class)
public abstract class BotNoPauseMixin {

    /**
     * Cancelling at HEAD skips the whole inactive-window pause check, so the game keeps running
     * while a run is active.
     */
    @Inject(method = "pauseIfInactive", at = @At("HEAD"), cancellable = true)
    private void minecontrol$keepRunning(CallbackInfo ci) {
        if (BotController.isActive()) ci.cancel();
    }

    /**
     * This only logs; the pause still happens. require = 0 lets the mod load when this method is
     * missing from the target.
     */
    @Inject(method = "pauseGame", at = @At("HEAD"), require = 0)
    private void minecontrol$notePause(boolean showPauseMenu, CallbackInfo ci) {
        if (BotController.isActive()) {
            MineControl.LOGGER.info("[bot] the game was paused during a run (menu opened)");
        }
    }
}
