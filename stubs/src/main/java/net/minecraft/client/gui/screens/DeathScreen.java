/* Stand-in for Minecraft's DeathScreen: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public DeathScreen(Component causeOfDeath) {
        super(Component.literal("You Died!"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Respawn"), b -> {
            minecraft.player.respawn();
            minecraft.setScreenAndShow(null);
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    /** The world goes on while the player is dead. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
