/*
 * Checks the guards around an unfinished BlockBusters run. Deleting the run world from the world
 * list asks first, and Keep leaves it on disk. Playing another world asks whether to resume the
 * run or open anyway. Both tests create worlds through WorldScreensTest.create, which changes
 * activeChallengeWorld, so they save that field and put it back in finally along with
 * RunStatus.invalidateCache().
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ConfirmScreen;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.RunStatus;

class WorldGuardTest {
    /**
     * Reaches the vanilla world selection screen through the main menu's Other worlds button.
     */
    static void otherWorlds() {
        TestGame.mc.setScreenAndShow(new MainMenuScreen());
        TestGame.act("click Other worlds");
        assertInstanceOf(SelectWorldScreen.class, TestGame.screen());
    }

    @Test
    void deletingARunsWorldAsksFirstAndKeepLeavesIt() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        String run = cfg.activeChallengeWorld;
        try {
            WorldScreensTest.create("BlockBusters", "Doomed run");
            otherWorlds();
            TestGame.act("click Delete Doomed run");
            assertInstanceOf(ConfirmScreen.class, TestGame.screen());
            // Keep returns to the list with the world still present; the second Delete, confirmed,
            // removes it.
            TestGame.act("click Keep");
            assertInstanceOf(SelectWorldScreen.class, TestGame.screen());
            assertTrue(TestGame.mc.getLevelSource().levelExists("Doomed run"));
            TestGame.act("click Delete Doomed run");
            TestGame.act("click Delete");
            assertFalse(TestGame.mc.getLevelSource().levelExists("Doomed run"));
        } finally {
            cfg.activeChallengeWorld = run;
            // Clears what RunStatus cached during the test, after the field has been put back.
            RunStatus.invalidateCache();
        }
    }

    @Test
    void leavingAnUnfinishedRunForAnotherWorldAsksToResumeOrOpenAnyway() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        String run = cfg.activeChallengeWorld;
        try {
            WorldScreensTest.create("BlockBusters", "Open run");
            WorldScreensTest.create("Play with Skills", "Side world");
            otherWorlds();
            TestGame.act("click Play Side world");
            // The confirm title names the run's mode.
            assertEquals("Leave your BlockBusters run?", TestGame.screen().getTitle().getString());
            TestGame.act("click Resume run");
            TestGame.ticks(2);
            assertEquals("Open run", WorldScreensTest.playing());
            otherWorlds();
            TestGame.act("click Play Side world");
            TestGame.act("click Open anyway");
            TestGame.ticks(2);
            assertEquals("Side world", WorldScreensTest.playing());
            otherWorlds();
            // Opening the run world itself passes straight through, without a prompt.
            TestGame.act("click Play Open run");
            TestGame.ticks(2);
            assertEquals("Open run", WorldScreensTest.playing());
        } finally {
            cfg.activeChallengeWorld = run;
            RunStatus.invalidateCache();
        }
    }
}
