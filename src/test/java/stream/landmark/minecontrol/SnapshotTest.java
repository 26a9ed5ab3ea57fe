/*
 * Starts a challenge world and reads the snapshot uploads that the bridge records for it. It
 * decodes the surface blob by hand to check heights and terrain codes for chosen columns. It then
 * waits for the restore run and checks that its upload and the ground POST share one run id.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.TerrainEncoder;

class SnapshotTest {
    /**
     * Holds the bridge's monitor while reading its per-world snapshot list; a world with no
     * uploads yields an empty list, and an upload counts only if its phase is one of the given
     * phases.
     */
    private static List<JsonObject> uploads(String world, String... phases) {
        synchronized (TestGame.bridge) {
            return TestGame.bridge.snapshots.getOrDefault(world, List.of()).stream()
                    .filter(o -> List.of(phases).contains(o.get("phase").getAsString())).toList();
        }
    }

    /** Height and terrain code of column (x, z) in an uploaded surface blob. */
    private static int[] column(JsonObject upload, int x, int z) throws Exception {
        // The blob is Base64 text of gzip data; the header starts with the "LMSS" tag, and side,
        // center and radius are read little-endian at fixed offsets.
        byte[] raw = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(upload.get("surface").getAsString()))).readAllBytes();
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("LMSS", new String(raw, 0, 4));
        int side = b.getShort(6), centerX = b.getInt(8), centerZ = b.getInt(12), radius = b.getShort(20);
        // Grid indices are offsets from the blob's low corner, for example centerX 0 and radius 8
        // put x = 5 at column 13.
        int row = z - (centerZ - radius), col = x - (centerX - radius), height = 0;
        // Heights are stored as one little-endian short per cell from offset 24, row by row, and a
        // column's height is the running sum of that row's shorts up to it.
        for (int c = 0; c <= col; c++) height = (c == 0 ? 0 : height) + b.getShort(24 + (row * side + c) * 2);
        // Terrain codes follow the height table as one byte per cell, in the same row order.
        return new int[] {height, raw[24 + side * side * 2 + row * side + col]};
    }

    @Test
    void aChallengeWorldUploadsItsSpawnMapAndRestoresItsHistory() throws Exception {
        TestGame.start();
        TestGame.newWorld("BlockBusters");
        String world = MineControlClient.instance.getConfig().activeChallengeWorld;
        // The stone placed at y -40 must show up in the capture as that column's height and as the
        // stone code.
        TestGame.level().setBlockAndUpdate(new BlockPos(5, -40, 7), Blocks.STONE.defaultBlockState());
        // A key capture comes first unless another world took one within the last 65 s; then a tick capture does.
        assertTrue(TestGame.tickUntil(1200, () -> !uploads(world, "key", "tick").isEmpty()), "a capture is uploaded");
        JsonObject key = uploads(world, "key", "tick").getFirst();
        // An elevation field appears exactly when the phase is "key", and every capture must carry
        // at least one zone.
        assertTrue(key.has("elevation") == key.get("phase").getAsString().equals("key") && key.getAsJsonArray("zones").size() > 0);
        assertArrayEquals(new int[] {-40, TerrainEncoder.CODE_STONE}, column(key, 5, 7));
        // The untouched neighbour column shows the flat ground, at -61 with the grass code.
        assertArrayEquals(new int[] {-61, TerrainEncoder.CODE_GRASS}, column(key, 6, 7));

        // Up to 1200 ticks for both a restore upload and a POST to the restore/ground endpoint.
        assertTrue(TestGame.tickUntil(1200, () -> !uploads(world, "restore").isEmpty()
                && TestGame.bridge.received.stream().anyMatch(r -> r.startsWith("POST /snapshots/restore/ground"))), "the restore run commits");
        JsonObject restore = uploads(world, "restore").getFirst();
        assertTrue(restore.get("restore").getAsBoolean());
        // The ground POST must name the same run_id as the restore upload.
        assertTrue(TestGame.bridge.received.stream().anyMatch(r -> r.startsWith("POST /snapshots/restore/ground")
                && r.contains(restore.get("run_id").getAsString())));
    }
}
