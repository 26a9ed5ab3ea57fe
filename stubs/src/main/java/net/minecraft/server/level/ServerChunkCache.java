/* Stand-in for Minecraft's ServerChunkCache: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The loaded chunks of a level: those within 8 chunks of a player or under a live ticket. tick()
 * loads and unloads them, firing Fabric's chunk events.
 */
public class ServerChunkCache {
    /**
     * A fixed radius, unlike Minecraft, where the loaded area follows the server's view distance
     * setting.
     */
    private static final int VIEW = 8;
    public final SimpleRegionStorage chunkMap = new SimpleRegionStorage();
    private final ServerLevel level;
    private final ChunkGenerator generator = new FlatLevelSource(null);
    private final RandomState randomState = new RandomState();
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    private final Map<Long, Long> tickets = new HashMap<>();
    private final Set<Long> generated = new HashSet<>();

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public LevelChunk getChunkNow(int x, int z) { return loaded.get(ChunkPos.pack(x, z)); }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) tickets.put(ChunkPos.pack(pos.x() + dx, pos.z() + dz), level.getGameTime() + type.timeout());
    }

    public void addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        tick();
    }

    void tick() {
        tickets.values().removeIf(until -> until < level.getGameTime());
        Set<Long> wanted = new HashSet<>(tickets.keySet());
        for (ServerPlayer p : level.players()) {
            int cx = p.blockPosition().getX() >> 4, cz = p.blockPosition().getZ() >> 4;
            for (int dx = -VIEW; dx <= VIEW; dx++)
                for (int dz = -VIEW; dz <= VIEW; dz++) wanted.add(ChunkPos.pack(cx + dx, cz + dz));
        }
        for (Long key : Set.copyOf(loaded.keySet())) {
            if (!wanted.contains(key)) ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, loaded.remove(key));
        }
        for (Long key : wanted) {
            if (loaded.containsKey(key)) continue;
            // The chunk exists at once, in this same tick, unlike Minecraft, which generates or
            // reads chunks over later ticks.
            LevelChunk chunk = new LevelChunk(level, new ChunkPos(key));
            loaded.put(key, chunk);
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, generated.add(key));
        }
    }
}
