/* Stand-in for Minecraft's SamplerCache: a plain replacement holding only what MineControl calls. */
package com.mojang.renderpearl.api.textures;

public class SamplerCache {
    public GpuSampler getClampToEdge(FilterMode filter) {
        return new GpuSampler();
    }
}
