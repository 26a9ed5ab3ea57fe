/* Stand-in for Minecraft's GuiGraphicsExtractor: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Draws nothing; the text drawn is recorded in {@link #texts}, with where it stands on screen in {@link #textAt}. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    public final List<Vector2f> textAt = new ArrayList<>();
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}
    public void outline(int x, int y, int width, int height, int color) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
    public void fakeItem(ItemStack stack, int x, int y) {}
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {}

    public void innerBlit(RenderPipelines pipeline, GpuTextureView view, GpuSampler sampler, int x0, int y0, int x1, int y1,
                          float u0, float u1, float v0, float v1, int color) {}

    /**
     * The recorded point is one pixel right of and below the given x and y, mapped through the
     * current pose; centeredText records the given centre x, not the left edge where the game
     * starts the text.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { record(text, x + 1, y); }
    public void text(Font font, String text, int x, int y, int color) { record(text, x + 1, y); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { record(text.getString(), x + 1, y); }
    public void text(Font font, Component text, int x, int y, int color) { record(text.getString(), x + 1, y); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { record(text.text(), x + 1, y); }
    public void centeredText(Font font, String text, int x, int y, int color) { record(text, x, y); }
    public void centeredText(Font font, Component text, int x, int y, int color) { record(text.getString(), x, y); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { record(text.text(), x, y); }

    private void record(String text, int x, int y) {
        texts.add(text);
        textAt.add(pose.transformPosition(new Vector2f(x, y + 1)));
    }
}
