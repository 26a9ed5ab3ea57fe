/* Stand-in for Minecraft's KeyboardHandler: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

public class KeyboardHandler {
    public String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }
}
