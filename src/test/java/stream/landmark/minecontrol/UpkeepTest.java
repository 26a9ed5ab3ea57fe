/*
 * Tests upkeep that runs on the server in a live test game. A player boxed in by bedrock should
 * get a marked cobblestone stack. The scheduler should run tasks on the right ticks. Only two of
 * three nearby withers should keep their AI, and the pair should change from one 400-tick window
 * to the next. Effect displays not backed by a live effect should be removed. Each test calls
 * TestGame.start(), opens a fresh world, advances ticks and checks the world state.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.snapshot.DisplayFx;
import stream.landmark.minecontrol.snapshot.EscapeGift;
import stream.landmark.minecontrol.snapshot.Scheduler;

class UpkeepTest {
    @Test
    void aPlayerWalledInByBedrockIsGivenMarkedCobblestone() {
        TestGame.start();
        var player = TestGame.newWorld("BlockBusters");
        ServerLevel level = TestGame.level();
        // Feet at y -60 in the middle of the block column x 0, z 0, so the surrounding bedrock
        // fits tightly around the player.
        player.teleportTo(0.5, -60, 0.5);
        // The floor at -61 and the ceiling at -58 leave a space two blocks high, at y -60 and -59.
        level.setBlockAndUpdate(new BlockPos(0, -61, 0), Blocks.BEDROCK.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(0, -58, 0), Blocks.BEDROCK.defaultBlockState());
        // Bedrock on all four sides at both heights (eight blocks) closes that space completely.
        for (int y = -60; y <= -59; y++) {
            for (BlockPos side : List.of(new BlockPos(1, y, 0), new BlockPos(-1, y, 0), new BlockPos(0, y, 1), new BlockPos(0, y, -1))) {
                level.setBlockAndUpdate(side, Blocks.BEDROCK.defaultBlockState());
            }
        }
        // Polls for up to 200 ticks, checking every inventory slot. Only a cobblestone stack of
        // exactly GIFT_STACK_SIZE that EscapeGift.isGift accepts counts, so ordinary cobblestone
        // would not pass.
        assertTrue(TestGame.tickUntil(200, () -> IntStream.range(0, player.getInventory().getContainerSize())
                .mapToObj(player.getInventory()::getItem)
                .anyMatch(s -> s.is(Items.COBBLESTONE) && s.getCount() == EscapeGift.GIFT_STACK_SIZE && EscapeGift.isGift(s))));
    }

    @Test
    void schedulerRunsTasksAfterTheirDelayRepeatsUntilCancelledAndDropsFailingOnes() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        long start = Scheduler.getTick();
        List<Long> once = new ArrayList<>(), repeats = new ArrayList<>();
        int[] failures = {0};
        // The assertion below expects offset 1 for delay 0 and offset 5 for delay 5, so a zero
        // delay still waits for the next tick.
        Scheduler.schedule(0, () -> once.add(Scheduler.getTick() - start));
        Scheduler.schedule(5, () -> once.add(Scheduler.getTick() - start));
        // First run after 2 ticks, then every 3, giving 2, 5 and 8. The task cancels itself on its
        // third run, so no run at 11 shows up, although 20 ticks pass.
        Scheduler.scheduleRepeating(2, 3, task -> {
            repeats.add(Scheduler.getTick() - start);
            if (repeats.size() == 3) task.cancel();
        });
        // Throws on every run, yet failures is expected to be 1: a task that throws is dropped,
        // not run again.
        Scheduler.scheduleRepeating(0, 1, task -> {
            failures[0]++;
            throw new IllegalStateException("boom");
        });
        TestGame.ticks(20);
        assertEquals(List.of(1L, 5L), once);
        assertEquals(List.of(2L, 5L, 8L), repeats);
        assertEquals(1, failures[0]);
        // Finished, cancelled and dropped tasks must all be gone from the queue.
        assertEquals(0, Scheduler.pendingCount());
    }

    @Test
    void onlyTwoWithersNearThePlayerKeepTheirAiAndTheSliceRotates() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        ServerLevel level = TestGame.level();
        List<WitherBoss> withers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            WitherBoss w = new WitherBoss(EntityTypes.WITHER, level);
            // Withers at x 10, 13 and 16, three blocks apart in one row.
            w.setPos(10 + i * 3, -60, 10);
            level.addFreshEntity(w);
            withers.add(w);
        }
        TestGame.ticks(21);
        List<Boolean> first = withers.stream().map(w -> !w.isNoAi()).toList();
        assertEquals(2, first.stream().filter(a -> a).count());
        // The tick 20 into the next 400-tick window; for example, tick 421 gives (1 + 1) * 400 +
        // 20 = 820.
        long nextWindow = (Scheduler.getTick() / 400 + 1) * 400 + 20;
        // The gap is at most 420 ticks, which fits within the cap of 450.
        TestGame.tickUntil(450, () -> Scheduler.getTick() >= nextWindow);
        List<Boolean> second = withers.stream().map(w -> !w.isNoAi()).toList();
        assertEquals(2, second.stream().filter(a -> a).count());
        // Two are active in both windows, but not the same two, so the slice has moved.
        assertNotEquals(first, second);
    }

    @Test
    void effectDisplaysLeftInTheWorldAreRemovedButLiveOnesStay() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        ServerLevel level = TestGame.level();
        Display.BlockDisplay live = DisplayFx.spawnBlockDisplay(level, new Vec3(4, -58, 4), Blocks.STONE.defaultBlockState());
        // This display is made directly rather than through DisplayFx. Copying the live one's tags
        // makes it look like an effect display.
        Display.BlockDisplay leftover = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
        leftover.entityTags().addAll(live.entityTags());
        level.addFreshEntity(leftover);
        // Two ticks let cleanup run: the copied one must go and the one spawned through DisplayFx
        // must stay.
        TestGame.ticks(2);
        assertTrue(leftover.isRemoved());
        assertFalse(live.isRemoved());
        TestGame.newWorld("Play with Skills");
        assertTrue(live.isRemoved(), "leaving the world discards the effect displays");
    }
}
