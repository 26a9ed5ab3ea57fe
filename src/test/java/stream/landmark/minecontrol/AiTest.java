package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.animal.cow.Cow;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.snapshot.BotController;
import stream.landmark.minecontrol.snapshot.ChatReactor;
import stream.landmark.minecontrol.snapshot.Narrator;
import stream.landmark.minecontrol.snapshot.StubBuild;
import stream.landmark.minecontrol.snapshot.VoiceCommands;

/** The model is not in this build: chat, voice and narration each reach their "not in this build" path. */
class AiTest {
    @Test
    void aViewersChatLineFromTheBridgeStopsAtTheMissingModel() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        try {
            BotController.stop(true);
            TestGame.bridge.queueChat("bob", "mine @stone");
            // Events arrive in order: once the redeem after it has run, the chat line was handed on.
            TestGame.bridge.queueRedeem("cow_cow_cow", "bob", 1);
            assertTrue(TestGame.tickUntil(400, () -> !TestGame.level().getEntitiesOfClass(Cow.class,
                    TestGame.player().getBoundingBox().inflate(64), c -> true).isEmpty()));
            TestGame.ticks(5);
            assertEquals(0, ChatReactor.requestCount);
            assertFalse(BotController.status.startsWith("bob:"));
        } finally {
            BotController.resume();
            TestGame.ticks(2);
        }
    }

    @Test
    void aViewersVoiceControlRedeemIsNarratedAndAsksForARunThatTheMissingModelTurnsDown() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        TestGame.bridge.queueRedeem("voice_control", "fay", 1);
        assertTrue(TestGame.tickUntil(400, () -> Minecraft.messages.contains(
                "[chat] \u00a7cVoice Control from fay didn't start. The local AI isn't installed.")));
        assertEquals("fay", Narrator.redemption.user());
        assertEquals("Voice Control", Narrator.redemption.what());
    }

    @Test
    void withoutTheModelNothingParsesSpeaksOrStarts() {
        assertNull(VoiceCommands.parseUtterance("mine the stone then jump"));
        assertNull(StubBuild.synthesize("hello", "1.0"));
        assertEquals("not in this build", assertThrows(IOException.class, StubBuild::start).getMessage());
        assertEquals("Local AI needs Windows", BotController.statusText("ready"));
    }
}
