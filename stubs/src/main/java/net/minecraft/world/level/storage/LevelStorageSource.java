/* Stand-in for Minecraft's LevelStorageSource: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.world.level.GameType;

/** The world folders under saves/; each keeps its name, game type and last-played time in level.properties. */
public class LevelStorageSource {
    private final Path saves;

    public LevelStorageSource(Path saves) {
        this.saves = saves;
    }

    public Path getLevelPath(String levelId) { return saves.resolve(levelId); }

    public boolean levelExists(String levelId) { return Files.isDirectory(getLevelPath(levelId)); }

    public List<Path> findLevelCandidates() {
        try (Stream<Path> dirs = Files.list(saves)) {
            return dirs.filter(Files::isDirectory).toList();
        } catch (IOException e) {
            return List.of(); // no saves folder yet
        }
    }

    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(List<Path> candidates) {
        return CompletableFuture.completedFuture(candidates.stream().map(dir -> summary(dir.getFileName().toString())).toList());
    }

    /** What was saved of the world; a folder without the file reads as a survival world named after the folder. */
    public LevelSummary summary(String levelId) {
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(getLevelPath(levelId).resolve("level.properties"))) {
            saved.load(in);
        } catch (IOException ignored) {
        }
        return new LevelSummary(levelId, saved.getProperty("name", levelId), Long.parseLong(saved.getProperty("lastPlayed", "0")),
                GameType.valueOf(saved.getProperty("gameType", "SURVIVAL")));
    }

    /** Writes the world's name and game type, played now. */
    public void saveLevel(String levelId, WorldData data) {
        Properties saved = new Properties();
        saved.setProperty("name", data.getLevelName());
        saved.setProperty("gameType", data.gameType().name());
        saved.setProperty("lastPlayed", Long.toString(System.currentTimeMillis()));
        try (Writer out = Files.newBufferedWriter(Files.createDirectories(getLevelPath(levelId)).resolve("level.properties"))) {
            saved.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Removes the world's folder with all it holds. */
    public void deleteLevel(String levelId) {
        try (Stream<Path> files = Files.walk(getLevelPath(levelId))) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
