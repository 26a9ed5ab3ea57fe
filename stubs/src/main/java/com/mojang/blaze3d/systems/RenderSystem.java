/* Stand-in for Minecraft's RenderSystem: a plain replacement holding only what MineControl calls. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.SamplerCache;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
