/*
 * Standalone entry point that runs the numbered steps in order, each one gating the next and
 * returning early with a log line when it fails. runWithRetry reruns the file moves for up to 10
 * s, and sha256Hex returns an empty string on any failure, which main treats as unreadable or as a
 * mismatch. Nothing is moved until the game has exited and the staged hash is known.
 */
package stream.landmark.minecontrol.net;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Finishes an update after the game that holds our jar has exited.
 *
 * Arguments: gamePid, current jar, staged jar, target jar. The sequence:
 *
 *   1. wait for the game's process to exit
 *   2. hash the staged jar
 *   3. with retries, move current -> current.old
 *   4. with retries, copy staged -> target.tmp, then move tmp -> target atomically
 *   5. check sha256(target) equals the staged hash, else roll back by moving .old back
 *   6. delete current.old and the staged jar
 *
 * Each step is printed with a timestamp.
 */
public final class SwapHelper {

    private SwapHelper() {}

    public static void main(String[] args) throws Exception {
        // Wrong argument count returns silently, touching nothing and logging nothing.
        if (args.length != 4) return;
        final long gamePid = Long.parseLong(args[0]);
        final Path current = Path.of(args[1]);
        final Path staged = Path.of(args[2]);
        final Path target = Path.of(args[3]);
        log("waiting for the game (pid " + gamePid + ") to close");
        // 10 min ceiling; beyond that we give up and log so a stuck game does not
        // leave the helper running forever.
        Optional<ProcessHandle> gp = ProcessHandle.of(gamePid);
        // An empty Optional means no process with that pid, so the wait is skipped.
        if (gp.isPresent()) {
            // A timeout, or any other failure of the wait, ends the run before any file is moved.
            try { gp.get().onExit().get(10, TimeUnit.MINUTES); }
            catch (Exception e) { log("the game did not close in 10 minutes; trying again next time"); return; }
        }

        String stagedHash = sha256Hex(staged);
        // Hashing before any move means an unreadable staged jar leaves all files in place.
        if (stagedHash.isEmpty()) { log("staged jar unreadable"); return; }

        // 3. rename the running jar away to .old
        Path backup = current.resolveSibling(current.getFileName() + ".old");
        // REPLACE_EXISTING lets a leftover .old from an earlier run be overwritten.
        boolean renamed = runWithRetry(() -> Files.move(current, backup, StandardCopyOption.REPLACE_EXISTING));
        if (!renamed) { log("could not move " + current.getFileName() + "; trying again next time"); return; }

        // 4. copy staged to <target>.tmp, then atomic rename -> <target>,
        // so no half-written jar is left under the target name.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        // Copy and move are retried together, so a failed move recopies tmp on the next attempt.
        boolean installed = runWithRetry(() -> {
            Files.copy(staged, tmp, StandardCopyOption.REPLACE_EXISTING);
            // tmp sits in the target's own directory, the same file system that ATOMIC_MOVE needs.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        });
        // stagedHash is non-empty here, so an unreadable target hashes to "" and counts as a
        // mismatch.
        boolean good = installed && stagedHash.equals(sha256Hex(target));
        if (!good) {
            // rollback: remove any partial target, bring the current jar back
            try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
            // When target is the current path it is not deleted; the restore below replaces it.
            if (!target.equals(current)) { try { Files.deleteIfExists(target); } catch (Exception ignored) {} }
            runWithRetry(() -> Files.move(backup, current, StandardCopyOption.REPLACE_EXISTING));
            log("install failed; kept " + current.getFileName());
            return;
        }
        // 6. the old jar and the staged copy are now redundant
        try { Files.deleteIfExists(backup); } catch (Exception ignored) {}
        // The staged jar is removed only after its hash matched the installed target.
        try { Files.deleteIfExists(staged); } catch (Exception ignored) {}
        log("installed " + target.getFileName());
    }

    private static String sha256Hex(Path p) {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder(64);
            // The 32 digest bytes become 64 lowercase hex characters, matching the builder's
            // capacity.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** Retry an op that may briefly fail; 250 ms x 40 = 10 s total. */
    private static boolean runWithRetry(ThrowingRunnable op) {
        // Returns true on the first success; an interrupt during a wait gives up at once with
        // false.
        for (int i = 0; i < 40; i++) {
            try { op.run(); return true; }
            catch (Exception ignored) {
                try { Thread.sleep(250); } catch (InterruptedException e) { return false; }
            }
        }
        return false;
    }

    /**
     * Lets the lambdas throw the checked exceptions of the Files calls.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    private static void log(String msg) {
        // Instant.toString gives an ISO-8601 UTC timestamp.
        System.out.println(Instant.now() + " minecontrol-update: " + msg);
    }
}
