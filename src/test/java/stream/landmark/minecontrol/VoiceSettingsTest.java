/*
 * Drives the settings screens through TestGame. On a platform without the local model, the Voice &
 * AI screen should show a disabled notice and the bridge heartbeat should report AI health as
 * unsupported. The test also checks that the "Every word counts" toggle is saved to the config
 * file, and that training from the examples screen finishes and re-enables its button. The toggle
 * is flipped back in finally, so the saved config ends as it began.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ExamplesScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.SettingsScreen;
import stream.landmark.minecontrol.snapshot.VoiceHead;
import stream.landmark.minecontrol.snapshot.VoiceSettingsScreen;

class VoiceSettingsTest {
    /**
     * Returns the first widget on the current screen whose text equals the label exactly, or null.
     * Callers that may see no match check for null.
     */
    private static AbstractWidget button(String label) {
        return TestGame.screen().children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(label))
                .map(c -> (AbstractWidget) c).findFirst().orElse(null);
    }

    @Test
    void voiceSettingsSayTheModelIsAbsentAndSaveTheirToggles() throws InterruptedException {
        TestGame.start();
        MineControlClient client = MineControlClient.instance;
        ModConfig config = client.getConfig();
        TestGame.mc.setScreenAndShow(new SettingsScreen(null, config, () -> {}, client.getHudState()));
        TestGame.act("click Voice & AI");
        assertInstanceOf(VoiceSettingsScreen.class, TestGame.screen());
        assertFalse(button("AI features need Windows").active);
        // Waits up to 200 ticks for a heartbeat, recorded by the test bridge, whose JSON body
        // carries the unsupported state.
        assertTrue(TestGame.tickUntil(200, () -> TestGame.bridge.received.stream().anyMatch(r ->
                r.startsWith("POST /session/heartbeat") && r.contains("\"ai_health\":{\"state\":\"unsupported\""))));
        boolean everything = config.voiceEverything;
        try {
            TestGame.act("click Every word counts: " + (everything ? "On" : "Off"));
            // Reloads from disk, so this proves the toggle was saved and not only changed in
            // memory.
            assertEquals(!everything, ModConfig.load().voiceEverything);
            TestGame.act("click What you said");
            assertInstanceOf(ExamplesScreen.class, TestGame.screen());
            TestGame.mc.act("click Train on this");
            // Training ends before the next tick, as it does without the model.
            for (int i = 0; i < 200 && VoiceHead.training; i++) Thread.sleep(10);
            assertTrue(TestGame.tickUntil(5, () -> button("Train on this") != null && button("Train on this").active));
            TestGame.act("click Done");
            assertInstanceOf(VoiceSettingsScreen.class, TestGame.screen());
        } finally {
            // After the flip the button shows the opposite state, so this label clicks it back.
            TestGame.act("click Every word counts: " + (everything ? "Off" : "On"));
        }
        assertEquals(everything, ModConfig.load().voiceEverything);
        TestGame.act("click Done");
        assertInstanceOf(SettingsScreen.class, TestGame.screen());
    }
}
