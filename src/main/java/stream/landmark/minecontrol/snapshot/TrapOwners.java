/*
 * Tracks which user caused the entities and traps this mod creates, so that a player's death can
 * be credited to that user. Callers set a process-wide current owner through swapOwner, setOwner
 * or exchangeOwner. tagOwner copies that owner onto spawned entities as tags, rememberWitherOwner
 * opens a time window for wither damage, and recordTrap adds void-trap arenas to a capped ledger.
 * attributeDeath checks those three sources in turn. The ledger is stored per world as a JSON file
 * in the config directory: switchWorld saves the old world's list and loads the new one, and each
 * new arena triggers a background save.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import stream.landmark.minecontrol.MineControl;

/**
 * Tracks which user is responsible for what the mod spawns, so player deaths
 * can be credited to them.
 *
 * <p>Entities spawned while an owner is set carry that owner as entity tags.
 * Void-trap arenas are kept in a small ledger persisted per world, so deaths
 * inside a still-standing arena stay credited later. Wither deaths are
 * credited to the owner who launched the wither effect within a time window.
 * Deaths that cannot be attributed return null.
 */
public final class TrapOwners {

    private TrapOwners() {}

    /**
     * One shared Gson instance is used both to read and to write the ledger.
     */
    private static final Gson gson = new Gson();

    /**
     * ownerOf reads tags back by these same prefixes, so changing them orphans the tags already on
     * entities.
     */
    public static final String ownerTagPrefix = "mc_by:"; // + owning user
    public static final String revokeTagPrefix = "mc_rd:"; // + slug

    /**
     * A user credited for spawned entities, with an optional slug.
     *
     * @param user the user id
     * @param slug the slug, or null
     */
    public record OwnerTag(String user, String slug) {}

    /** Current owner; null = unattributed. Process-global, not per thread. */
    private static volatile OwnerTag owner = null;

    public static OwnerTag getOwner() { return owner; }

    /**
     * Set the current owner; returns the previous owner.
     *
     * @param user the user id; null or blank clears the owner
     * @param slug the slug, or null
     */
    public static OwnerTag swapOwner(String user, String slug) {
        // Returns the previous owner so the caller can restore it afterwards, for example with
        // setOwner.
        OwnerTag previous = owner;
        // A null or blank user clears the owner; the slug is kept as given, including null.
        owner = (user == null || user.isBlank()) ? null : new OwnerTag(user, slug);
        return previous;
    }

    /**
     * Set the current owner.
     *
     * @param tag the owner to set, or null to clear
     */
    public static void setOwner(OwnerTag tag) { owner = tag; }

    /**
     * Replace the current owner, returning the one that was set before.
     *
     * @param tag the owner to set, or null to clear
     * @return the previously set owner
     */
    static OwnerTag exchangeOwner(OwnerTag tag) {
        // Unlike swapOwner, the tag is stored as given, with no check for a blank user.
        OwnerTag previous = owner;
        owner = tag;
        return previous;
    }

    /**
     * Tag an entity with the current owner (and slug, if any). Does nothing
     * when there is no owner or the entity already carries an owner tag.
     *
     * @param e the entity to tag (ignored if null)
     */
    public static void tagOwner(Entity e) {
        // Read once into a local because owner is volatile and may change concurrently.
        OwnerTag o = owner;
        if (e == null || o == null) return;
        try {
            // The first owner tag wins: an entity that is already tagged keeps its original owner
            // and gets no slug tag either.
            for (String t : e.entityTags()) {
                if (t.startsWith(ownerTagPrefix)) return;
            }
            e.addTag(ownerTagPrefix + o.user());
            // The slug tag is added only for a non-blank slug; otherwise ownerOf later reports a
            // null slug.
            if (o.slug() != null && !o.slug().isBlank()) {
                e.addTag(revokeTagPrefix + o.slug());
            }
        } catch (Throwable t) {
            // attribution is best-effort
        }
    }

    /**
     * The owner recorded in an entity's tags, or null.
     *
     * @param e the entity to inspect (null-safe)
     */
    public static OwnerTag ownerOf(Entity e) {
        if (e == null) return null;
        try {
            String user = null;
            String slug = null;
            // Scans every tag; if several carry the same prefix, the last one in iteration order
            // wins.
            for (String t : e.entityTags()) {
                if (t.startsWith(ownerTagPrefix)) {
                    user = t.substring(ownerTagPrefix.length());
                } else if (t.startsWith(revokeTagPrefix)) {
                    slug = t.substring(revokeTagPrefix.length());
                }
            }
            // A tag that is just the prefix gives a blank user and counts as no owner.
            return (user == null || user.isBlank()) ? null : new OwnerTag(user, slug);
        } catch (Throwable t) {
            return null;
        }
    }

    /* ---------- wither credit ----------
     * Wither damage carries no tagged entity, so wither deaths within a
     * window are credited to the owner who launched the wither effect. */

    private static volatile OwnerTag witherOwner = null;
    /**
     * Measured in scheduler ticks and compared against Scheduler.getTick; zero means there is no
     * window.
     */
    private static volatile long witherUntilMs = 0;

    /**
     * Credit wither deaths to the current owner for the given window plus a
     * grace tail. Measured in server ticks.
     *
     * @param windowTicks the attribution window in ticks (negative counts as 0)
     */
    public static void rememberWitherOwner(int windowTicks) {
        // Without a current owner nothing changes, so an earlier window stays intact.
        OwnerTag o = owner;
        if (o == null) return;
        // The owner is replaced on every call, even when the deadline below is kept.
        witherOwner = o;
        // Example: at tick 1,000 with a 200-tick window, until is 1,240.
        long until = Scheduler.getTick()
                + Math.max(0, windowTicks) + 40L; // + 2s of trailing grace
        // The deadline only moves later, unless the old window has already lapsed. Example: with
        // 1,500 stored and a new until of 1,240 at tick 1,000, the stored 1,500 stays.
        if (until > witherUntilMs
                || witherUntilMs < Scheduler.getTick()) {
            witherUntilMs = until;
        }
    }

    /* ---------- void-trap ledger ---------- */

    /** Persisted arena record; public fields for gson. */
    public static final class TrapRecord {
        /**
         * Dimension key as text; then the arena's top block X, Z and Y, half-width r, owning user,
         * slug and wall-clock creation time.
         */
        public String dim;
        public int x, z, r, topY;
        public String user;
        public String slug;
        public long atMs;
    }

    /**
     * Oldest first. Every access goes through synchronized (traps) because saves run on another
     * thread.
     */
    private static final List<TrapRecord> traps = new ArrayList<>();
    /**
     * Id of the loaded world; null means no world is loaded and saves are skipped.
     */
    private static volatile String worldId = null;

    /**
     * When the list grows past this size, the oldest records are dropped from the front.
     */
    private static final int MAX_TRAPS = 2000;
    private static final ExecutorService saveExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "minecontrol-owners-save");
                t.setDaemon(true);
                return t;
            });

    /**
     * Remember whose arena this is, credited under the current owner's slug
     * (or "void_trap"). Capped so the JSON can't grow without bound.
     *
     * @param world the server level holding the arena
     * @param top the arena's top block position
     * @param r the arena half-width in blocks
     * @param user the owning user id (null/blank ignored)
     */
    public static void recordTrap(ServerLevel world,
            BlockPos top, int r, String user) {
        // A null or blank user is not recorded.
        if (user == null || user.isBlank()) return;
        TrapRecord t = new TrapRecord();
        t.dim = world.dimension().toString();
        t.x = top.getX();
        t.z = top.getZ();
        t.r = r;
        t.topY = top.getY();
        t.user = user;
        OwnerTag o = owner;
        // The slug comes from the current owner, not from the user argument; without one it is
        // void_trap.
        t.slug = (o != null && o.slug() != null) ? o.slug() : "void_trap";
        t.atMs = System.currentTimeMillis();
        synchronized (traps) {
            traps.add(t);
            while (traps.size() > MAX_TRAPS) traps.remove(0);
        }
        // Every new arena triggers a background write of the whole list.
        saveStateAsync();
    }

    /** Newest arena in this dimension whose footprint contains the point, at most 2 blocks above its top. */
    static TrapRecord findTrap(ServerLevel world,
            double px, double py, double pz) {
        // Searches newest first, so where arenas overlap, the most recent one gets the credit.
        String dim = world.dimension().toString();
        synchronized (traps) {
            for (int i = traps.size() - 1; i >= 0; i--) {
                TrapRecord t = traps.get(i);
                if (!dim.equals(t.dim)) continue;
                // Height is bounded only from above, so a point any depth below the arena still
                // matches.
                if (py > t.topY + 2) continue;
                // Distance is measured from the centre of the top block, with 1.5 blocks of slack
                // beyond the half-width. Example: x = 100 and r = 3 accept px from 96 to 105.
                if (Math.abs(px - (t.x + 0.5)) <= t.r + 1.5
                        && Math.abs(pz - (t.z + 0.5)) <= t.r + 1.5) {
                    return t;
                }
            }
        }
        return null;
    }

    /* ---------- death attribution ---------- */

    /** A resolved credit: user, slug, and how it was found ("entity", "wither_effect", "void_trap"). */
    public record DeathCredit(String user, String slug, String via) {}

    /**
     * Who did this kill. Tagged causing or direct entities come first; wither
     * deaths go to the remembered wither owner within its window; deaths with
     * no causing entity fall back to a void-trap arena hit; otherwise null.
     *
     * @param player the player who died (the victim)
     * @param src the damage source of the death
     */
    public static DeathCredit attributeDeath(ServerPlayer player,
            DamageSource src) {
        try {
            // getEntity gives the causing entity; getDirectEntity gives the one that actually hit.
            Entity direct = src.getEntity();
            OwnerTag o = ownerOf(direct);
            if (o == null) o = ownerOf(src.getDirectEntity()); // e.g. a projectile
            if (o != null) {
                return new DeathCredit(o.user(), o.slug(), "entity");
            }

            // A failed damage-type lookup is ignored, which leaves msgId null and skips the wither
            // rule.
            String msgId = null;
            try {
                msgId = src.type().msgId();
            } catch (Throwable ignored) {}
            if ("wither".equals(msgId)) {
                OwnerTag wo = witherOwner;
                // Credited only while the current tick is at or before the remembered deadline.
                if (wo != null && Scheduler.getTick() <= witherUntilMs) {
                    return new DeathCredit(wo.user(), wo.slug(), "wither_effect");
                }
            }

            // The arena lookup runs only when there is no causing entity, so a death caused by an
            // untagged mob is never credited to a trap.
            if (direct == null && player.level() instanceof ServerLevel w) {
                TrapRecord t = findTrap(w, player.getX(), player.getY(), player.getZ());
                if (t != null) return new DeathCredit(t.user, t.slug, "void_trap");
            }
            return null;
        } catch (Throwable t) {
            MineControl.LOGGER.debug(
                    "death attribution failed: {}", t.toString());
            return null;
        }
    }

    /* ---------- persistence (per world) ---------- */

    /** Save the current world's ledger and load the one for {@code id}; no-op when already loaded. */
    public static synchronized void switchWorld(String id) {
        // A null id never counts as already loaded, so switching to null still saves and clears.
        if (id != null && id.equals(worldId)) return;
        // Saves the outgoing world synchronously before the id changes, so its file receives its
        // own data.
        saveState();
        worldId = id;
        synchronized (traps) { traps.clear(); }
        // The wither window does not carry over into another world.
        witherOwner = null;
        witherUntilMs = 0;
        loadState();
    }

    /**
     * Blocking write of the current ledger; does nothing when no world is loaded.
     */
    public static synchronized void saveState() {
        String id = worldId;
        if (id == null) return;
        writeState(id, snapshotTraps());
    }

    private static List<TrapRecord> snapshotTraps() {
        // Copies under the lock, so serialization works on a stable list while other threads keep
        // adding.
        synchronized (traps) { return new ArrayList<>(traps); }
    }

    /** Write the ledger off the calling thread. */
    private static void saveStateAsync() {
        // The world id and the copy are captured now, so a later switchWorld cannot redirect or
        // change this write.
        String id = worldId;
        if (id == null) return;
        List<TrapRecord> copy = snapshotTraps();
        try {
            // If the executor rejects the task, this save is dropped silently; the next save
            // writes the full list anyway.
            saveExecutor.execute(() -> writeState(id, copy));
        } catch (Throwable ignored) {}
    }

    /**
     * Synchronized on the class, so background writes never overlap each other, switchWorld or
     * saveState.
     */
    private static synchronized void writeState(String id, List<TrapRecord> copy) {
        try {
            // Writes the whole list, replacing the file's previous contents.
            Files.writeString(stateFile(id), gson.toJson(copy));
        } catch (Exception e) {
            MineControl.LOGGER.debug(
                    "owner state save failed: {}", e.toString());
        }
    }

    private static void loadState() {
        String id = worldId;
        if (id == null) return;
        try {
            Path f = stateFile(id);
            // No file means an empty ledger for this world.
            if (!Files.exists(f)) return;
            Type t = new TypeToken<List<TrapRecord>>() {}.getType();
            List<TrapRecord> data = gson.fromJson(Files.readString(f), t);
            if (data == null) return;
            synchronized (traps) {
                for (TrapRecord tr : data) {
                    // Entries without a user or a dimension are dropped, since attributeDeath and
                    // findTrap rely on those fields.
                    if (tr != null && tr.user != null && tr.dim != null) traps.add(tr);
                }
                while (traps.size() > MAX_TRAPS) traps.remove(0);
            }
        } catch (Exception e) {
            // A read or parse failure leaves the ledger empty for this world and is only logged at
            // debug level.
            MineControl.LOGGER.debug(
                    "owner state load failed: {}", e.toString());
        }
    }

    private static Path stateFile(String id) {
        // Lowercases the id, turns characters outside the allowed set into underscores and caps
        // the result at 64 characters, so distinct ids can map to the same file.
        String safe = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-_]", "_");
        if (safe.length() > 64) safe = safe.substring(0, 64);
        return FabricLoader.getInstance().getConfigDir()
                .resolve("minecontrol-owners-" + safe + ".json");
    }
}
