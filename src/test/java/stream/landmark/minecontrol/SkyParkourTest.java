/*
 * Drives the parkour mode through TestGame and checks the course it builds. It reads the course's
 * private pad list by reflection, queues viewer redeems on the bridge, and moves the player pad by
 * pad. It then checks that redeems lengthen the course and change the wins goal, that running
 * every pad scores a win, and that a fall puts the player back on the last pad reached.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.snapshot.ControlState;
import stream.landmark.minecontrol.snapshot.ParkourCourse;

class SkyParkourTest {
    @SuppressWarnings("unchecked")
    static List<BlockPos> pads() throws Exception {
        // The field is static, which is why get(null) reads it without an instance; later checks
        // poll the size of this same list object while the course changes it.
        Field f = ParkourCourse.class.getDeclaredField("platforms");
        f.setAccessible(true);
        return (List<BlockPos>) f.get(null);
    }

    @Test
    void runningEveryPadWinsALegAndViewerRedeemsReshapeTheRun() throws Exception {
        TestGame.start();
        ServerPlayer player = TestGame.newWorld("Parkour");
        assertTrue(TestGame.tickUntil(20, ParkourCourse::isActive));
        List<BlockPos> pads = pads();
        // A freshly started course has 100 pads, and the first one is already placed in the world.
        assertEquals(100, pads.size());
        assertFalse(TestGame.level().getBlockState(pads.get(0)).isAir());
        int goal = ParkourCourse.getWinsGoal();

        TestGame.bridge.queueRedeem("parkour_extend_scene", "fay", 1);
        TestGame.bridge.queueRedeem("parkour_add_win", "fay", 1);
        // Extending the scene adds 40 pads (100 to 140), and the add-win redeem raises the goal by
        // exactly one; both have up to 400 ticks to land.
        assertTrue(TestGame.tickUntil(400, () -> pads.size() == 140 && ParkourCourse.getWinsGoal() == goal + 1));
        assertFalse(TestGame.level().getBlockState(pads.get(139)).isAir());

        // Iterates over a copy, so ticks that change the live list cannot disturb the loop.
        for (BlockPos pad : List.copyOf(pads)) {
            // Stands the player one block above the pad, offset one block in x and z from its
            // corner.
            player.teleportTo(pad.getX() + 1.0, pad.getY() + 1, pad.getZ() + 1.0);
            TestGame.ticks(1);
        }
        TestGame.ticks(1);
        // Only the one extra tick after the last pad is needed before the finished run counts as a
        // single win.
        assertEquals(1, ControlState.hits);
        TestGame.bridge.queueRedeem("parkour_remove_win", "gus", 1);
        assertTrue(TestGame.tickUntil(400, () -> ControlState.hits == 0));
    }

    @Test
    void fallingBelowTheLastReachedPadTakesThePlayerBackToIt() throws Exception {
        TestGame.start();
        ServerPlayer player = TestGame.newWorld("Parkour");
        assertTrue(TestGame.tickUntil(20, ParkourCourse::isActive));
        BlockPos second = pads().get(1);
        player.teleportTo(second.getX() + 1.0, second.getY() + 1, second.getZ() + 1.0);
        TestGame.ticks(1);
        // Moves the player 30 blocks aside and 20 below the second pad, which is below the last
        // pad reached.
        player.teleportTo(second.getX() + 30.0, second.getY() - 20, second.getZ());
        TestGame.ticks(1);
        // The player is put back at the pad's x center (x + 0.5) and one block above it; z is not
        // checked.
        assertEquals(second.getX() + 0.5, player.getX(), 0.01);
        assertEquals(second.getY() + 1, player.getY(), 0.01);
    }
}
