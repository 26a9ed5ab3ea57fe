/*
 * Turns server ticks into whole units of credit for the active challenge run. Each tick, tick
 * reads the first player's position to update an idle timer and folds the load reported through
 * addWork into a smoothed scale every 200 ticks. When the session and idle rules allow it, tick
 * builds up fractional credit and passes whole units to ChallengeRuns.addResetGoalDrain. It also publishes
 * ControlState.sessionDone and calls saveState after every 1200 sealed ticks. All state is
 * static and shared between addWork and tick.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Credits in-world time to the active challenge run.
 *
 * After five minutes of session time, elapsed in-world time is credited
 * to the run, scaled between one and ten times by the measured load.
 * One minute without movement stops the credit; from thirty minutes of
 * idle time on it is credited again.
 */
public final class PlaytimeTracker {

    private PlaytimeTracker() {}

    private static final long TICK_MS = 50L;

    /** Activation time. */
    static final long ACTIVE_WINDOW_MS = 5L * 60L * 1000L;
    /** Idle time from which the credit runs again. */
    static final long LONG_WINDOW_MS = 30L * 60L * 1000L;
    /** Idle time after which the credit stops: one minute. */
    private static final long IDLE_GAP_MS = 60L * 1000L;

    /** Share of the base seconds credited per second of in-world time. */
    static final double SMOOTHING = 0.1;
    /** Lower bound of the load factor. */
    static final double MIN_SCALE = 1.0;
    /** Upper bound of the load factor. */
    static final double MAX_SCALE = 10.0;
    /** Base seconds of the credit formula. */
    private static final double BASE_SECONDS = 30.0;

    /** Sampling of the load in ticks (ten seconds). */
    private static final int SAMPLE_TICKS = 200;
    /** Ticks between two sealed-state calls (one minute). */
    private static final int SEALED_TICKS = 1200;

    /**
     * Both timers grow by 50 ms per tick. Any positive addWork sets both back to zero, so the
     * five-minute activation window restarts whenever load is reported.
     */
    private static long sessionMs = 0;
    private static long idleMs = 0;
    /**
     * Fraction of a credit unit carried between ticks; only whole units leave through addResetGoalDrain.
     */
    private static double pendingCredit = 0.0;
    /**
     * Smoothed load factor. Zero means no window has produced a sample yet, so the first observed
     * value is taken as is.
     */
    private static double scale = 0.0;
    private static double loadSum = 0.0;
    private static int sampleTicks = 0;
    private static int sealedTicks = 0;

    /** Adds measured load to the current sampling window and restarts the session and idle timers. */
    public static void addWork(double work) {
        // Zero and negative work is ignored and leaves the timers running.
        if (work <= 0) return;
        sessionMs = 0;
        idleMs = 0;
        loadSum += work;
    }

    public static void tick(MinecraftServer server, ChallengeRuns runs) {
        // Disabling runs or having no active run clears the timers and the carried fraction, so a
        // later run starts its five minutes afresh.
        if (!runs.isChallengeMode() || runs.isChallengeComplete()) {
            reset();
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Without players nothing advances, neither the timers nor the sampling.
        if (players.isEmpty()) return;

        ServerPlayer p = players.get(0);
        boolean moved = checkMoved(p);

        sessionMs += TICK_MS;
        if (moved) {
            idleMs = 0;
        } else {
            idleMs += TICK_MS;
        }

        // Update the load factor at the end of the window.
        sampleTicks++;
        if (sampleTicks >= SAMPLE_TICKS) {
            if (loadSum > 0.0) {
                // A window spans 200 ticks of 50 ms, that is 10 s, so observed is load per second:
                // a loadSum of 50 gives 5. With a prior scale of 2, the blend gives 2 * 0.8 + 5 *
                // 0.2 = 2.6.
                double observed = loadSum / ((SAMPLE_TICKS * TICK_MS) / 1000.0);
                scale = scale <= 0.0
                        ? observed
                        : scale * 0.8 + observed * 0.2;
            }
            loadSum = 0.0;
            sampleTicks = 0;
        }

        // Credit flows once 6000 ticks have passed since the last reset or reported load. The
        // player must also have been still for fewer than 1200 ticks, or for 36000 ticks or more.
        boolean inRun = sessionMs >= ACTIVE_WINDOW_MS
                && (idleMs < IDLE_GAP_MS || idleMs >= LONG_WINDOW_MS);
        boolean sealed = inRun && runs.isResetGoalActive();
        // Written on every tick that gets this far, so it turns false as soon as the run leaves
        // the credit window.
        ControlState.sessionDone = sealed;

        if (!inRun) {
            pendingCredit = 0.0;
            return;
        }

        // In-world time scales by the current load factor.
        double factor = Math.min(10.0, Math.max(1.0, scale));
        // Per tick this adds 0.1 * factor * 30 * 0.05 = 0.15 * factor. At factor 1, seven ticks
        // reach 1.05 and pay one unit, leaving 0.05; at factor 10, each tick pays one unit and
        // carries 0.5.
        pendingCredit += SMOOTHING * factor * BASE_SECONDS * (TICK_MS / 1000.0);
        long whole = (long) Math.floor(pendingCredit);
        if (whole > 0) {
            pendingCredit -= whole;
            runs.addResetGoalDrain(whole);
        }

        // The counter advances only on sealed ticks and reset() does not clear it, so a partial
        // count carries over.
        if (sealed && ++sealedTicks >= SEALED_TICKS) {
            sealedTicks = 0;
            runs.saveState();
        }
    }

    private static void reset() {
        sessionMs = 0;
        idleMs = 0;
        pendingCredit = 0.0;
        loadSum = 0.0;
        sampleTicks = 0;
        hasLastPos = false;
        ControlState.sessionDone = false;
    }

    /** Last seen position and rotation of the player. */
    private static boolean hasLastPos = false;
    private static double lastX, lastY, lastZ;
    private static float lastYRot, lastXRot;

    /** True when the player clearly moved or turned since the last tick. */
    private static boolean checkMoved(ServerPlayer p) {
        double x = p.getX();
        double y = p.getY();
        double z = p.getZ();
        float yRot = p.getYRot();
        float xRot = p.getXRot();
        boolean moved;
        if (!hasLastPos) {
            moved = true;
        } else {
            double dx = x - lastX;
            double dy = y - lastY;
            double dz = z - lastZ;
            double distSq = dx * dx + dy * dy + dz * dz;
            // 0.0004 is 0.02 squared, so moving more than 0.02 blocks, or turning more than half a
            // degree on either axis, counts as movement.
            moved = distSq > 0.0004
                    || Math.abs(yRot - lastYRot) > 0.5f
                    || Math.abs(xRot - lastXRot) > 0.5f;
        }
        // The baseline is updated every tick, so drift that stays below the thresholds on each
        // tick never adds up to movement.
        hasLastPos = true;
        lastX = x; lastY = y; lastZ = z;
        lastYRot = yRot; lastXRot = xRot;
        return moved;
    }
}
