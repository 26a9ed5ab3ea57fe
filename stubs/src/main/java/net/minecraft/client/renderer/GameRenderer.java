/* Stand-in for Minecraft's GameRenderer: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.minecraft.resources.Identifier;

/**
 * The main target is fixed at 1280 by 720, and the post effect stays null unless its private
 * setter runs.
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget(1280, 720);
    private Identifier postEffect;

    public Camera getMainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public Identifier spectatedEntityPostEffect() { return postEffect; }
    public void clearSpectatedEntityPostEffect() { postEffect = null; }
    private void setSpectatedEntityPostEffect(Identifier id) { postEffect = id; }
}
