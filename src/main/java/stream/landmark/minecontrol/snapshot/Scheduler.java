/*
 * Runs deferred and repeating actions against a tick counter that only tick() advances, and every
 * 20th tick also drives BossAiRotator.rotateAi. schedule and scheduleRepeating only append to a
 * concurrent queue; tick drains that queue into a plain list that tick, clear and pendingCount
 * read, so a task added while tasks run waits for the next tick. Each task captures the TrapOwners
 * owner tag current when it is created and runs with that tag swapped in, restoring the previous
 * one afterwards.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import stream.landmark.minecontrol.MineControl;

public final class Scheduler {

    private Scheduler() {}

    /**
     * nextRunTick is an absolute tick; an interval of 0 marks a one-shot task.
     */
    public static final class Task {
        volatile boolean cancelled = false;
        long nextRunTick;
        final long interval;
        final Consumer<Task> action;
        /**
         * Captured on the thread that creates the task, not the one that later runs it.
         */
        final TrapOwners.OwnerTag scope = TrapOwners.getOwner();

        Task(long nextRunTick, long interval, Consumer<Task> action) {
            this.nextRunTick = nextRunTick;
            this.interval = interval;
            this.action = action;
        }

        /**
         * Takes effect at the next check in tick; the task leaves the list in that tick's cleanup.
         */
        public void cancel() { this.cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    private static final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<>();
    private static final List<Task> activeTasks = new ArrayList<>();
    private static long currentTick = 0;

    /**
     * Negative delays clamp to 0; because tick increments before running, a task scheduled at tick
     * 100 with delay 0 gets nextRunTick 100 and runs on the next tick call, and delay 5 runs when
     * the counter reaches 105.
     */
    public static Task schedule(long delayTicks, Runnable task) {
        Task t = new Task(currentTick + Math.max(0, delayTicks), 0, (tt) -> task.run());
        queue.add(t);
        return t;
    }

    public static Task scheduleRepeating(long delayTicks, long intervalTicks, Consumer<Task> task) {
        // The interval is clamped to at least 1 so a repeating task can never turn into a
        // one-shot; 1 means every tick.
        Task t = new Task(currentTick + Math.max(0, delayTicks), Math.max(1, intervalTicks), task);
        queue.add(t);
        return t;
    }

    public static void tick(MinecraftServer server) {
        currentTick++;

        // Drive the boss governor once per second
        if (currentTick % 20 == 0) {
            // Throwable is caught so a governor failure cannot stop this tick's tasks.
            try {
                BossAiRotator.rotateAi(server, currentTick);
            } catch (Throwable e) {
                MineControl.LOGGER
                        .warn("[BossGovernor] failed", e);
            }
        }

        // Move new tasks from queue to active list
        Task queued;
        while ((queued = queue.poll()) != null) {
            activeTasks.add(queued);
        }

        // Execute tasks
        for (int i = 0; i < activeTasks.size(); i++) {
            Task t = activeTasks.get(i);
            if (!t.cancelled && currentTick >= t.nextRunTick) {
                TrapOwners.OwnerTag prev = TrapOwners.exchangeOwner(t.scope);
                try {
                    t.action.accept(t);
                } catch (Throwable e) {
                    // A failing task is cancelled even if it repeats.
                    MineControl.LOGGER.warn("[Scheduler] task failed and was cancelled", e);
                    t.cancelled = true;
                } finally {
                    TrapOwners.setOwner(prev);
                }

                // The next run counts from the current tick, not the missed nextRunTick, so a late
                // task does not fire several times to catch up; an action that cancels itself
                // stops repeating here.
                if (t.interval > 0 && !t.cancelled) {
                    t.nextRunTick = currentTick + t.interval;
                } else {
                    t.cancelled = true;
                }
            }
        }

        // Cleanup
        activeTasks.removeIf(t -> t.cancelled);
    }

    /**
     * Drops tasks without marking them cancelled, so handles held by callers still report
     * isCancelled false; the tick counter is not reset.
     */
    public static void clear() {
        queue.clear();
        activeTasks.clear();
    }

    public static long getTick() { return currentTick; }

    /**
     * Queued tasks count even if already cancelled, since only the active list is filtered.
     */
    public static int pendingCount() {
        int count = queue.size();
        for (Task t : activeTasks) {
            if (!t.cancelled) count++;
        }
        return count;
    }
}
