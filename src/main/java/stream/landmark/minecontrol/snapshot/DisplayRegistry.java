package stream.landmark.minecontrol.snapshot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

import stream.landmark.minecontrol.MineControl;

public final class DisplayRegistry {

    private DisplayRegistry() {}

    private static final Set<Display> displays = ConcurrentHashMap.newKeySet();

    /** Leftover effect displays loaded from the save that still need discarding. Drained on the server
     *  tick, not at load time, so no entity is removed mid-load. */
    private static final ConcurrentLinkedQueue<Display> pendingRemoval = new ConcurrentLinkedQueue<>();

    /** Set while DisplayFx spawns a display, so the load hook ignores its own spawns. */
    private static boolean suppressTracking = false;

    /** When true, loaded untagged displays that look like effect leftovers (see looksLikeEffect) are
     *  removed too. Default false. */
    public static volatile BooleanSupplier extraMatchCheck = () -> false;

    private static volatile boolean initialized = false;

    /** Registers the server hooks. Idempotent. */
    public static void init() {
        ensureHooks();
    }

    static void beginSpawn() { suppressTracking = true; }
    static void endSpawn() { suppressTracking = false; }

    public static void register(Display d) {
        if (d == null) return;
        ensureHooks();

        // Tag the display so a leftover can be recognised when it is loaded from a save.
        try {d.addTag("");} catch (Throwable ignored) {}

        displays.add(d);
    }

    public static void unregister(Display d) {
        if (d == null) return;
        displays.remove(d);
        try {
            if (!d.isRemoved()) d.discard();
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[DisplayRegistry] discard failed: {}", t.toString());
        }
    }

    /** Discard every tracked display. Runs on server stop. Does NOT scan the level, so it only clears
     *  what was registered here. */
    public static void discardAll() {
        if (displays.isEmpty()) return;
        for (Display d : displays) {
            try {
                if (d != null && !d.isRemoved()) d.discard();
            } catch (Throwable t) {
                MineControl.LOGGER.warn("[DisplayRegistry] discardAll entry failed: {}", t.toString());
            }
        }
        displays.clear();
    }

    public static int count() {return displays.size();}

    /** ENTITY_LOAD hook: an untracked display that carries the effect tag (or, with the extra check on,
     *  looks like an effect) is queued for removal on the next tick. */
    private static void onEntityLoad(Entity entity) {
        if (!(entity instanceof Display d) || suppressTracking || displays.contains(d)) return;
        boolean stale;
        try {
            stale = d.entityTags().contains("")
                    || (extraMatchCheck.getAsBoolean() && looksLikeEffect(d));
        } catch (Throwable t) {
            stale = false;
        }
        if (stale) pendingRemoval.add(d);
    }

    /** True when the display has a brightness override set and a view range other than 1. */
    private static boolean looksLikeEffect(Display d) {
        return d.getPackedBrightnessOverride() != -1
                && Math.abs(d.getViewRange() - 1f) > 0.001f;
    }

    private static long tickCounter = 0;

    private static void tick() {
        // Discard leftover effect displays queued by the load hook.
        if (!pendingRemoval.isEmpty()) {
            int removed = 0;
            Display p;
            while ((p = pendingRemoval.poll()) != null) {
                try {
                    if (!p.isRemoved()) { p.discard(); removed++; }
                } catch (Throwable ignored) { /* best-effort */ }
            }
            if (removed > 0) {
                MineControl.LOGGER.info("[DisplayRegistry] removed {} leftover effect display(s) loaded from the save", removed);
            }
        }

        // Prune removed displays every 200 ticks.
        if (++tickCounter % 200 != 0) return;
        if (displays.isEmpty()) return;
        displays.removeIf(d -> d == null || d.isRemoved());
    }

    private static void ensureHooks() {
        if (initialized) return;
        synchronized (DisplayRegistry.class) {
            if (initialized) return;
            ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
                discardAll();
                pendingRemoval.clear();
                // also restore temporary block changes on server stop
                try { stream.landmark.minecontrol.snapshot.EffectUtils.restoreTemporaryBlocks(); } catch (Throwable ignored) {}
            });
            ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> onEntityLoad(entity));
            ServerTickEvents.END_SERVER_TICK.register(server -> tick());
            initialized = true;
        }
    }
}
