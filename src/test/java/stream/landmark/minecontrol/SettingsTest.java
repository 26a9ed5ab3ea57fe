/*
 * Tests for the settings screen opened with the M key and its saved config. TestGame.act sends key
 * presses and clicks by button label, and saved() reads the config file, so each change is checked
 * on disk. The tests cover toggles, the Try Skills screen, an unreadable config file left as it
 * is, leaving Parkour behind a confirm step, and dragging, scaling, hiding and resetting a HUD
 * element. Tests that change the client's shared ModConfig restore it in finally and save it, so
 * the next test starts from the usual values.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.HudLayoutScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.ParkourCourse;
import stream.landmark.minecontrol.snapshot.SettingsScreen;
import stream.landmark.minecontrol.snapshot.TrySkillsScreen;

class SettingsTest {
    static JsonObject saved() throws Exception {
        return TestGame.savedConfig();
    }

    static void openSettings() {
        TestGame.act("key M");
        assertInstanceOf(SettingsScreen.class, TestGame.screen());
    }

    @Test
    void settingsKeyOpensTheScreenWhoseChoicesAreSaved() throws Exception {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        TestGame.newWorld("Play with Skills");
        try {
            openSettings();
            // Opening Panel must show a Crosshair button and already have explosionsOnCrosshair
            // saved as true.
            TestGame.act("click Panel");
            assertTrue(MainMenuTest.buttons().contains("Crosshair"));
            assertTrue(saved().get("explosionsOnCrosshair").getAsBoolean());
            // The button matching ": " turns the HUD off, both in the live HUD state and in the
            // saved file.
            TestGame.act("click : ");
            assertFalse(MineControlClient.instance.getHudState().active);
            assertFalse(saved().get("hudEnabled").getAsBoolean());
            TestGame.act("click Try Skills");
            assertInstanceOf(TrySkillsScreen.class, TestGame.screen());
            // The first Done leaves Try Skills and the second closes settings, leaving no screen.
            TestGame.act("click Done");
            TestGame.act("click Done");
            assertNull(TestGame.screen());
        } finally {
            // Puts back the crosshair flag, the HUD switch and the explosions layout entry, then
            // saves, so the file matches its usual state.
            cfg.explosionsOnCrosshair = false;
            cfg.hudEnabled = MineControlClient.instance.getHudState().active = true;
            cfg.hudLayout.remove("explosions");
            cfg.save();
        }
    }

    @Test
    void aConfigFileThatCannotBeReadIsKeptAsItIs() throws Exception {
        TestGame.start();
        Path file = ModConfig.getConfigPath();
        String before = Files.readString(file);
        try {
            // Writes truncated JSON that cannot be parsed.
            Files.writeString(file, "{\"token\": \"dev-token\",");
            ModConfig.load().save(); // the update check saves the config it was given
            assertEquals("{\"token\": \"dev-token\",", Files.readString(file));
        } finally {
            Files.writeString(file, before);
        }
    }

    @Test
    void leavingAnArenaModeConfirmsAndReturnsToSkills() throws Exception {
        TestGame.start();
        TestGame.newWorld("Parkour");
        openSettings();
        // Back on the confirm step must cancel, so the mode is still parkour.
        TestGame.act("click Leave Parkour");
        TestGame.act("click Back");
        assertEquals("parkour", MineControlClient.instance.getConfig().mode);
        // Confirming with Leave returns to settings, saves casual as the mode, and shows the
        // skills-only Voice & AI button.
        TestGame.act("click Leave Parkour");
        TestGame.act("click Leave");
        assertInstanceOf(SettingsScreen.class, TestGame.screen());
        assertEquals("casual", saved().get("mode").getAsString());
        assertTrue(MainMenuTest.buttons().contains("Voice & AI"));
        TestGame.act("click Done");
        // The open world goes back to skills: its course stops and the world is recorded so.
        TestGame.ticks(2);
        // Two ticks after the screen closes, the course must have stopped and the HUD must be in
        // casual mode.
        assertFalse(ParkourCourse.isActive());
        assertEquals("casual", MineControlClient.instance.getHudState().mode);
        // worldModes is keyed by the last part of the world's normalized root path, that is, its
        // folder name.
        String world = TestGame.mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
        assertEquals("casual", saved().getAsJsonObject("worldModes").get(world).getAsString());
    }

    @Test
    void hudLayoutDragScaleHideAndResetAreSaved() throws Exception {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        TestGame.newWorld("Play with Skills");
        try {
            openSettings();
            TestGame.act("click HUD layout");
            assertInstanceOf(HudLayoutScreen.class, TestGame.screen());
            var screen = TestGame.screen();
            // Draws the screen once, with the mouse placed off screen, to learn where the "Goal"
            // label is.
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
            screen.extractRenderState(g, -1, -1, 0);
            var label = g.textAt.get(g.texts.indexOf("Goal"));
            // The element box is taken to start 12 left of and 2 above its label.
            int x = (int) label.x - 12, y = (int) label.y - 2;
            // Grabs the box 1 right of and 11 below its corner, then drags to (101, 111), so the
            // corner lands at (100, 100), which is what must be saved.
            screen.mouseClicked(new MouseButtonEvent(x + 1, y + 11, 0), false);
            screen.mouseDragged(new MouseButtonEvent(101, 111, 0), 101 - x, 111 - y);
            screen.mouseReleased(new MouseButtonEvent(101, 111, 0));
            JsonObject goal = saved().getAsJsonObject("hudLayout").getAsJsonObject("goal");
            assertEquals(100, goal.get("x").getAsInt());
            assertEquals(100, goal.get("y").getAsInt());
            // One press of + is expected to save a scale of 1.1.
            TestGame.act("click +");
            assertEquals(1.1f, saved().getAsJsonObject("hudLayout").getAsJsonObject("goal").get("scale").getAsFloat(), 0.001f);
            TestGame.act("click Hide");
            assertFalse(saved().getAsJsonObject("hudLayout").getAsJsonObject("goal").get("enabled").getAsBoolean());
            // After two Reset clicks, hudLayout must have no entries left.
            TestGame.act("click Reset");
            TestGame.act("click Reset");
            assertEquals(0, saved().getAsJsonObject("hudLayout").size());
            TestGame.act("click Done");
            assertInstanceOf(SettingsScreen.class, TestGame.screen());
            TestGame.act("click Done");
        } finally {
            cfg.hudLayout.clear();
            cfg.save();
        }
    }
}
