/* Stand-in for Minecraft's DynamicTexture: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

/**
 * upload only counts calls in uploads, and nothing reaches a GPU.
 */
public class DynamicTexture {
    public final Supplier<String> label;
    private NativeImage pixels;
    private final GpuTextureView view = new GpuTextureView();
    public int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }
    public void setPixels(NativeImage pixels) { this.pixels = pixels; }
    public void upload() { uploads++; }
    public GpuTextureView getTextureView() { return view; }
    public void close() { pixels.close(); }
}
