/* Stand-in for Minecraft's KeyEvent: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
