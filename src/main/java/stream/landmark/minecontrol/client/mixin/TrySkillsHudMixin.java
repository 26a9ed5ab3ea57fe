/*
 * Brackets each HUD extract method: the HEAD handler pushes a transform only when there is play
 * room beside the panel and records that in minecontrol$moved, and the RETURN handler pops only
 * when that flag is set, keeping push and pop paired. A room of zero leaves every element drawn as
 * usual.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stream.landmark.minecontrol.snapshot.TrySkillsScreen;

/**
 * Trial screen only: moves HUD elements (title, action bar, boss bar, chat, hotbar) into the room
 * right of the 148-wide panel and scales them to fit, by pushing a matrix at each extract method's
 * HEAD and popping it at its RETURN.
 */
@Mixin(Hud.class)
public abstract class TrySkillsHudMixin {
    /**
     * Carries the result of a HEAD handler to the RETURN handler of the same extract call; each
     * HEAD resets it first.
     */
    @Unique private boolean minecontrol$moved = false;

    @Unique
    private static float minecontrol$room(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Room exists only with a loaded level and TrySkillsScreen open; a gui 480 wide gives 332,
        // and one narrower than 148 gives 0.
        if (mc.level != null && mc.gui.screen() instanceof TrySkillsScreen) {
            return Math.max(0, g.guiWidth() - 148);
        }
        return 0;
    }

    /** Scales by room / guiWidth around the pivot (guiWidth/2, y) and moves that pivot to
     *  (148 + room/2, y), the middle of the play room. */
    @Unique
    private void minecontrol$center(GuiGraphicsExtractor g, float y) {
        // Reset before any early return or exception so back() never pops a matrix this call did
        // not push.
        minecontrol$moved = false;
        try {
            float room = minecontrol$room(g);
            if (room <= 0) return;
            int w = g.guiWidth();
            // With w = 480 the room is 332 and s is about 0.692, so the old center x 240 lands at
            // 148 + 166 = 314.
            float s = room / w;
            g.pose().pushMatrix();
            g.pose().translate(148 + room / 2f, y);
            g.pose().scale(s, s);
            g.pose().translate(-w / 2f, -y);
            minecontrol$moved = true;
        } catch (Throwable ignored) {}
    }

    @Unique
    private void minecontrol$back(GuiGraphicsExtractor g) {
        if (!minecontrol$moved) return;
        minecontrol$moved = false;
        // Undoes the pushMatrix from the matching HEAD handler.
        g.pose().popMatrix();
    }

    /**
     * With require = 0 and expect = 0 a missing target method is not an error; that element is
     * simply not moved.
     */
    @Inject(method = "extractTitle", at = @At("HEAD"), require = 0, expect = 0)
    private void minecontrol$titleBesidePanel(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        // Pivot at mid height so the title keeps its vertical center while shrinking.
        minecontrol$center(g, g.guiHeight() / 2f);
    }
    @Inject(method = "extractTitle", at = @At("RETURN"), require = 0, expect = 0)
    private void minecontrol$titleBesidePanelEnd(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        minecontrol$back(g);
    }

    @Inject(method = "extractOverlayMessage", at = @At("HEAD"), require = 0, expect = 0)
    private void minecontrol$lineBesidePanel(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        // Pivot 68 above the bottom, so the line at that height keeps its y.
        minecontrol$center(g, g.guiHeight() - 68f);
    }
    @Inject(method = "extractOverlayMessage", at = @At("RETURN"), require = 0, expect = 0)
    private void minecontrol$lineBesidePanelEnd(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        minecontrol$back(g);
    }

    @Inject(method = "extractBossOverlay", at = @At("HEAD"), require = 0, expect = 0)
    private void minecontrol$bossBarBesidePanel(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        // Pivot at y = 0 keeps the boss bar on the top edge.
        minecontrol$center(g, 0f);
    }
    @Inject(method = "extractBossOverlay", at = @At("RETURN"), require = 0, expect = 0)
    private void minecontrol$bossBarBesidePanelEnd(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        minecontrol$back(g);
    }

    @Inject(method = "extractChat", at = @At("HEAD"), require = 0, expect = 0)
    private void minecontrol$chatBesidePanel(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        minecontrol$moved = false;
        try {
            float room = minecontrol$room(g);
            if (room <= 0) return;
            // Chat uses the same room / guiWidth factor but scales around its left edge point (0,
            // baseY), which moves to x = 148; with w = 480, a chat x of 100 is drawn at about 148
            // + 69.
            float ccaledScale = room / g.guiWidth();
            float baseY = g.guiHeight() - 40;
            g.pose().pushMatrix();
            g.pose().translate(148, baseY);
            g.pose().scale(ccaledScale, ccaledScale);
            g.pose().translate(0, -baseY);
            minecontrol$moved = true;
        } catch (Throwable ignored) {}
    }
    @Inject(method = "extractChat", at = @At("RETURN"), require = 0, expect = 0)
    private void minecontrol$chatBesidePanelEnd(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        minecontrol$back(g);
    }

    /** Shrinks the hotbar and its decorations to fit the play room (never enlarging them) and
     *  centers them at the bottom of it. */
    @Inject(method = "extractHotbarAndDecorations", at = @At("HEAD"), require = 0, expect = 0)
    private void minecontrol$hotbarBesidePanel(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        minecontrol$moved = false;
        try {
            float room = minecontrol$room(g);
            if (room <= 0) return;
            // Capped at 1 so it only shrinks: room 332 gives 1, room 93 gives 0.5.
            float ccaledScale = Math.min(1f, room / 186f);
            int w = g.guiWidth();
            int h = g.guiHeight();
            g.pose().pushMatrix();
            // The bottom-center point (w/2, h) moves to the middle of the room at the same bottom
            // edge.
            g.pose().translate(148 + room / 2f, h);
            g.pose().scale(ccaledScale, ccaledScale);
            g.pose().translate(-w / 2f, -h);
            minecontrol$moved = true;
        } catch (Throwable ignored) {}
    }
    @Inject(method = "extractHotbarAndDecorations", at = @At("RETURN"), require = 0, expect = 0)
    private void minecontrol$hotbarBesidePanelEnd(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        minecontrol$back(g);
    }
}
