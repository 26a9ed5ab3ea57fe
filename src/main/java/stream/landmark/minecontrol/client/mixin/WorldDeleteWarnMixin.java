/*
 * Guards deleteWorld on a world list entry: the world's mode is looked up in ModConfig by level id
 * and then by name, and for a known mode the delete is cancelled and a ConfirmScreen is shown
 * instead. Confirming sets minecontrol$warned and calls deleteWorld again, which the HEAD handler
 * lets through once and then resets.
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

/**
 * Before a world with a known mode (challenge, parkour, fill_the_pit) is deleted from the select
 * list, shows a confirmation screen saying what is lost. Confirming deletes the world; every
 * other world deletes as usual.
 */
@Mixin(WorldSelectionList.WorldListEntry.class)
public abstract class WorldDeleteWarnMixin {
    /**
     * One-shot bypass per entry, set only by the confirm callback.
     */
    @Unique
    private boolean minecontrol$warned = false;

    @Shadow
    public abstract LevelSummary getLevelSummary();

    @Shadow
    public abstract void deleteWorld();

    @Shadow
    @Final
    private Screen screen;

    @Inject(method = "deleteWorld", at = @At("HEAD"), cancellable = true)
    private void minecontrol$warnBeforeDelete(CallbackInfo ci) {
        // set once the player confirmed, so the delete goes through
        if (minecontrol$warned) {
            minecontrol$warned = false;
            return;
        }
        // Without a client instance or config nothing is checked and the delete goes ahead.
        ModConfig config = MineControlClient.instance != null ? MineControlClient.instance.getConfig() : null;
        if (config == null) return;
        LevelSummary summary = getLevelSummary();
        String mode = config.getWorldMode(summary.getLevelId());
        // Falls back to the display name when the id has no mode.
        if (mode == null) mode = config.getWorldMode(summary.getLevelName());
        if (mode == null) return;
        String title = "Delete \"" + summary.getLevelName() + "\"?";
        String body;
        switch (mode) {
            case "challenge" -> {
                long[] stamp = ChallengeRuns.readSavedProgress(summary.getLevelId());
                // Progress is shown only for a non-null stamp whose first value is above 0 and
                // below the second: {1200, 5000} gives "Its run at 1,200 of 5,000 ends.", while 0
                // or 5000 of 5000 gives the plain text.
                body = stamp != null && stamp[0] > 0 && stamp[0] < stamp[1]
                        ? "Its run at " + String.format("%,d", stamp[0]) + " of " + String.format("%,d", stamp[1])
                                + " ends."
                        : "Its run ends.";
            }
            case "parkour" -> body = "Its course is gone.";
            case "fill_the_pit" -> body = "Its pit is gone.";
            default -> {
                // Returns before ci.cancel(), so any other mode deletes as usual.
                return;
            }
        }
        ci.cancel();
        Minecraft mc = Minecraft.getInstance();
        Screen select = screen;
        // The select list is the parent passed to ConfirmScreen, and the confirm action shows it
        // again before deleting.
        mc.setScreenAndShow(new ConfirmScreen(select, title, body, "Delete", () -> {
            mc.setScreenAndShow(select);
            // Must be set before the re-entrant deleteWorld call, or the HEAD handler would cancel
            // it and warn again.
            minecontrol$warned = true;
            deleteWorld();
        }).withBackLabel("Keep"));
    }
}
