/*
 * Launches the game as a child JVM through the Fabric launcher, in a fresh temporary game
 * directory, with one environment variable set. It then searches the merged output for expected
 * lines. A reader thread collects the output into a shared buffer while the caller polls it. The
 * persist test runs the host twice in the same directory, so the second run reads what the first
 * saved.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The dev harnesses, run as their users run them: the game started with the environment variable set. */
class HarnessTest {
    /** Starts the host in dir with the variable set and reads its output until a line holds want; at most seconds. */
    private static String runHost(Path dir, String variable, String value, String want, int seconds) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Passes on every -javaagent argument this JVM was started with, so the child runs under
        // the same agents.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent:")).forEach(cmd::add);
        cmd.addAll(List.of("-Dfabric.gameDir=" + dir, "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Launcher"));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().put(variable, value);
        Process host = pb.start();
        StringBuilder out = new StringBuilder();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(host.getInputStream()))) {
                // Each line is appended while holding the buffer's lock, the same lock the polling
                // loop and the final read take.
                for (String line; (line = in.readLine()) != null; ) synchronized (out) { out.append(line).append('\n'); }
            } catch (Exception ignored) {
            }
        });
        reader.start();
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 200 ms and stops at the first of three events: want appears, the time runs
        // out, or the host exits.
        while (System.currentTimeMillis() < end && host.isAlive()) {
            synchronized (out) { if (out.indexOf(want) >= 0) break; }
            Thread.sleep(200);
        }
        // The host is stopped in every case. The wait and the join have time limits, so a child or
        // reader that hangs delays the test only briefly.
        host.destroy();
        host.waitFor(10, TimeUnit.SECONDS);
        reader.join(2000);
        synchronized (out) { return out.toString(); }
    }

    @Test
    void selfTestPersistWritesTheRunAndReadsItBackAfterARestart() throws Exception {
        Path dir = Files.createTempDirectory("selftest");
        String wrote = runHost(dir, "MINECONTROL_SELFTEST", "persist1", "persist done", 90);
        // The full output is the failure message, so a missing line shows what the host printed.
        assertTrue(wrote.contains("persist1 wrote: mined=3690 goal=20000"), wrote);
        String read = runHost(dir, "MINECONTROL_SELFTEST", "persist2", "persist done", 90);
        assertTrue(read.contains("persist2 read: mined=3690 goal=20000"), read);
    }

    @Test
    void craftTestOpensItsWorldAndTheBotCraftsATableAndTools() throws Exception {
        Path dir = Files.createTempDirectory("crafttest");
        // The save folder is created before launch, and the run is expected to join a world of
        // that name.
        Files.createDirectories(dir.resolve("saves/bbtest"));
        String out = runHost(dir, "MC_CRAFTTEST", "1", "stage 2 done", 120);
        assertTrue(out.contains("[world] joined \"bbtest\""), out);
        assertTrue(out.lines().anyMatch(l -> l.contains("stage 2 done") && l.contains("stone_pickaxe")), out);
    }
}
