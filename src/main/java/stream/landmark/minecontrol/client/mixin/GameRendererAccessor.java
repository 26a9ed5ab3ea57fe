/*
 * Invoker exposing GameRenderer's setSpectatedEntityPostEffect, so mod code can apply a
 * post-processing effect by its Identifier.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Invoker("setSpectatedEntityPostEffect")
    void minecontrol$setPostEffect(Identifier id);
}
