/*
 * Clicks through the custom main menu and checks which screen each mode card and footer button
 * opens, and how a BlockBusters run in progress changes its card. Two helpers read the current
 * screen: its widget labels, and the texts it draws on its own. Each test saves and restores the
 * config values it changes.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.IntroScreen;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.WorldListScreen;

class MainMenuTest {
    static List<String> buttons() {
        // Collects the labels of the screen's widget children in child order, skipping any other
        // children.
        return TestGame.screen().children().stream().filter(c -> c instanceof AbstractWidget)
                .map(c -> ((AbstractWidget) c).getMessage().getString()).toList();
    }

    static List<String> drawn() {
        // Draws only the screen, without the HUD, into a frame of the screen's size.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(TestGame.screen().width, TestGame.screen().height);
        TestGame.screen().extractRenderState(g, -1, -1, 0);
        return g.texts;
    }

    @Test
    void modeCardsOpenTheirIntroOrWorldListAndTheFooterOpensItsScreens() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        boolean hidden = cfg.isModeBriefHidden("fill_the_pit");
        try {
            // With the brief shown, the Fill the Pit card must open its intro first.
            cfg.setModeBriefHidden("fill_the_pit", false);
            TestGame.mc.setScreenAndShow(new MainMenuScreen());
            TestGame.act("click Fill the Pit");
            assertInstanceOf(IntroScreen.class, TestGame.screen());
            TestGame.act("click Back");
            TestGame.act("click Play with Skills");
            assertInstanceOf(WorldListScreen.class, TestGame.screen());
            assertEquals("Play with Skills", TestGame.screen().getTitle().getString());
            TestGame.act("click Back");
            // Back returns to the menu each time, so the next click finds the footer buttons.
            TestGame.act("click Other worlds");
            assertInstanceOf(SelectWorldScreen.class, TestGame.screen());
            // Escape leaves the vanilla world list and returns to the menu for the Options click.
            TestGame.act("key escape");
            TestGame.act("click Options");
            assertInstanceOf(OptionsScreen.class, TestGame.screen());
        } finally {
            cfg.setModeBriefHidden("fill_the_pit", hidden);
        }
    }

    @Test
    void aBlockBustersRunInProgressBadgesItsCardSkipsTheIntroAndResumes() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        String run = cfg.activeChallengeWorld;
        boolean hidden = cfg.isModeBriefHidden("challenge");
        try {
            TestGame.newWorld("BlockBusters");
            // Records the world the BlockBusters run lives in, before another mode's world is
            // opened.
            String world = cfg.activeChallengeWorld;
            TestGame.newWorld("Play with Skills");
            cfg.setModeBriefHidden("challenge", false);
            TestGame.mc.setScreenAndShow(new MainMenuScreen());
            TestGame.ticks(1);
            assertTrue(drawn().contains("RUN IN PROGRESS"));
            // The brief is not hidden, yet the card goes straight to the world list because a run
            // is in progress.
            TestGame.act("click BlockBusters");
            assertInstanceOf(WorldListScreen.class, TestGame.screen());
            TestGame.act("click Resume run");
            TestGame.ticks(2);
            assertNull(TestGame.screen());
            // The running server's save folder must be the recorded run world.
            assertTrue(TestGame.mc.getSingleplayerServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .toAbsolutePath().normalize().endsWith(world));
        } finally {
            cfg.activeChallengeWorld = run;
            cfg.setModeBriefHidden("challenge", hidden);
            // RunStatus caches run details, so its cache is cleared after activeChallengeWorld is
            // put back.
            stream.landmark.minecontrol.snapshot.RunStatus.invalidateCache();
        }
    }
}
