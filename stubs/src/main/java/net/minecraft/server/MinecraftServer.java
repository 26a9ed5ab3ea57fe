/* Stand-in for Minecraft's MinecraftServer: a plain replacement holding only what MineControl calls. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/** Holds the levels and players; tickServer runs the queued tasks and fires the tick event. */
public abstract class MinecraftServer {
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final WorldData worldData;
    private final Path worldPath;
    private Thread serverThread;
    private final ServerClockManager clockManager = new ServerClockManager();
    private int tickCount;
    private long averageTickTimeNanos;

    protected MinecraftServer(Path worldPath, WorldData worldData) {
        this.worldPath = worldPath;
        this.worldData = worldData;
        playerList.setAllowCommandsForAllPlayers(worldData.settings().allowCommands());
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    /**
     * Always queues the task for the next tickServer, even on the server thread, where Minecraft's
     * server runs it at once.
     */
    public void execute(Runnable task) { tasks.add(task); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public int getTickCount() { return tickCount; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public WorldData getWorldData() { return worldData; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel findRespawnDimension() { return overworld(); }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id());
    }

    /** Runs on the calling thread, which from then on is the server thread. */
    public void start() {
        // Minecraft runs its server on a thread of its own; here it is whichever thread calls
        // start.
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void tickServer() {
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickCount++;
        averageTickTimeNanos = (averageTickTimeNanos * 19 + System.nanoTime() - start) / 20;
    }

    public ServerClockManager clockManager() { return clockManager; }

    /**
     * Only fires SERVER_STOPPING; unlike Minecraft, it saves nothing and never fires
     * SERVER_STOPPED.
     */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }
}
