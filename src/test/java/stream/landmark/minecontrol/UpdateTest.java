/*
 * Makes the bridge offer update versions and checks what the update check finds and what the menu
 * shows. Each offer runs checks until one started after it has finished, and then reads the latest
 * version found. Version cases show that numbers are compared as numbers. A second part runs
 * SwapHelper in its own JVM and checks that it replaces the jar only once the watched process has
 * exited.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.net.SwapHelper;
import stream.landmark.minecontrol.snapshot.ConfirmScreen;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.UpdateCheck;

class UpdateTest {
    /** The bridge offers that version; returns what a check started after that found. */
    private static UpdateCheck.UpdateInfo offer(ModConfig config, String version) {
        // The offer has an empty download URL; only the version is used here.
        TestGame.bridge.operator("update {\"version\":\"" + version + "\",\"download_url\":\"\"}");
        for (int round = 0; round < 2; round++) { // the second check surely started after the offer
            long t0 = System.currentTimeMillis();
            // A round ends once the config records a check time later than the round's start, up
            // to 400 ticks.
            assertTrue(TestGame.tickUntil(400, () -> { UpdateCheck.check(config); return config.updateCheckAt > t0; }));
        }
        // Null means the offered version was not newer.
        return UpdateCheck.latest;
    }

    @Test
    void theMainMenuOffersANewerVersionFoundAtTheBridge() {
        TestGame.start();
        ModConfig config = MineControlClient.instance.getConfig();
        try {
            // The menu shows the number without the "v" prefix and without the "+mc" suffix.
            TestGame.bridge.operator("update {\"version\":\"v1.2.0+mc1.21\",\"download_url\":\"\"}");
            TestGame.mc.setScreenAndShow(new MainMenuScreen());
            assertTrue(TestGame.tickUntil(400, () -> TestGame.screen().children().stream().anyMatch(c ->
                    c instanceof net.minecraft.client.gui.components.AbstractWidget w && w.getMessage().getString().equals("Update"))));
            TestGame.act("click Update");
            assertInstanceOf(ConfirmScreen.class, TestGame.screen());
            assertEquals("MineControl 1.2.0 is out.", TestGame.screen().getTitle().getString());
        } finally {
            // Offering 1.0.0 at the end resets the shared check result to no update, and the test
            // asserts it.
            assertNull(offer(config, "1.0.0"));
        }
    }

    @Test
    void onlyAHigherVersionNumberIsNewer() {
        TestGame.start();
        ModConfig config = MineControlClient.instance.getConfig();
        try {
            // Parts compare as numbers: 1.0.10 is newer, 0.10.0 is not, a capital V is accepted,
            // and neither 1.0 nor a different +suffix counts as newer.
            assertNotNull(offer(config, "1.0.10"));
            assertNotNull(offer(config, "V1.1"));
            assertNull(offer(config, "1.0"));
            assertNull(offer(config, "1.0.0+mc1.22"));
            assertNull(offer(config, "0.10.0"));
        } finally {
            offer(config, "1.0.0");
        }
    }

    private static Process swap(long gamePid, Path current, Path staged) throws Exception {
        // Uses the current Java home and the classpath entry that holds SwapHelper; its arguments
        // are the pid to wait on, the jar to replace, the staged jar and the target path.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Path.of(SwapHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                SwapHelper.class.getName(), String.valueOf(gamePid), current.toString(), staged.toString(), current.toString())
                .redirectErrorStream(true).start();
    }

    @Test
    void theSwapHelperReplacesTheJarOnlyAfterTheGameExits() throws Exception {
        Path dir = Files.createTempDirectory("swap");
        Path current = Files.writeString(dir.resolve("minecontrol.jar"), "old build");
        Path staged = Files.writeString(dir.resolve("minecontrol-update.jar"), "new build");
        // A sleeping process gives the helper a live pid to wait on.
        Process game = new ProcessBuilder("sleep", "60").start();
        Process helper = swap(game.pid(), current, staged);
        Thread.sleep(700);
        // After 700 ms with that process still alive, the jar is unchanged.
        assertEquals("old build", Files.readString(current));
        game.destroy();
        // Once the process is killed, the helper must finish within 30 s, move the staged jar in
        // and leave no .old backup.
        assertTrue(helper.waitFor(30, TimeUnit.SECONDS));
        assertEquals("new build", Files.readString(current));
        assertFalse(Files.exists(staged));
        assertFalse(Files.exists(dir.resolve("minecontrol.jar.old")));

        // An unreadable staged jar moves nothing.
        assertTrue(swap(game.pid(), current, dir.resolve("missing.jar")).waitFor(30, TimeUnit.SECONDS));
        // That process has already exited, so this run fails only because the staged file is
        // missing.
        assertEquals("new build", Files.readString(current));
        assertFalse(Files.exists(dir.resolve("minecontrol.jar.old")));
    }
}
