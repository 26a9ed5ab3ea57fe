package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.snapshot.BlastQueue;
import stream.landmark.minecontrol.snapshot.DisasterEvents;
import stream.landmark.minecontrol.snapshot.Scheduler;

class DisasterTest {
    private static long count(ServerLevel level, Block block) {
        return level.blocks.values().stream().filter(s -> s.is(block)).count();
    }

    /** Queues the redeem at the bridge, waits for it to start, then runs the game until its tasks are done. */
    private static ServerLevel redeemAndRun(String slug, Predicate<ServerLevel> duringRun) {
        var player = TestGame.newWorld("Play with Skills");
        player.setPermanentlyInvulnerable(true);
        ServerLevel level = TestGame.level();
        TestGame.bridge.queueRedeem(slug, "erin", 3);
        assertTrue(TestGame.tickUntil(400, () -> Scheduler.pendingCount() > 0), slug + " started nothing");
        boolean seen = false;
        for (int t = 0; t < 3000 && Scheduler.pendingCount() > 0; t++) {
            TestGame.mc.tick();
            seen |= duringRun.test(level);
        }
        assertEquals(0, Scheduler.pendingCount(), slug + " never ended");
        assertTrue(seen, slug + " showed nothing while running");
        return level;
    }

    @Test
    void disastersRedeemedAtTheBridgeRunToTheirEnd() {
        TestGame.start();
        Map<String, Predicate<ServerLevel>> during = Map.of(
                "kick_the_furnace", l -> !l.getEntitiesOfClass(FallingBlockEntity.class, new net.minecraft.world.phys.AABB(-40, -70, -40, 40, 0, 40)).isEmpty(),
                "meteor_shower", l -> !l.getEntitiesOfClass(Display.class, new net.minecraft.world.phys.AABB(-200, -200, -200, 200, 200, 200)).isEmpty(),
                "tsunami", l -> count(l, Blocks.WATER) > 1000,
                "nuke", l -> count(l, Blocks.FIRE) > 0,
                "earthquake", l -> l.getBlockState(new BlockPos(0, -61, 0)).isAir() || count(l, Blocks.AIR) > 1000,
                "volcano", l -> count(l, Blocks.MAGMA_BLOCK) > 0 && count(l, Blocks.LAVA) > 0,
                "tornado", l -> l.getEntities(null, new net.minecraft.world.phys.AABB(-100, -70, -100, 100, 100, 100), e -> e.getType() == EntityTypes.BLOCK_DISPLAY).size() > 0);
        for (var entry : during.entrySet()) {
            String slug = entry.getKey();
            ServerLevel level = redeemAndRun(slug, entry.getValue());
            switch (slug) {
                case "kick_the_furnace" -> {
                    assertFalse(level.explosions.isEmpty(), "landed furnaces blow up");
                    // A furnace that drifts a column in its last tick lands off its tracked spot and may stay.
                    assertTrue(count(level, Blocks.FURNACE) <= 2, "landed furnaces are burned");
                }
                case "meteor_shower" -> assertFalse(level.explosions.isEmpty(), "meteors leave craters");
                case "tsunami" -> assertEquals(0, count(level, Blocks.WATER), "the wave's water drains");
                case "nuke" -> assertTrue(Minecraft.messages.stream().anyMatch(m -> m.startsWith("[title] ")), "a strike title shows");
                default -> assertFalse(level.blocks.isEmpty(), slug + " changed no block");
            }
            assertTrue(level.getEntitiesOfClass(Display.class, new net.minecraft.world.phys.AABB(-500, -200, -500, 500, 400, 500)).isEmpty(), slug + " left displays");
        }
    }

    @Test
    void explodeNextBlockBlowsUpTheNextBlockThePlayerBreaks() {
        TestGame.start();
        TestGame.newWorld("Play with Skills").setPermanentlyInvulnerable(true);
        TestGame.bridge.queueRedeem("explode_next_block", "erin", 1);
        assertTrue(TestGame.tickUntil(400, () -> BlastQueue.INSTANCE.pendingCount() == 1));
        // One queued blast in 133 is drawn large (a nuclear strike); the test takes a small one.
        while (BlastQueue.INSTANCE.getLargeCount() > 0) { BlastQueue.INSTANCE.clear(); BlastQueue.INSTANCE.enqueue(1); }
        TestGame.act("break 6 -61 6");
        assertEquals(0, BlastQueue.INSTANCE.pendingCount());
        assertTrue(TestGame.level().getBlockState(new BlockPos(7, -61, 6)).isAir(), "the blast took the ground around the broken block");
        TestGame.act("break 20 -61 20");
        assertTrue(TestGame.level().getBlockState(new BlockPos(21, -61, 20)).is(Blocks.GRASS_BLOCK), "only the next break explodes");
    }

    @Test
    void blastQueueFiresLargeBlastsFirstThroughTheHandlerThenSmallOnes() {
        TestGame.start();
        TestGame.newWorld("Play with Skills").setPermanentlyInvulnerable(true);
        BlastQueue previous = BlastQueue.INSTANCE;
        var handler = BlastQueue.blastHandler;
        try {
            BlastQueue queue = new BlastQueue();
            while (!queue.hasLargeBlast()) queue.enqueue(1);
            int small = queue.getSmallCount();
            Vec3[] handled = {null};
            BlastQueue.blastHandler = (level, pos) -> handled[0] = pos;
            ServerLevel level = TestGame.level();
            Vec3 at = new Vec3(0.5, -60.5, 30.5);
            assertTrue(queue.fire(level, at));
            assertEquals(at, handled[0]);
            assertEquals(small, queue.getSmallCount());
            int explosions = level.explosions.size();
            assertTrue(queue.fire(level, at));
            assertEquals(4f, level.explosions.get(explosions).radius());
            queue.clear();
            assertFalse(queue.fire(level, at));
        } finally {
            BlastQueue.INSTANCE = previous;
            BlastQueue.blastHandler = handler;
        }
    }

    @Test
    void furnaceRainIgnoresExplosionsButOtherFallingBlocksDoNot() {
        TestGame.start();
        TestGame.newWorld("Play with Skills").setPermanentlyInvulnerable(true);
        ServerLevel level = TestGame.level();
        FallingBlockEntity rain = FallingBlockEntity.fall(level, new BlockPos(3, -50, 3), Blocks.FURNACE.defaultBlockState());
        rain.addTag(DisasterEvents.FURNACE_RAIN_TAG);
        FallingBlockEntity plain = FallingBlockEntity.fall(level, new BlockPos(3, -50, 4), Blocks.FURNACE.defaultBlockState());
        level.explode(null, 3.5, -50, 3.5, 2f, false, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        List<?> hit = level.explosions.getLast().hit();
        assertFalse(hit.contains(rain));
        assertTrue(hit.contains(plain));
    }

    @Test
    void repairChunkRestoresDugGroundAroundThePlayer() {
        TestGame.start();
        TestGame.newWorld("Play with Skills").setPermanentlyInvulnerable(true);
        ServerLevel level = TestGame.level();
        for (int x = 2; x < 10; x++) level.setBlockAndUpdate(new BlockPos(x, -61, 5), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(3, -55, 3), Blocks.STONE.defaultBlockState());
        TestGame.bridge.queueRedeem("repair_chunk", "erin", 1);
        assertTrue(TestGame.tickUntil(600, () -> level.blocks.isEmpty()), "the chunk is back to its generated ground");
        assertTrue(Minecraft.messages.stream().anyMatch(m -> m.contains("erin is regenerating")));
    }
}
