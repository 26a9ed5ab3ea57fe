/* Stand-in for Minecraft's RenderTarget: a plain replacement holding only what MineControl calls. */
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
