/*
 * Tests for client screen effects. Zap, earthquake and distort redeems are queued and read back
 * from the renderer's post effect, the camera's yaw and the HUD text. ScreenShake, DistortEffects
 * and DodgeEffects are also driven directly. cameraToEyes measures the camera's distance from the
 * player's eyes, so third-person zoom and the dodge orbit can be checked and a restored
 * first-person view reads 0. Each test clears its effects in finally so the next one starts plain.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.*;

class ScreenEffectsTest {
    static Camera camera() { return TestGame.mc.gameRenderer.getMainCamera(); }

    /** How far the camera stands from the player's eyes (the camera keeps its place privately). */
    static double cameraToEyes() throws Exception {
        double[] at = new double[3];
        for (int i = 0; i < 3; i++) {
            // Picks the private fields named x, y and z in turn by their one-letter names.
            var f = Camera.class.getDeclaredField("xyz".substring(i, i + 1));
            f.setAccessible(true);
            at[i] = f.getDouble(camera());
        }
        var p = TestGame.mc.player;
        return Math.sqrt(Math.pow(at[0] - p.getX(), 2) + Math.pow(at[1] - p.getEyeY(), 2) + Math.pow(at[2] - p.getZ(), 2));
    }

    @Test
    void redeemsZapShakeAndDistortTheScreen() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        var renderer = TestGame.mc.gameRenderer;
        PostEffectController.clearPostEffect();
        try {
            TestGame.bridge.queueRedeem("zap", "fx_carol", 1);
            // Zap must switch the post effect to minecontrol:electrocuted and then clear it within
            // 400 ticks.
            assertTrue(TestGame.tickUntil(200, () -> Identifier.fromNamespaceAndPath("minecontrol", "electrocuted")
                    .equals(renderer.spectatedEntityPostEffect())));
            assertTrue(TestGame.tickUntil(400, () -> renderer.spectatedEntityPostEffect() == null), "the flash ends");

            TestGame.bridge.queueRedeem("earthquake", "fx_dave", 1);
            // Shaking shows as a camera yaw that differs from the player's own yaw.
            assertTrue(TestGame.tickUntil(400, () -> camera().yRot() != TestGame.mc.player.getYRot()), "the camera shakes");

            TestGame.bridge.queueRedeem("distort", "fx_erin", 1);
            assertTrue(TestGame.tickUntil(200, () -> HudTest.frame().texts.contains("DISTORT")));
            // Distort may work through a post effect or a camera that is not first person, and
            // either one passes.
            assertTrue(renderer.spectatedEntityPostEffect() != null || TestGame.mc.options.getCameraType() != CameraType.FIRST_PERSON);
        } finally {
            MineControlClient.instance.clearSkills();
            TestGame.ticks(2);
        }
    }

    @Test
    void shakeIgnoresFarImpactsAndEndsAfterItsTicks() {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        // The test expects no offset from an impact 100 blocks away at the default radius.
        ScreenShake.addShakeFrom(1.0, 10, player.position().add(100, 0, 0), ScreenShake.DEFAULT_RADIUS);
        TestGame.ticks(1);
        assertNull(ScreenShake.computeOffset());
        // A shake at the player's own spot lasts 10 ticks: one tick in it is active, and nine
        // ticks later it has ended.
        ScreenShake.addShakeNear(1.0, 10, player.position());
        TestGame.ticks(1);
        assertNotNull(ScreenShake.computeOffset());
        TestGame.ticks(9);
        assertNull(ScreenShake.computeOffset());
        // Once the shake is over, the camera yaw must match the player's yaw again.
        assertEquals(TestGame.mc.player.getYRot(), camera().yRot());
    }

    @Test
    void thirdPersonDistortZoomsFarOutKeepsRunningWhenExtendedThenRestoresTheCamera() throws Exception {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        try {
            DistortEffects.startEffect("third_person", 40);
            TestGame.ticks(2);
            assertEquals(CameraType.THIRD_PERSON_BACK, TestGame.mc.options.getCameraType());
            // Third-person distort places the camera 12 blocks from the eyes, within 0.01.
            assertEquals(12.0, cameraToEyes(), 0.01);
            // Starting chaos while third person runs must keep third person on and extend the time
            // left past 2 seconds.
            DistortEffects.startEffect("chaos", 100);
            TestGame.ticks(2);
            assertTrue(DistortEffects.isThirdPerson());
            assertTrue(DistortEffects.getSecondsRemaining() > 2);
            // After 100 more ticks the effect must be over, with first person restored and the
            // camera back at the eyes.
            TestGame.ticks(100);
            assertFalse(DistortEffects.isActive());
            assertEquals(CameraType.FIRST_PERSON, TestGame.mc.options.getCameraType());
            assertEquals(0.0, cameraToEyes(), 0.01);
        } finally {
            DistortEffects.stop();
        }
    }

    @Test
    void dodgeOrbitsTheCameraPosesThePlayerAndItsEndRestoresTheView() throws Exception {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        try {
            DodgeEffects.startDodge(2600L);
            TestGame.ticks(2);
            assertEquals(CameraType.THIRD_PERSON_FRONT, TestGame.mc.options.getCameraType());
            assertEquals(Identifier.fromNamespaceAndPath("minecontrol", "neo_dodge"), TestGame.mc.gameRenderer.spectatedEntityPostEffect());
            double d = cameraToEyes();
            // The dodge camera must orbit between 2.5 and 3.7 blocks from the eyes.
            assertTrue(d > 2.5 && d < 3.7, "orbits the eyes: " + d);
            PlayerModel model = new PlayerModel();
            // Posing a fresh model with no entity must still raise the left arm, which shows as a
            // negative xRot.
            model.setupAnim(null);
            assertTrue(model.leftArm.xRot < 0, "arms go up as the player model is posed");
        } finally {
            DodgeEffects.endEffect();
            TestGame.ticks(3);
        }
        // Three ticks after endEffect the primary timer must be stopped and the view fully
        // restored.
        assertFalse(EffectTimers.isPrimaryRunning());
        assertEquals(CameraType.FIRST_PERSON, TestGame.mc.options.getCameraType());
        assertNull(TestGame.mc.gameRenderer.spectatedEntityPostEffect());
        assertEquals(0.0, cameraToEyes(), 0.01);
    }
}
