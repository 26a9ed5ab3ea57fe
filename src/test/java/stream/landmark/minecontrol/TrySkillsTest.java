package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.entity.animal.cow.Cow;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.SettingsScreen;
import stream.landmark.minecontrol.snapshot.TrySkillsScreen;

/**
 * Opens Try Skills from the settings screen, pages through the list to a skill and clicks it. It
 * then checks that the skill spawns cows near the player and that its HUD title is drawn to the
 * right of the open panel. Once the screen closes, the title returns to the center. Title
 * positions come from rendering one 427 by 240 HUD frame.
 */
class TrySkillsTest {
    private static boolean hasButton(String label) {
        return TestGame.screen().children().stream()
                .anyMatch(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(label));
    }

    /** Titles drawn by the HUD in one frame: their x, or -1 when that title is not drawn. */
    private static float titleX(String text) {
        // One frame at 427 by 240, so the screen center is 213.5.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        TestGame.mc.gui.hud.extractRenderState(g, new DeltaTracker() {});
        // texts and textAt are parallel lists, so the index of the text gives its position.
        int i = g.texts.indexOf(text);
        return i < 0 ? -1 : g.textAt.get(i).x;
    }

    /** The last COW title shown since message number from. */
    private static String lastTitle(int from) {
        synchronized (Minecraft.messages) {
            // Searches backwards, so the newest title wins; substring(8) drops the eight-character
            // "[title] " prefix.
            for (int i = Minecraft.messages.size() - 1; i >= from; i--)
                if (Minecraft.messages.get(i).startsWith("[title] COW")) return Minecraft.messages.get(i).substring(8);
        }
        return null;
    }

    @Test
    void aSkillClickedInThePagedListFiresInTheWorldAndTheHudMovesBesideThePanel() {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        MineControlClient client = MineControlClient.instance;
        // A settings screen with no parent screen and a save callback that does nothing.
        TestGame.mc.setScreenAndShow(new SettingsScreen(null, client.getConfig(), () -> {}, client.getHudState()));
        TestGame.act("click Try Skills");
        assertInstanceOf(TrySkillsScreen.class, TestGame.screen());
        TestGame.act("click Next");
        assertFalse(hasButton("Waving armor stand"), "the next page lists other skills");
        // Pages on at most 10 more times while looking for the cow skill's button.
        for (int page = 0; page < 10 && !hasButton("Cow cow cow"); page++) TestGame.act("click Next");

        int from = Minecraft.messages.size();
        TestGame.act("click Cow cow cow");
        // Cows have to appear within 64 blocks of the player's box.
        assertTrue(TestGame.tickUntil(200, () -> !TestGame.level().getEntitiesOfClass(Cow.class,
                player.getBoundingBox().inflate(64), c -> true).isEmpty()));
        assertTrue(TestGame.tickUntil(20, () -> lastTitle(from) != null));
        String title = lastTitle(from);
        // With the panel open, the title must sit more than 40 px right of the center (253.5).
        assertTrue(titleX(title) > 427 / 2f + 40, "the title stands in the room right of the 148-wide panel");
        TestGame.act("click Done");
        // After Done, the title is centered again at 213.5, within 1 px.
        assertEquals(427 / 2f, titleX(title), 1f);
    }
}
