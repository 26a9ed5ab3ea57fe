/* Stand-in for Minecraft's ServerLevel: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.LevelData;

/** The server's level: chunks, clock, weather, players and particle records on top of Level. */
public class ServerLevel extends Level {
    public record SentParticles(ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    }

    public final List<SentParticles> particles = new ArrayList<>();
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();
    private final WorldClock clock = new WorldClock();
    private final DimensionType dimensionType;
    private final LevelData.RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        WorldDimensions dims = server.getWorldData().dimensions();
        if (dimension == OVERWORLD && dims != null && dims.overworld() instanceof FlatLevelSource flat) {
            layers = new ArrayList<>();
            for (FlatLayerInfo layer : flat.settings.layers()) layers.addAll(Collections.nCopies(layer.height(), layer.block()));
            topSetY = Math.max(topSetY, getMinY() + layers.size() - 1);
        }
        this.dimensionType = new DimensionType(dimension == OVERWORLD ? Optional.of(Holder.direct(clock)) : Optional.empty(), dimension == NETHER);
        this.respawnData = new LevelData.RespawnData(dimension, new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0));
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    public DimensionType dimensionType() { return dimensionType; }
    public WeatherData getWeatherData() { return weatherData; }
    public LevelData.RespawnData getRespawnData() { return respawnData; }
    public PalettedContainerFactory palettedContainerFactory() { return PalettedContainerFactory.create(registryAccess()); }
    public long getSeed() { return server.getWorldData().seed(); }
    @Override
    public long getOverworldClockTime() { return server.overworld().clock.time; }

    /**
     * Judged from clock time alone, unlike Minecraft, which also darkens the sky for rain and
     * thunder and is never bright in fixed-time dimensions.
     */
    public boolean isBrightOutside() {
        long time = getOverworldClockTime() % 24000;
        return time < 13000 || time >= 23000;
    }

    public boolean isLoaded(BlockPos pos) { return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    /**
     * Records the call and returns count, unlike Minecraft, which sends to nearby players and
     * returns how many of them received it.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        record(particles, new SentParticles(type, x, y, z, count, dx, dy, dz, speed));
        return count;
    }

    /**
     * force and alwaysShow are ignored; in Minecraft the first widens the distance at which
     * players receive the particles and the second goes into the packet.
     */
    public <T extends ParticleOptions> int sendParticles(T type, boolean force, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(type, x, y, z, count, dx, dy, dz, speed);
    }

    /** Tells clients to play a hurt effect; with no clients there is nothing to send. */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {}

    /** One server tick: clock and game time advance, weather counts down, chunks load around players, entities tick. */
    public void tick() {
        gameTime++;
        clock.time++;
        weatherData.tick();
        chunkSource.tick();
        for (Entity e : getAllEntities()) e.tick();
    }
}
