/*
 * Gives the rest of the program an AI service that is never usable: status methods return
 * UNSUPPORTED, false, zero or an empty name, and control methods return without doing anything.
 * The data directory path is the only value built from the environment.
 */
package stream.landmark.minecontrol.snapshot;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Stub of the AI service on this build: it always reports {@link Status#UNSUPPORTED} and every
 * control does nothing.
 */
public final class AiService {

    private AiService() {}

    /** The lifecycle phases. Only {@link #UNSUPPORTED} ever occurs on this build. */
    public enum Status { NOT_INSTALLED, DOWNLOADING, STARTING, READY, FAILED, UNSUPPORTED }

    /** Always reports UNSUPPORTED here. */
    public static Status getState() {
        return Status.UNSUPPORTED;
    }

    public static String getModelName() {
        return "";
    }

    public static double getThreshold() {
        return 0;
    }

    public static double getProgress() {
        return 0;
    }

    /** The data directory in the game directory. */
    static Path getDataDir() {
        // Resolves minecontrol-ai under the game directory from FabricLoader; nothing here creates
        // the directory.
        return FabricLoader.getInstance().getGameDir().resolve("minecontrol-ai");
    }

    public static boolean isEnabled() {
        return false;
    }

    public static long getElapsed() {
        return 0L;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isPaused() {
        return false;
    }

    public static boolean isRunning() {
        return false;
    }

    public static boolean hasModel() {
        return false;
    }

    public static int getQueueSize() {
        return 0;
    }

    /** Set by {@link #enable()}. */
    public static volatile boolean enabled = true;

    /** Sets the enabled flag. */
    public static void enable() {
        // isEnabled does not read this flag and returns false regardless of its value.
        enabled = true;
    }

    /** Does nothing on this build. */
    public static synchronized void start() {}

    /** Does nothing. */
    public static synchronized void stop() {}

    /** Does nothing on this build. */
    public static synchronized void reset() {}

    /** Does nothing. */
    public static void flush() {}

    /** Does nothing. */
    public static void warmUp() {}

    /**
     * Reports false, since no service ever runs here.
     */
    public static boolean isHealthy() {
        return false;
    }

    /** Does nothing. */
    public static synchronized void shutdown() {}
}
