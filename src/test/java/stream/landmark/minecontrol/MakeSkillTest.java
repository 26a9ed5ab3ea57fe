/*
 * Integration tests for viewer-made skills, run against a live test game. The first test turns on
 * the create-redeem window through the client and has the bridge operator script a plan. It then
 * queues a viewer's redeem and waits until the plan's pigs and diamonds exist in the world. Its
 * finally block turns the window off again so later tests start with it closed. The second test
 * calls RedeemActions.runPlan directly and counts the level's recorded explosions to check the
 * budget and the step delays. Both need TestGame.start and newWorld first.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ControlState;
import stream.landmark.minecontrol.snapshot.RedeemActions;

class MakeSkillTest {
    /**
     * Adds up stack counts over every inventory slot, so two diamonds split across two slots still
     * give 2.
     */
    private static int diamonds() {
        int n = 0;
        for (int i = 0; i < TestGame.player().getInventory().getContainerSize(); i++) {
            var stack = TestGame.player().getInventory().getItem(i);
            if (stack.is(Items.DIAMOND)) n += stack.getCount();
        }
        return n;
    }

    private static int pigs() {
        // Counts pigs within 64 blocks of the player's bounding box on each side; callers compare
        // before and after, since the world may already hold pigs.
        return TestGame.level().getEntitiesOfClass(Pig.class, TestGame.player().getBoundingBox().inflate(64), p -> true).size();
    }

    @Test
    void aViewersPromptBecomesTheBridgesPlanAndItsActionsRunInTheWorld() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        MineControlClient client = MineControlClient.instance;
        AtomicBoolean done = new AtomicBoolean();
        try {
            // The callback flips done once the client has finished the request, and tickUntil then
            // gets up to 200 ticks to see it.
            client.openCreateRedeemWindow(true, () -> done.set(true));
            assertTrue(TestGame.tickUntil(200, done::get));
            // Once the window is on, startedAt is expected to lie after the current clock time;
            // after closing it must be back to 0.
            assertTrue(ControlState.startedAt > System.currentTimeMillis());
            // The bridge logs each request as method, path and JSON body; opening the window sends
            // action on with a 600 second window.
            assertTrue(TestGame.bridge.received.contains("POST /games/create-redeem-window {\"action\":\"on\",\"seconds\":600}"));

            // Scripts the bridge's next plan: an announcement, three pigs at once, then two
            // diamonds 20 ticks later.
            TestGame.bridge.operator("plan {\"announce\":\"Pigs for you\",\"sequence\":[{\"action\":\"spawn_entity\",\"mobType\":\"pig\",\"count\":3},"
                    + "{\"action\":\"give_item\",\"item\":\"diamond\",\"amount\":2,\"delayTicks\":20}]}");
            int pigsBefore = pigs();
            JsonObject redeem = new JsonObject();
            redeem.addProperty("type", "redeem");
            redeem.addProperty("slug", "create_a_redeem");
            redeem.addProperty("user", "gil");
            redeem.addProperty("message", "three pigs and diamonds");
            // A create_a_redeem event whose message becomes the prompt that the client forwards to
            // the bridge, which is checked below.
            TestGame.bridge.queueEvent(redeem);
            // Needs exactly three more pigs than before and at least two diamonds, so both
            // sequence steps must have run within 400 ticks.
            assertTrue(TestGame.tickUntil(400, () -> pigs() == pigsBefore + 3 && diamonds() >= 2));
            assertTrue(TestGame.bridge.received.stream().anyMatch(r -> r.startsWith("POST /games/create-redeem {\"prompt\":\"three pigs and diamonds\"")));
        } finally {
            // done is still true from opening, so it must be cleared first or the closing wait
            // would end at once.
            done.set(false);
            client.openCreateRedeemWindow(false, () -> done.set(true));
            TestGame.tickUntil(200, done::get);
        }
        assertEquals(0L, ControlState.startedAt);
        assertTrue(TestGame.bridge.received.contains("POST /games/create-redeem-window {\"action\":\"off\"}"));
    }

    @Test
    void aPlanKeepsItsExplosionsWithinItsBudgetAndRunsSequenceStepsAfterTheirAddedDelays() {
        TestGame.start();
        var player = TestGame.newWorld("Play with Skills");
        int blasts = TestGame.level().explosions.size();
        // Puts each blast 200 blocks along X from the player.
        String far = "\"atType\":\"offset\",\"atOffsetX\":200,";
        // The budget is 4 and the steps ask for 3 + 3 + 1 blasts, with delays of 30 and another 30
        // ticks, so the later steps fall due at ticks 30 and 60.
        RedeemActions.runPlan(TestGame.mc.getSingleplayerServer(), player, JsonParser.parseString(
                "{\"explosionBudget\":4,\"sequence\":[{" + far + "\"action\":\"explosion\",\"count\":3},{" + far + "\"action\":\"explosion_at\",\"count\":3,\"delayTicks\":30},"
                        + "{" + far + "\"action\":\"explosion\",\"delayTicks\":30}]}").getAsJsonObject(), "hal");
        // After 20 ticks only the first step has run, so 3 new explosions.
        TestGame.ticks(20);
        assertEquals(3, TestGame.level().explosions.size() - blasts);
        // By tick 80 both delayed steps are due, which would make 7 blasts without the budget, but
        // the total must stop at 4.
        TestGame.ticks(60);
        assertEquals(4, TestGame.level().explosions.size() - blasts);
    }
}
