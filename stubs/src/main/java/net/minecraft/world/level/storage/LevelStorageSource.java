/* Stand-in for Minecraft's LevelStorageSource: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The saved worlds of this run, newest last. */
public class LevelStorageSource {
    private final List<LevelSummary> levels = new ArrayList<>();

    public void add(LevelSummary summary) { levels.add(summary); }
    public List<LevelSummary> findLevelCandidates() { return List.copyOf(levels); }
    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(List<LevelSummary> candidates) { return CompletableFuture.completedFuture(candidates); }
    public boolean levelExists(String levelId) { return levels.stream().anyMatch(l -> l.getLevelId().equals(levelId)); }
    public void remove(String levelId) { levels.removeIf(l -> l.getLevelId().equals(levelId)); }
}
