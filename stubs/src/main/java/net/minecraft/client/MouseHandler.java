/* Stand-in for Minecraft's MouseHandler: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

public class MouseHandler {
    /** The mouse is grabbed while playing with no screen open. */
    public boolean isMouseGrabbed() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.gui.screen() == null;
    }
}
