/*
 * Checks what the streamer HUD draws by building frames the way the game does and reading back the
 * recorded texts and their positions. Tests act through TestGame, queue redeems on the test bridge
 * and change the shared ModConfig, restoring what they change in finally.
 * HudOverlay.elementBounds, keyed by element name, is read to tell whether a panel is laid out.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.BossEvent;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.*;

class HudTest {
    /** One frame as the game draws it: the HUD, then the open screen and what draws after it. */
    static GuiGraphicsExtractor frame() {
        var w = TestGame.mc.getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        TestGame.mc.gui.hud.extractRenderState(g, new DeltaTracker() {});
        var screen = TestGame.screen();
        if (screen != null) {
            screen.extractRenderState(g, -1, -1, 0);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, -1, -1, 0);
        }
        return g;
    }

    static float textY(GuiGraphicsExtractor g, String text) {
        // texts and textAt are parallel lists. indexOf takes the first drawing of a string, so a
        // repeated text reports its first position.
        int i = g.texts.indexOf(text);
        assertTrue(i >= 0, text + " not drawn in " + g.texts);
        return g.textAt.get(i).y;
    }

    @Test
    void redeemsAndMiningShowOnTheStreamerHud() {
        TestGame.start();
        TestGame.newWorld("BlockBusters");
        ControlState state = MineControlClient.instance.getHudState();
        MineControlClient.instance.clearSkills();
        TestGame.bridge.queueRedeem("cow_cow_cow", "hud_carol", 1);
        TestGame.bridge.queueRedeem("cow_cow_cow", "hud_carol", 1);
        TestGame.bridge.queueRedeem("explode_next_block", "hud_dave", 1);
        assertTrue(TestGame.tickUntil(400, () -> frame().texts.containsAll(List.of("hud_carol", "hud_dave"))
                && MineControlClient.instance.getApiClient().isConnected()));
        List<String> texts = frame().texts;
        // Both cow redeems come from the same viewer, and the entry right after that name is the
        // badge, which should read 2.
        assertEquals("2", texts.get(texts.indexOf("hud_carol") + 1), "carol's streak badge counts 2");
        assertTrue(HudOverlay.elementBounds.containsKey("explosions"));
        assertFalse(texts.contains("Offline"));

        TestGame.act("break 4 -61 4");
        assertEquals(1, state.blocksMined);
        assertTrue(state.goal > 1 && state.challenge);
        // After the break, the explosions panel must drop out of the layout within 40 ticks.
        assertTrue(TestGame.tickUntil(40, () -> !HudOverlay.elementBounds.containsKey("explosions")));
    }

    /** The text drawn in the middle of the screen, where the crosshair is, or null. */
    static String atCrosshair() {
        GuiGraphicsExtractor g = frame();
        for (int i = 0; i < g.texts.size(); i++) {
            var at = g.textAt.get(i);
            // Near the centre means within 30 units across and 10 units down of half the GUI size.
            // The first such text is returned.
            if (Math.abs(at.x - g.guiWidth() / 2f) < 30 && Math.abs(at.y - g.guiHeight() / 2f) < 10) return g.texts.get(i);
        }
        return null;
    }

    @Test
    void hitsLeftReplaceTheCrosshairWhenTheExplosionsPanelIsOffThenFadeAfterTheLast() throws Exception {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        ModConfig config = MineControlClient.instance.getConfig();
        ModConfig.HudPlacement before = config.getHudPlacement("explosions");
        try {
            config.explosionsOnCrosshair = true;
            // Turns the explosions panel off, so the remaining hits show at the crosshair instead.
            config.setHudPlacement("explosions", new ModConfig.HudPlacement(false, 0, 0));
            MineControlClient.instance.clearSkills();
            TestGame.bridge.queueRedeem("explode_next_block", "hud_fay", 1);
            TestGame.bridge.queueRedeem("explode_next_block", "hud_gus", 1);
            assertTrue(TestGame.tickUntil(400, () -> "2".equals(atCrosshair())));
            TestGame.act("break 4 -61 4");
            assertEquals("1", atCrosshair());
            TestGame.act("break 8 -61 8");
            // With two hits queued, the first break leaves 1. After the second break the 1 stays
            // briefly, and the 300 ms wait then clears it.
            assertEquals("1", atCrosshair(), "the counter lingers a moment after the last hit");
            Thread.sleep(300);
            assertNull(atCrosshair());
        } finally {
            config.explosionsOnCrosshair = false;
            // A placement that did not exist before is removed rather than saved back, which
            // leaves the layout as it was.
            if (before == null) config.hudLayout.remove("explosions");
            else config.setHudPlacement("explosions", before);
        }
    }

    @Test
    void toastClearsTheGoalPanelOrTheBossBarsThenExpires() throws Exception {
        TestGame.start();
        TestGame.newWorld("BlockBusters");
        TestGame.ticks(2);
        ToastOverlay.show("hello viewers");
        int[] goal = HudOverlay.elementBounds.get("goal");
        // Index 1 plus index 3 of the goal bounds is taken as the panel's lower edge, and the
        // toast must be drawn below it.
        assertTrue(textY(frame(), "hello viewers") > goal[1] + goal[3]);

        EffectUtils.BossBarHandle bar = EffectUtils.createBossBar("boss", BossEvent.BossBarColor.PURPLE, null).addPlayer(TestGame.player());
        // M opens a screen while the boss bar shows. Closing the bar must then shift the toast up
        // by exactly 17.
        TestGame.act("key M");
        assertNotNull(TestGame.screen());
        float withBar = textY(frame(), "hello viewers");
        bar.close();
        assertEquals(19 - 2, withBar - textY(frame(), "hello viewers"), 0.01);
        TestGame.act("key escape");

        // After 3.1 seconds the toast has expired and is no longer drawn.
        Thread.sleep(3100);
        assertFalse(frame().texts.contains("hello viewers"));
    }
}
