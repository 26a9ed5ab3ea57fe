/* Stand-in for Minecraft's NativeImage: a plain replacement holding only what MineControl calls. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;
import org.lwjgl.system.MemoryUtil;

/** Pixels kept in a plain int array, ARGB as getPixel/setPixel use them. */
public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Copies RGBA bytes from native memory at the address, then frees it. */
    public NativeImage(Format format, int width, int height, boolean useStbFree, long address) {
        this(format, width, height, false);
        ByteBuffer bytes = MemoryUtil.memByteBuffer(address, width * height * 4);
        for (int i = 0; i < pixels.length; i++) {
            int r = bytes.get() & 0xFF, g = bytes.get() & 0xFF, b = bytes.get() & 0xFF, a = bytes.get() & 0xFF;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        // The memory is always released with nmemFree, whatever useStbFree says, whereas
        // Minecraft's NativeImage frees through stb_image when that flag is set.
        MemoryUtil.nmemFree(address);
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("not an image");
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, result.width, result.height, result.pixels, 0, result.width);
        return result;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    public int[] getPixelsABGR() {
        int[] out = new int[pixels.length];
        for (int i = 0; i < out.length; i++) {
            int p = pixels[i];
            out[i] = (p & 0xFF00FF00) | (p & 0xFF) << 16 | (p >>> 16) & 0xFF;
        }
        return out;
    }

    /** The pixels as RGBA bytes, row by row. */
    public ByteBuffer getPixelBytes() {
        ByteBuffer out = ByteBuffer.allocate(pixels.length * 4);
        for (int p : pixels) out.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        return out.flip();
    }

    /**
     * Nothing is released and the pixels stay readable after close, whereas Minecraft's
     * NativeImage frees its memory and throws on any later pixel access.
     */
    @Override
    public void close() {}
}
