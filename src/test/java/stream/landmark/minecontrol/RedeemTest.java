/*
 * Checks the simplest redeem path: a cow_cow_cow redeem queued at the bridge must put at least one
 * cow within 64 blocks of the player within 400 ticks.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.entity.animal.cow.Cow;

import org.junit.jupiter.api.Test;

class RedeemTest {
    @Test
    void aRedeemQueuedAtTheBridgeRunsItsEffectOnThePlayer() {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        assertNotNull(player);
        TestGame.bridge.queueRedeem("cow_cow_cow", "carol", 1);
        assertTrue(TestGame.tickUntil(400, () -> !TestGame.level().getEntitiesOfClass(Cow.class,
                player.getBoundingBox().inflate(64), c -> true).isEmpty()));
    }
}
