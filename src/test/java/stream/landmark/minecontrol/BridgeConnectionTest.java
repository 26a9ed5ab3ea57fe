package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ApiClient;
import stream.landmark.minecontrol.snapshot.ModConfig;

class BridgeConnectionTest {
    private static long seen(String user) {
        return MineControlClient.instance.getHudState().getRecent().stream().filter(e -> e.getUser().equals(user)).count();
    }

    @Test
    void afterTheStreamDropsTheRedeemsQueuedMeanwhileArriveOnce() {
        TestGame.start();
        TestGame.newWorld("Play with Skills");
        String before = "erin" + System.nanoTime(), during = "fay" + System.nanoTime();
        TestGame.bridge.queueRedeem("hey_listen", before, 1);
        assertTrue(TestGame.tickUntil(400, () -> seen(before) == 1));

        TestGame.bridge.operator("drop");
        TestGame.bridge.queueRedeem("hey_listen", during, 1);
        assertTrue(TestGame.tickUntil(400, () -> seen(during) == 1));
        TestGame.ticks(40);
        assertEquals(1, seen(before));
        assertEquals(1, seen(during));
        assertTrue(TestGame.bridge.received.stream().anyMatch(r -> r.startsWith("GET /events?") && r.contains("cursor=")));
    }

    /** A bridge whose first stream ends after ids 1 and 2, whose backfill replays 2 with 3, and whose next stream replays 3 with 4. */
    @Test
    void replayedIdsFromBackfillAndStreamAreDispatchedOnceInOrder() throws Exception {
        TestGame.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger streams = new AtomicInteger();
        List<String> asked = new CopyOnWriteArrayList<>();
        http.createContext("/s", ex -> {
            String path = ex.getRequestURI().toString().substring(2);
            asked.add(path + " " + ex.getRequestHeaders().getFirst("Last-Event-ID"));
            String body = path.startsWith("/events") ? "{\"events\":[" + event(2) + "," + event(3) + "]}"
                    : streams.getAndIncrement() == 0 ? frame(1) + frame(2) : frame(3) + frame(4);
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        });
        http.start();
        ModConfig config = new ModConfig();
        config.apiBase = "http://127.0.0.1:" + http.getAddress().getPort() + "/s";
        config.token = "tok";
        ApiClient api = new ApiClient(config);
        List<String> got = new CopyOnWriteArrayList<>();
        try {
            api.start(ev -> got.add(ev.id));
            assertTrue(TestGame.tickUntil(1000, () -> got.size() >= 4 && streams.get() >= 3));
            assertEquals(List.of("1", "2", "3", "4"), got);
            assertTrue(asked.contains("/events?limit=200&cursor=2 null"), asked.toString());
            assertTrue(asked.contains("tok&since=3 3"), asked.toString());
        } finally {
            api.stop();
            http.stop(0);
        }
    }

    private static String event(int id) {
        return "{\"id\":\"" + id + "\",\"type\":\"chat\",\"user\":\"u\",\"text\":\"t" + id + "\"}";
    }

    private static String frame(int id) {
        return "id: " + id + "\ndata: " + event(id) + "\n\n";
    }
}
