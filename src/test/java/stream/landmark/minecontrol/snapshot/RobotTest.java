/*
 * Exercises the bot controller and its goal grammar in a live test world. Chat asks such as "mine
 * @stone" and "mine ahead x2" should make the player dig. A voice bot request without the local AI
 * should be refused with a chat line. GoalFactory.parseGoal should split ";" sequences and "+"
 * parallel parts and read modifiers. GoalRules should treat lava at the feet as an emergency.
 * Tests that drive the player call stop(true) first, and in finally they resume and release every
 * key, so held controls do not leak into later tests.
 */
package stream.landmark.minecontrol.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.TestGame;

class RobotTest {
    /**
     * Builds a context from the current client, player and level, with fresh Controls. It needs a
     * world open, so call it after newWorld.
     */
    private static BotController.Context context() {
        return new BotController.Context(TestGame.mc, TestGame.mc.player, TestGame.mc.level, new BotController.Controls());
    }

    @Test
    void anAskInTheGoalGrammarDrivesThePlayerToBreakTheBlock() {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        // Three blocks along +z from the player's feet.
        BlockPos stone = player.blockPosition().offset(0, 0, 3);
        TestGame.level().setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        player.getInventory().add(new ItemStack(Items.STONE_PICKAXE));
        try {
            BotController.stop(true);
            BotController.queueChat("mine @stone", "viewer");
            // Up to 200 ticks for the bot to reach the stone and break it.
            assertTrue(TestGame.tickUntil(200, () -> TestGame.level().getBlockState(stone).isAir()));
        } finally {
            BotController.resume();
            TestGame.ticks(2);
            KeyMapping.releaseAll();
        }
    }

    @Test
    void aTunnelWithACountStopsOnceItHasDugThatMany() {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        BlockPos feet = player.blockPosition();
        // Stone two blocks high at z 1 to 3; yaw 0 below faces +z, so the stone lies straight
        // ahead.
        for (int z = 1; z <= 3; z++)
            for (int y = 0; y <= 1; y++) TestGame.level().setBlockAndUpdate(feet.offset(0, y, z), Blocks.STONE.defaultBlockState());
        player.getInventory().add(new ItemStack(Items.STONE_PICKAXE));
        player.setYRot(0);
        try {
            BotController.stop(true);
            BotController.queueChat("mine ahead x2", "viewer");
            assertTrue(TestGame.tickUntil(300, () -> TestGame.level().getBlockState(feet.offset(0, 0, 1)).isAir()
                    && TestGame.level().getBlockState(feet.offset(0, 1, 1)).isAir()));
            // With x2, clearing both blocks at z 1 should end the tunnel, so the upper block at z
            // 2 must still stand after 200 more ticks.
            TestGame.ticks(200);
            assertFalse(TestGame.level().getBlockState(feet.offset(0, 1, 2)).isAir());
        } finally {
            BotController.resume();
            TestGame.ticks(2);
            KeyMapping.releaseAll();
        }
    }

    @Test
    void aBotRequestWithoutTheLocalAiIsDroppedWithAChatLine() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        // The call answers WAITING, yet the bot never becomes active; two ticks later the refusal
        // appears in chat.
        assertEquals(BotController.StartStatus.WAITING, BotController.request(BotController.BotMode.VOICE, "dana", 30, true));
        assertFalse(BotController.isActive());
        TestGame.ticks(2);
        assertTrue(net.minecraft.client.Minecraft.messages.contains("[chat] §cVoice Control from dana didn't start. The local AI isn't installed."));
    }

    @Test
    void theGrammarSplitsSequencesAndPairsAndReadsModifiers() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        var ctx = context();
        var sequence = assertInstanceOf(GoalFactory.SequenceGoal.class, GoalFactory.parseGoal("jump + dance ; turn_left", ctx));
        // Splitting on ";" comes first, so "jump + dance" stays one part.
        assertArrayEquals(new String[]{"jump + dance", "turn_left"}, sequence.parts);
        assertInstanceOf(GoalFactory.ParallelGoal.class, GoalFactory.parseGoal("jump + dance", ctx));
        // The unparseable "wave" drops out, leaving a single JumpGoal; x2 gives it two jumps.
        assertEquals(2, assertInstanceOf(GoalFactory.JumpGoal.class, GoalFactory.parseGoal("wave + jump x2", ctx)).jumpsLeft);
        // ^45 sets the angle, and turning left makes it negative.
        assertEquals(-45f, assertInstanceOf(GoalFactory.TurnGoal.class, GoalFactory.parseGoal("turn_left ^45", ctx)).degrees);
        // Upper case is accepted. "xray" is not read as a count, so the distance stays -1 (no
        // limit given), and moving left is a yaw of -90.
        var move = assertInstanceOf(GoalFactory.MoveGoal.class, GoalFactory.parseGoal("MOVE_LEFT xray", ctx));
        assertEquals(-90, move.yawOffset);
        assertEquals(-1, move.maxDistance);
        assertNull(GoalFactory.parseGoal("wave", ctx));
        // A sequence skips the parts it cannot parse.
        var skipping = (GoalFactory.SequenceGoal) GoalFactory.parseGoal("wave ; turn_right ^10", ctx);
        // Its first tick returns true, having skipped "wave", and the current goal is the turn.
        assertTrue(skipping.tick(ctx));
        assertInstanceOf(GoalFactory.TurnGoal.class, skipping.current);
    }

    @Test
    void standingInLavaIsAnEmergencyAndSafeGroundIsNot() {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        assertNull(GoalRules.chooseEmergencyGoal(context()));
        BlockPos feet = player.blockPosition();
        try {
            TestGame.level().setBlockAndUpdate(feet, Blocks.LAVA.defaultBlockState());
            // One tick lets the player register standing in lava.
            TestGame.ticks(1);
            var flee = assertInstanceOf(GoalFactory.FleeGoal.class, GoalRules.chooseEmergencyGoal(context()));
            assertTrue(flee.flagged);
            assertEquals("standing in lava", GoalRules.reason);
        } finally {
            // Removes the lava and restores health even if an assertion fails, since the player
            // may have burned.
            TestGame.level().setBlockAndUpdate(feet, Blocks.AIR.defaultBlockState());
            player.setHealth(player.getMaxHealth());
        }
    }
}
