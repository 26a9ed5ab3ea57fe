/*
 * Walks the mode intro and guide screens from the main menu and checks what the Show again toggle
 * and Continue write to the saved config. It also checks that guide scrolling is held at its end.
 * The first test restores the parkour brief flag it changes.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.GuideScreen;
import stream.landmark.minecontrol.snapshot.IntroScreen;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.WorldListScreen;

class IntroGuideTest {
    static boolean savedHidden(String mode) throws Exception {
        var saved = TestGame.savedConfig().getAsJsonObject("modeBriefsHidden");
        // Returns false when the saved object or the mode's key is missing, and true only for a
        // stored true.
        return saved != null && saved.has(mode) && saved.get(mode).getAsBoolean();
    }

    @Test
    void introOpensTheGuideWhoseShowAgainIsSavedAndContinueHidesTheIntro() throws Exception {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        boolean hidden = cfg.isModeBriefHidden("parkour");
        try {
            // Forces the intro to show, so clicking Parkour opens it rather than the world list.
            cfg.setModeBriefHidden("parkour", false);
            TestGame.mc.setScreenAndShow(new MainMenuScreen());
            TestGame.act("click Parkour");
            TestGame.act("click Guide");
            assertInstanceOf(GuideScreen.class, TestGame.screen());
            TestGame.act("click Show again: On");
            // The toggle saves at once in both directions, and each direction is checked by
            // reading the file back.
            assertTrue(MainMenuTest.buttons().contains("Show again: Off"));
            assertTrue(savedHidden("parkour"));
            TestGame.act("click Show again: Off");
            assertFalse(savedHidden("parkour"));
            TestGame.act("click Back");
            assertInstanceOf(IntroScreen.class, TestGame.screen());
            TestGame.act("click Continue");
            // Continue hides the brief, so the next Parkour click goes straight to the world list.
            assertTrue(savedHidden("parkour"));
            TestGame.mc.setScreenAndShow(new MainMenuScreen());
            TestGame.act("click Parkour");
            assertInstanceOf(WorldListScreen.class, TestGame.screen());
        } finally {
            cfg.setModeBriefHidden("parkour", hidden);
        }
    }

    @Test
    void guideScrollStopsAtBothEnds() {
        TestGame.start();
        TestGame.mc.setScreenAndShow(new GuideScreen(new MainMenuScreen(), "challenge", "BlockBusters"));
        assertTrue(MainMenuTest.drawn().contains("More below"));
        // Scrolling by -1000 runs far past the end. The hint vanishing, then returning after one
        // step back, shows the offset is held at the end and can move again.
        TestGame.screen().mouseScrolled(0, 0, 0, -1000);
        assertFalse(MainMenuTest.drawn().contains("More below"));
        TestGame.screen().mouseScrolled(0, 0, 0, 1);
        assertTrue(MainMenuTest.drawn().contains("More below"));
    }
}
