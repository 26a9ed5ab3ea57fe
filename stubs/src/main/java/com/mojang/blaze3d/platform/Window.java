/* Stand-in for Minecraft's Window: a plain replacement holding only what MineControl calls. */
package com.mojang.blaze3d.platform;

/** A fixed 1280x720 window at gui scale 3. */
public class Window {
    public int getGuiScaledWidth() { return 427; }
    public int getGuiScaledHeight() { return 240; }
}
