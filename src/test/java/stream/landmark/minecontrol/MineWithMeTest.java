/*
 * Tests for the mine game, where viewers join through "mine" events queued at the bridge. Progress
 * is read back only through MineGame.stateJson and its phase, current_player, grid and queue
 * fields. One test follows a single join from rolling to result and on to a mine_result event
 * posted to the bridge. The other checks that repeated joins during a turn leave a single queue
 * entry.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.snapshot.MineGame;

class MineWithMeTest {
    static void join(String user) {
        JsonObject ev = new JsonObject();
        ev.addProperty("type", "mine");
        ev.addProperty("user", user);
        TestGame.bridge.queueEvent(ev);
    }

    static String current() {
        var e = MineGame.stateJson().get("current_player");
        // current_player holds JSON null between turns, which is returned as a Java null.
        return e.isJsonNull() ? null : e.getAsString();
    }

    static String phase() { return MineGame.stateJson().get("phase").getAsString(); }

    @Test
    void aViewerJoinRollsATurnThatResolvesAndIsReportedToTheBridge() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        join("ivy");
        assertTrue(TestGame.tickUntil(400, () -> "rolling".equals(phase())));
        assertEquals("ivy", current());
        // A rolled turn is expected to carry a 15-cell grid.
        assertEquals(15, MineGame.stateJson().getAsJsonArray("grid").size());
        assertTrue(TestGame.tickUntil(200, () -> "result".equals(phase())));
        assertTrue(TestGame.tickUntil(400, () -> TestGame.bridge.received.stream()
                .anyMatch(r -> r.startsWith("POST /events") && r.contains("mine_result") && r.contains("ivy"))));
    }

    @Test
    void viewersJoiningDuringATurnWaitOnceInTheQueue() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        join("jay");
        assertTrue(TestGame.tickUntil(400, () -> "jay".equals(current())));
        // kim joins twice and jay, who is already playing, joins again; only one kim entry may end
        // up queued.
        join("kim");
        join("kim");
        join("jay");
        // The size is checked again after 20 more ticks, so a late second entry would still fail
        // the test.
        assertTrue(TestGame.tickUntil(400, () -> MineGame.stateJson().getAsJsonArray("queue").size() == 1));
        TestGame.ticks(20);
        assertEquals("kim", MineGame.stateJson().getAsJsonArray("queue").get(0).getAsString());
        assertTrue(TestGame.tickUntil(400, () -> "kim".equals(current())));
    }
}
