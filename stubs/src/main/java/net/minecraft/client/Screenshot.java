/* Stand-in for Minecraft's Screenshot: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

/** Nothing is rendered, so a shot is a blank image of the target's size. */
public final class Screenshot {
    public static void takeScreenshot(RenderTarget target, int downscale, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(target.width / downscale, target.height / downscale, false));
    }

    /** Writes the window's shot under a name from the time it is taken; unless silent, says so in chat. */
    public static void grab(Minecraft minecraft, boolean silent) {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        String name = stamp + ".png";
        for (int i = 1; new File(new File(minecraft.gameDirectory, "screenshots"), name).exists(); i++) name = stamp + "_" + i + ".png";
        grab(minecraft.gameDirectory, name, minecraft.gameRenderer.mainRenderTarget(), 1,
                message -> { if (!silent) Minecraft.addMessage("chat", message); });
    }

    /** Writes the shot as screenshots/NAME in the game folder, then tells the message callback. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> messageConsumer) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(new BufferedImage(target.width / downscale, target.height / downscale, BufferedImage.TYPE_INT_ARGB), "png", file);
            messageConsumer.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messageConsumer.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
