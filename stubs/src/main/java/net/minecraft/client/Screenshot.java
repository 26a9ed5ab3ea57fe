/* Stand-in for Minecraft's Screenshot: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** Nothing is rendered, so a shot is a blank image of the target's size. */
public final class Screenshot {
    public static void takeScreenshot(RenderTarget target, int downscale, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(target.width / downscale, target.height / downscale, false));
    }

    public static void grab(Minecraft minecraft, boolean silent) {}

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> messageConsumer) {}
}
