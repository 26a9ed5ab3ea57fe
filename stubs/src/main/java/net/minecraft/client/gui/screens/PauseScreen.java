/* Stand-in for Minecraft's PauseScreen: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu over a world: back to the game, or save and quit to the title screen. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int x = width / 2 - 102, y = height / 4 + 32;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose()).bounds(x, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> {
            minecraft.leaveWorld();
            minecraft.setScreenAndShow(new TitleScreen());
        }).bounds(x, y + 24, 204, 20).build());
    }
}
