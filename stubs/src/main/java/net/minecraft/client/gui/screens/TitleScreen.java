/* Stand-in for Minecraft's TitleScreen: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        // Only Singleplayer, Options and Quit Game are made; the game's title screen also has
        // Multiplayer and other buttons.
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"),
                b -> minecraft.setScreenAndShow(new SelectWorldScreen(this))).bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."),
                b -> minecraft.setScreenAndShow(new OptionsScreen(this, minecraft.options))).bounds(x, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"),
                b -> minecraft.stop()).bounds(x + 102, y + 24, 98, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
