/* Stand-in for Minecraft's OverlayTexture: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
