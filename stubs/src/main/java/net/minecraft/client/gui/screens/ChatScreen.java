/* Stand-in for Minecraft's ChatScreen: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
