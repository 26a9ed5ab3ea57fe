/* Stand-in for Minecraft's GpuTextureView: a plain replacement holding only what MineControl calls. */
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
