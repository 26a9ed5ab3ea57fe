/* Stand-in for Minecraft's AvatarRenderState: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
}
