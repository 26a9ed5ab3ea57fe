/* Stand-in for Minecraft's CameraRenderState: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
