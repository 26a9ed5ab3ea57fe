/* Stand-in for Minecraft's SwingAnimation: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.component;

public record SwingAnimation() {
    public static final SwingAnimation DEFAULT = new SwingAnimation();
}
