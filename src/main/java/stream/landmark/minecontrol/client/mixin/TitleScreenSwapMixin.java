/*
 * Runs in the vanilla title screen's init and either swaps it for MainMenuScreen or keeps it with
 * a button back. Both injections read the static MainMenuScreen.suppressSwapOnce flag: the HEAD
 * handler swaps only while it is clear, the TAIL handler adds the button only while it is set, and
 * only that button clears it.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.snapshot.MainMenuScreen;

/**
 * Replaces the vanilla title screen with MainMenuScreen as soon as it initializes. Subclasses of
 * TitleScreen are left alone.
 *
 * While MainMenuScreen.suppressSwapOnce is set, the vanilla title screen stays and gets a button
 * that clears the flag and returns to MainMenuScreen.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenSwapMixin {
    @Inject(method = "init", at = @At("HEAD"))
    private void minecontrol$swapTitle(CallbackInfo ci) {
        // Exact class match, so a subclass of TitleScreen runs its own init unchanged.
        if (((Object) this).getClass() != TitleScreen.class) return;
        if (MainMenuScreen.suppressSwapOnce) return;
        Minecraft client = Minecraft.getInstance();
        // The swap is queued on the client thread rather than done inside init, so the running
        // init finishes first; the flag is checked again when the task runs so a suppress set in
        // between still wins.
        client.execute(() -> {
            if (MainMenuScreen.suppressSwapOnce) return;
            client.setScreenAndShow(new MainMenuScreen());
        });
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void minecontrol$vanillaReturnButton(CallbackInfo ci) {
        if (((Object) this).getClass() != TitleScreen.class) return;
        if (!MainMenuScreen.suppressSwapOnce) return;
        Button back = Button.builder(Component.literal("MineControl"), b -> {
            // Cleared before showing MainMenuScreen so the next plain title screen init swaps
            // again.
            MainMenuScreen.suppressSwapOnce = false;
            Minecraft.getInstance().setScreenAndShow(new MainMenuScreen());
        }).bounds(6, 6, 90, 20).build();
        back.setTooltip(Tooltip.create(
                Component.literal("Worlds made here have no Skills.")));
        ((ScreenWidgetInvoker) (Screen) (Object) this).minecontrol$addWidget(back);
    }
}
