/*
 * Intercepts joining a world from the singleplayer world list while the config records an
 * unfinished challenge run in a different world. Instead of joining, it shows a ConfirmScreen with
 * the run's progress, offering to resume the run's world or to open the chosen world anyway. A
 * one-shot flag lets the "open anyway" path call joinWorld again without being stopped by the same
 * check.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ChallengeRuns;
import stream.landmark.minecontrol.snapshot.ConfirmScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.PendingRequest;
import stream.landmark.minecontrol.snapshot.RunStatus;

@Mixin(WorldSelectionList.WorldListEntry.class)
public abstract class MineControlSwitchWarnMixin {

    @Shadow @Final private Screen screen;
    @Shadow public abstract LevelSummary getLevelSummary();
    @Shadow public abstract void joinWorld();

    /**
     * Set just before the re-entrant joinWorld call and cleared on entry, so exactly one call
     * skips the warning.
     */
    @Unique private boolean minecontrol$confirmedSwitch = false;

    @Inject(method = "joinWorld", at = @At("HEAD"), cancellable = true)
    private void minecontrol$warnBeforeSwitch(CallbackInfo ci) {
        if (minecontrol$confirmedSwitch) {
            minecontrol$confirmedSwitch = false; // one-shot bypass after confirm
            return;
        }
        // Without a client instance or config, joining proceeds normally.
        ModConfig config = MineControlClient.instance != null
            ? MineControlClient.instance.getConfig() : null;
        if (config == null) return;

        String running = config.activeChallengeWorld;
        if (running == null || running.isBlank()) return;
        // Joining the run's own world or a completed run is fine.
        if (running.equals(getLevelSummary().getLevelId())) return;
        long[] progress = ChallengeRuns.readSavedProgress(running);
        // progress is {done, total}; a positive total with done at or above it, such as {5, 5},
        // counts as finished and needs no warning, while a null result still warns and shows 0 of
        // 0.
        if (progress != null && progress[1] > 0 && progress[0] >= progress[1]) return;

        // Cancel the original join; the confirm buttons decide what happens next.
        ci.cancel();
        Minecraft mc = Minecraft.getInstance();
        Screen parent = this.screen;
        String status = RunStatus.describeProgress(
            progress != null ? progress[0] : 0,
            progress != null ? progress[1] : 0);
        mc.setScreenAndShow(new ConfirmScreen(parent,
            "Leave your BlockBusters run?", status, "Resume run",
            () -> {
                // Marks the pending request before opening the run's world; the callback given to
                // openWorld clears it and shows the world list again.
                PendingRequest.setCommand("challenge");
                mc.createWorldOpenFlows()
                    .openWorld(running, () -> {
                        PendingRequest.clearRequest();
                        mc.setScreenAndShow(parent);
                    });
            },
            "Open anyway", () -> {
                // Restores the list screen, then re-calls joinWorld with the bypass set.
                mc.setScreenAndShow(parent);
                minecontrol$confirmedSwitch = true;
                joinWorld();
            }));
    }
}
