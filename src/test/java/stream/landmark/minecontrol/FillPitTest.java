/*
 * Plays Fill the Pit in a test world. A helper places iron blocks inside the pit's bounds, and the
 * tests then tick the game and check the win count, the TNT a viewer redeem drops, and the end of
 * the game at the goal. The pit's geometry comes from FillPit.getBounds, which each helper reads
 * afresh.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ControlState;
import stream.landmark.minecontrol.snapshot.FillPit;
import stream.landmark.minecontrol.snapshot.ModConfig;

class FillPitTest {
    /** Fills the pit's footprint layer by layer, as the player placing blocks would, up to count blocks. */
    static void fill(int count) {
        int[] b = FillPit.getBounds(); // cx, cz, half, floorY, topY
        int placed = 0;
        // Layers go from the bottom up, with x as the outer loop and z as the inner one, so a
        // count below the volume fills whole lower layers first. With half 2, a count of 30 fills
        // the 25-block bottom layer and 5 blocks of the next. Each call starts again from the
        // floor.
        for (int y = b[3]; y < b[4]; y++)
            for (int dx = -b[2]; dx <= b[2]; dx++)
                for (int dz = -b[2]; dz <= b[2]; dz++)
                    if (placed++ < count) TestGame.level().setBlock(new BlockPos(b[0] + dx, y, b[1] + dz), Blocks.IRON_BLOCK.defaultBlockState(), 3);
    }

    static long volume() {
        int[] b = FillPit.getBounds();
        // Computed in long. With half 2 and a depth of 4 this is 5 times 5 times 4, which is 100.
        return (2L * b[2] + 1) * (2L * b[2] + 1) * (b[4] - b[3]);
    }

    @Test
    void aFilledPitScoresAWinAndAViewerRedeemDropsTnt() {
        TestGame.start();
        ServerPlayer player = TestGame.newWorld("Fill the Pit");
        assertTrue(FillPit.isActive());
        assertEquals(GameType.CREATIVE, player.gameMode());
        int[] b = FillPit.getBounds();
        assertTrue(TestGame.level().getBlockState(new BlockPos(b[0], b[3] - 1, b[1])).is(Blocks.BEDROCK));

        TestGame.bridge.queueRedeem("zap", "hal", 1);
        // Waits up to 400 ticks for primed TNT within 128 blocks of the player.
        assertTrue(TestGame.tickUntil(400, () -> !TestGame.level().getEntitiesOfClass(PrimedTnt.class,
                player.getBoundingBox().inflate(128), e -> true).isEmpty()));

        fill((int) volume());
        assertTrue(TestGame.tickUntil(600, () -> ControlState.attempts == 1));
        // The floor centre turning back to air shows the pit was emptied after the win.
        assertTrue(TestGame.level().getBlockState(new BlockPos(b[0], b[3], b[1])).isAir());
    }

    @Test
    void ninetySevenPercentIsNotAWinButNinetyEightIsAndTheGoalEndsTheGame() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        int goal = cfg.fillPitGoalWins;
        // A goal of one win makes the first win end the game. The old value is restored in finally
        // because the config is shared.
        cfg.fillPitGoalWins = 1;
        try {
            ServerPlayer player = TestGame.newWorld("Fill the Pit");
            long v = volume();
            // This uses integer floor. With a volume of 100 it places 97 blocks, and the later
            // ceil(98.0) places 98, one more.
            fill((int) (v * 97 / 100));
            TestGame.ticks(260);
            assertEquals(0, ControlState.attempts);
            fill((int) Math.ceil(v * 0.98));
            assertTrue(TestGame.tickUntil(600, () -> !FillPit.isActive()));
            assertEquals(1, ControlState.attempts);
            assertEquals(GameType.SURVIVAL, player.gameMode());
        } finally {
            cfg.fillPitGoalWins = goal;
        }
    }
}
