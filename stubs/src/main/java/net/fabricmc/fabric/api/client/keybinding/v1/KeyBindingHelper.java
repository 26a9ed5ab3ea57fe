/* Stand-in for Fabric API's KeyBindingHelper: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    /** A made mapping is already in the game's key list, where the host's key presses reach it. */
    public static KeyMapping registerKeyBinding(KeyMapping mapping) { return mapping; }
}
