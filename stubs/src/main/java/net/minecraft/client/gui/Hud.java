/* Stand-in for Minecraft's Hud: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

/** Titles go to Minecraft's message list; extractRenderState runs the HUD layers. */
public class Hud {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    public int titleFadeIn, titleStay, titleFadeOut;
    private Component title;
    private int titleTime;

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        titleFadeIn = fadeIn;
        titleStay = stay;
        titleFadeOut = fadeOut;
    }

    public void setTitle(Component title) {
        Minecraft.addMessage("title", title);
        this.title = title;
        titleTime = titleFadeIn + titleStay + titleFadeOut;
    }
    public void setSubtitle(Component subtitle) { Minecraft.addMessage("subtitle", subtitle); }
    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        extractHotbarAndDecorations(graphics, deltaTracker);
        extractBossOverlay(graphics, deltaTracker);
        for (HudElement element : HudElementRegistry.ELEMENTS.values()) element.extractRenderState(graphics, deltaTracker);
        extractOverlayMessage(graphics, deltaTracker);
        extractTitle(graphics, deltaTracker);
        extractChat(graphics, deltaTracker);
    }

    /**
     * These three layers and the chat layer draw nothing here; in the game they draw the hotbar,
     * boss bars, the action-bar message and chat.
     */
    private void extractHotbarAndDecorations(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
    private void extractBossOverlay(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
    private void extractOverlayMessage(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
    /** The title shown stays for its fade and stay times, drawn in the middle of the screen (one frame per tick here). */
    private void extractTitle(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (title != null && titleTime-- > 0) graphics.centeredText(Minecraft.getInstance().font, title, graphics.guiWidth() / 2, graphics.guiHeight() / 2, -1);
    }
    private void extractChat(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
}
