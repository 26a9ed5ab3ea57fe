/* Stand-in for Minecraft's RenderPipelines: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final RenderPipelines GUI_TEXTURED = new RenderPipelines();
}
