/*
 * Captures go through enqueueCapture onto a single worker thread, which runs processNow and
 * discards the result. A restore uses three calls in order: fetchRunStatus learns where a world's
 * run stands, commitRestoreStep pushes each batch of the ground grid, and finishRun closes the
 * run. Every request goes through send, which adds the linked token and returns null on any
 * failure. Callers therefore treat null as "not accepted" instead of catching exceptions. uri
 * throws while unlinked; post turns that into null, and fetchRunStatus's future completes
 * exceptionally.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Sends map captures and the restore of a world's saved history to the bridge, on one background
 * worker. A capture's terrain goes as gzipped, base64 {@link TerrainEncoder} blobs inside one JSON
 * body, with its trail, zones, blasts and map icons.
 */
final class SnapshotService {

    /** One map capture. Restore captures also carry the generator's heights and the run they belong to. */
    record Capture(String world, long takenAt, long clockTime, long gameTime, boolean raining, boolean thundering,
                   String zoneKey, int centerX, int centerZ, int radius, int minY, int maxY,
                   short[] heights, byte[] codes, byte[] colors, byte[] lights, int sampled,
                   double[] playerPos, List<double[]> trail, long blocksTotal, List<RespawnManager.ZoneAnchor> zones,
                   int spawnRadius, int deaths, ChunkHeightMap.Snapshot elevation, String phase,
                   List<ExplosionTracker.BlastRecord> blasts, boolean restore, short[] past, UUID runId) {
        /**
         * The constructor for ordinary captures: restore is false, and there is no past array and
         * no run id, so processNow leaves out both fields.
         */
        Capture(String world, long takenAt, long clockTime, long gameTime, boolean raining, boolean thundering,
                String zoneKey, int centerX, int centerZ, int radius, int minY, int maxY,
                short[] heights, byte[] codes, byte[] colors, byte[] lights, int sampled,
                double[] playerPos, List<double[]> trail, long blocksTotal, List<RespawnManager.ZoneAnchor> zones,
                int spawnRadius, int deaths, ChunkHeightMap.Snapshot elevation, String phase,
                List<ExplosionTracker.BlastRecord> blasts) {
            this(world, takenAt, clockTime, gameTime, raining, thundering, zoneKey, centerX, centerZ, radius, minY, maxY,
                    heights, codes, colors, lights, sampled, playerPos, trail, blocksTotal, zones, spawnRadius, deaths,
                    elevation, phase, blasts, false, null, null);
        }
    }

    /** Where a world's restore stands on the bridge; mode 1 = compare with the generator's terrain. */
    record RunStatus(UUID runId, boolean done, int mode, Set<String> zonesDone, boolean groundDone, int groundRowsDone) {}

    private static final Gson GSON = new Gson();
    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /** One daemon worker; past 8 waiting captures the oldest is dropped. */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), r -> {
                Thread t = new Thread(r, "minecontrol-snapshots");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }, new ThreadPoolExecutor.DiscardOldestPolicy());

    private SnapshotService() {}

    static void enqueueCapture(Capture capture) {
        // Fire-and-forget: whether the upload was accepted is never reported back.
        worker.execute(() -> processNow(capture));
    }

    /** Encodes and uploads one capture; false when it was not accepted. */
    static boolean processNow(Capture c) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("version", SnapshotManager.SNAPSHOT_VERSION);
            body.addProperty("world", c.world());
            body.addProperty("taken_at", c.takenAt());
            body.addProperty("clock_time", c.clockTime());
            body.addProperty("game_time", c.gameTime());
            body.addProperty("raining", c.raining());
            body.addProperty("thundering", c.thundering());
            body.addProperty("zone", c.zoneKey());
            body.addProperty("sampled", c.sampled());
            body.addProperty("blocks_total", c.blocksTotal());
            body.addProperty("spawn_radius", c.spawnRadius());
            body.addProperty("deaths", c.deaths());
            body.addProperty("phase", c.phase());
            body.addProperty("restore", c.restore());
            if (c.runId() != null) body.addProperty("run_id", c.runId().toString());
            // The grid is square with side 2·radius+1; radius 2 gives 5×5 = 25 cells.
            int cells = (c.radius() * 2 + 1) * (c.radius() * 2 + 1);
            body.addProperty("surface", blob(TerrainEncoder.encodeSurface(c.centerX(), c.centerZ(), c.radius(), c.minY(),
                    c.maxY(), c.heights(), c.codes(), c.colors(), c.lights(), new byte[cells])));
            // The past heights are packed as little-endian shorts, then gzipped and base64-encoded
            // like the other blobs.
            if (c.past() != null) body.addProperty("past", blob(shorts(c.past())));
            if (c.playerPos() != null) body.add("player", GSON.toJsonTree(c.playerPos()));
            body.add("trail", GSON.toJsonTree(c.trail()));
            JsonArray zones = new JsonArray();
            for (RespawnManager.ZoneAnchor z : c.zones()) {
                JsonObject zone = new JsonObject();
                zone.addProperty("key", z.getKey());
                zone.addProperty("x", z.getX());
                zone.addProperty("z", z.getZ());
                zones.add(zone);
            }
            body.add("zones", zones);
            if (c.elevation() != null) body.add("elevation", grid(c.elevation()));
            body.add("blasts", GSON.toJsonTree(c.blasts()));
            JsonObject icons = new JsonObject();
            // The player face icon is only attached in the "key" phase.
            if ("key".equals(c.phase())) icons.addProperty("player", SkinTextures.getFaceBase64());
            for (ExplosionTracker.BlastRecord b : c.blasts()) {
                if (b.entities() == null) continue;
                for (ExplosionTracker.EntitySnapshot e : b.entities()) {
                    // Each entity type's texture is fetched once per capture, however many blasts
                    // contain that type.
                    if (!icons.has(e.type())) icons.addProperty(e.type(), SkinTextures.getEntityTextureBase64(e.type()));
                }
            }
            body.add("icons", icons);
            // Accepted means send returned an object; an empty object still counts.
            return post("/snapshots", body) != null;
        } catch (Exception e) {
            MineControl.LOGGER.debug("[snapshots] capture not sent: {}", e.toString());
            return false;
        }
    }

    static Future<RunStatus> fetchRunStatus(String worldKey) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject o = send(HttpRequest.newBuilder(uri("/snapshots/restore?world="
                    + URLEncoder.encode(worldKey, StandardCharsets.UTF_8))).GET());
            // An HTTP failure makes the future yield null rather than fail.
            if (o == null) return null;
            Set<String> zonesDone = new HashSet<>();
            if (o.has("zones_done")) o.getAsJsonArray("zones_done").forEach(z -> zonesDone.add(z.getAsString()));
            // Without a run_id from the bridge, a random UUID starts a new run. Missing flags
            // default to false and missing counts to 0, so an empty answer reads as a run with
            // nothing done in mode 0.
            return new RunStatus(o.has("run_id") ? UUID.fromString(o.get("run_id").getAsString()) : UUID.randomUUID(),
                    o.has("done") && o.get("done").getAsBoolean(), o.has("mode") ? o.get("mode").getAsInt() : 0, zonesDone,
                    o.has("ground_done") && o.get("ground_done").getAsBoolean(),
                    o.has("ground_rows_done") ? o.get("ground_rows_done").getAsInt() : 0);
        });
    }

    /** Commits the restored grid so far: rowsDone chunk rows are read; lastRow ends the grid. */
    static boolean commitRestoreStep(String worldKey, UUID runId, ChunkHeightMap.Snapshot grid, short[] past,
                                     int rowsDone, boolean lastRow) {
        JsonObject body = run(worldKey, runId);
        try {
            body.add("grid", grid(grid));
            if (past != null) body.addProperty("past", blob(shorts(past)));
        } catch (Exception e) {
            return false;
        }
        // rows_done and ground_done go with every step, so the bridge can resume from the last row
        // it accepted.
        body.addProperty("rows_done", rowsDone);
        body.addProperty("ground_done", lastRow);
        return post("/snapshots/restore/ground", body) != null;
    }

    static void finishRun(String worldKey, UUID runId) {
        // The answer is ignored; a failed finish only shows in the debug log.
        post("/snapshots/restore/finish", run(worldKey, runId));
    }

    private static JsonObject run(String worldKey, UUID runId) {
        JsonObject body = new JsonObject();
        body.addProperty("world", worldKey);
        body.addProperty("run_id", runId.toString());
        return body;
    }

    /** An elevation grid: the overview blob plus the cells read since the last one sent. */
    private static JsonObject grid(ChunkHeightMap.Snapshot s) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("center_x", s.centerX());
        o.addProperty("center_z", s.centerZ());
        o.addProperty("data", blob(TerrainEncoder.encodeOverview(s.x0(), s.z0(), s.step(), s.side(), s.side(),
                s.minY(), s.maxY(), s.heights(), s.kinds(), s.colors(), new byte[s.side() * s.side()])));
        // The fresh cells are sent only when the snapshot has any, as a separate blob.
        if (s.fresh() != null) o.addProperty("fresh", blob(s.fresh().toByteArray()));
        return o;
    }

    private static String blob(byte[] data) throws Exception {
        // Every blob is gzipped first, then base64-encoded so it fits in a JSON string.
        return Base64.getEncoder().encodeToString(TerrainEncoder.gzip(data));
    }

    private static byte[] shorts(short[] values) {
        // Each value takes two bytes, low byte first: 258 becomes bytes 02 01.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short v : values) buffer.putShort(v);
        return buffer.array();
    }

    private static URI uri(String path) {
        // Before the client has initialised, instance is null and this counts as unlinked.
        ModConfig cfg = MineControlClient.instance == null ? null : MineControlClient.instance.getConfig();
        if (cfg == null || !cfg.isApiReady()) throw new IllegalStateException("not linked");
        return URI.create(cfg.apiBase.trim().replaceAll("/+$", "") + path);
    }

    private static JsonObject post(String path, JsonObject body) {
        try {
            return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))));
        } catch (Exception e) {
            MineControl.LOGGER.debug("[snapshots] POST {} failed: {}", path, e.toString());
            return null;
        }
    }

    /** Sends with the account token; the parsed answer, or null on any failure. */
    private static JsonObject send(HttpRequest.Builder req) {
        try {
            // Reached only after uri succeeded, so instance and config are set. The token is sent
            // as the bare header value, with no scheme prefix.
            HttpResponse<String> resp = http.send(req.header("Authorization",
                            MineControlClient.instance.getConfig().token)
                    .header("Content-Type", "application/json").timeout(Duration.ofSeconds(30)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) return null;
            JsonElement parsed = JsonParser.parseString(resp.body());
            // A 2xx body that parses to something other than an object still counts as success, as
            // an empty object.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            MineControl.LOGGER.debug("[snapshots] request failed: {}", e.toString());
            return null;
        }
    }
}
