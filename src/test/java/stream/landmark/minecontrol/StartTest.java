/*
 * Boots the shared game once and checks what startup leaves behind. It looks at the mod's
 * registered blocks and items, the client's config, trackers and redeem list, and the voice
 * settings copied into capture. It also waits for the first bridge traffic and drives the
 * title-screen swap between the mod menu and the vanilla one.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.VoiceCapture;
import stream.landmark.minecontrol.snapshot.VoiceCommands;

class StartTest {
    @Test
    void commonInitRegistersTheSkinBlockAndEquipment() {
        TestGame.start();
        // At least one block and at least 32 items carry the mod's namespace.
        assertTrue(BuiltInRegistries.BLOCK.keySet().stream().anyMatch(id -> id.getNamespace().equals(MineControl.MOD_ID)));
        assertTrue(BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(MineControl.MOD_ID)).count() >= 32);
    }

    @Test
    void clientInitJoinsItsPartsAndLinksToTheBridge() {
        TestGame.start();
        MineControlClient client = MineControlClient.instance;
        assertNotNull(client);
        // The token comes from the config file that TestGame writes before boot.
        assertEquals(TestGame.TOKEN, client.getConfig().token);
        assertNotNull(client.getProgressTracker());
        assertNotNull(client.getDeathTracker());
        assertFalse(client.listRedeems().isEmpty());
        // The saved voice settings (TestGame's config holds other than the defaults) reach voice capture.
        assertEquals(client.getConfig().voiceGain, VoiceCapture.micGain);
        assertEquals(client.getConfig().voiceThresholdDb, VoiceCapture.speechThresholdDb);
        assertEquals(client.getConfig().voiceEverything, VoiceCommands.fuzzyMatching);
        // At least one HUD element is registered under the mod's namespace.
        assertTrue(HudElementRegistry.ELEMENTS.keySet().stream().anyMatch(id -> id.getNamespace().equals(MineControl.MOD_ID)));
        // Up to 200 ticks for a ping, a session heartbeat and a connected API client.
        assertTrue(TestGame.tickUntil(200, () -> TestGame.bridge.received.stream().anyMatch(r -> r.startsWith("GET /ping"))
                && TestGame.bridge.received.stream().anyMatch(r -> r.startsWith("POST /session/heartbeat"))
                && client.getApiClient().isConnected()));
    }

    @Test
    void titleScreenIsSwappedThroughTheMixinAndVanillaMenuKeepsItOnce() {
        TestGame.start();
        // Two ticks after a plain TitleScreen is shown, the mod's main menu has replaced it.
        TestGame.mc.setScreenAndShow(new TitleScreen());
        TestGame.ticks(2);
        assertInstanceOf(MainMenuScreen.class, TestGame.screen());

        TestGame.act("click Vanilla menu");
        // Once the player picks the vanilla menu, the TitleScreen stays and is not swapped again,
        // and it offers a MineControl button to go back.
        assertInstanceOf(TitleScreen.class, TestGame.screen());
        assertTrue(TestGame.screen().children().stream()
                .anyMatch(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals("MineControl")));
        TestGame.act("click MineControl");
        assertInstanceOf(MainMenuScreen.class, TestGame.screen());
    }
}
