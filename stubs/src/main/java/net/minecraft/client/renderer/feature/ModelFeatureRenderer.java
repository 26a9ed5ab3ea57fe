/* Stand-in for Minecraft's ModelFeatureRenderer: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static class CrumblingOverlay {
    }
}
