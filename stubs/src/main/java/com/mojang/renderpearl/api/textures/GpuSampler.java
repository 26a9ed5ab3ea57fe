/* Stand-in for Minecraft's GpuSampler: a plain replacement holding only what MineControl calls. */
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
