package stream.landmark.minecontrol.snapshot;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Pending explosion queue.
 *
 * <p>Size is chosen per explosion: 0.75% chance of MASSIVE (radius 8), 99.25% SMALL (radius 4).</p>
 */
public class BlastQueue {

    public static volatile BlastQueue INSTANCE;

    /**
     * Optional handler for large blasts, given the server level and target position.
     * When null, a radius-8 explosion is used instead.
     */
    public static volatile BiConsumer<ServerLevel, Vec3>
            blastHandler = null;

    /** Pending blast counts, split by size. */
    private final AtomicInteger smallPending = new AtomicInteger(0);
    private final AtomicInteger largePending = new AtomicInteger(0);

    public BlastQueue() {
        INSTANCE = this;
    }

    /** Add {@code count} explosions to the queue. Random size per explosion: 0.75% LARGE, otherwise SMALL. */
    public void enqueue(int count) {
        for (int i = 0; i < count; i++) {
            if (EffectUtils.threadRandom().nextDouble() < 0.0075) {
                largePending.incrementAndGet();
            } else {
                smallPending.incrementAndGet();
            }
        }
    }

    public boolean hasPending() { return smallPending.get() > 0 || largePending.get() > 0; }
    public int pendingCount() { return smallPending.get() + largePending.get(); }

    public int getSmallCount() { return smallPending.get(); }
    public int getLargeCount() { return largePending.get(); }

    /** True if any large blast is in the queue. */
    public boolean hasLargeBlast() { return largePending.get() > 0; }

    /**
     * Fire one explosion. Prioritises LARGE over SMALL; a large blast goes to the
     * blastHandler when one is set.
     */
    public boolean fire(ServerLevel world, Vec3 pos) {
        // Consume large blasts first
        if (largePending.get() > 0) {
            largePending.decrementAndGet();
            BiConsumer<ServerLevel, Vec3> handler = blastHandler;
            if (handler != null) {
                handler.accept(world, pos);
            } else {
                EffectUtils.explode(world, pos.x, pos.y, pos.z, 8.0f, true, true);
            }
            return true;
        }
        // Then consume small blasts
        if (smallPending.get() > 0) {
            smallPending.decrementAndGet();
            EffectUtils.explode(world, pos.x, pos.y, pos.z, 4.0f, true, true);
            return true;
        }
        return false;
    }

    public void clear() {
        smallPending.set(0);
        largePending.set(0);
    }
}
