/*
 * Follows effect events from firing to detonation and schedules three map captures for each
 * through SnapshotManager: pre when fired, then apex and post. start creates an event and makes it
 * the current one, which detonation hooks join through detonateCurrent. explode_next_block events
 * wait in a bounded queue until popRecent and detonateAt pick them up. fire adds the pre trigger
 * and schedules apex and post from the event's preset, while detonateEvent moves the event to
 * where it went off and schedules the captures that depend on landing. The apexScheduled and
 * postScheduled flags let each capture be scheduled at most once, whichever path reaches it first.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks effect events that go off at some position. Each event records where and how it
 * detonated and schedules pre, apex and post map captures through {@link SnapshotManager},
 * timed in {@link Scheduler} ticks according to the effect's {@link BlastPreset}.
 */
public final class ExplosionTracker {
    private ExplosionTracker() {}

    /** Horizontal radius around the blast searched for entities at apex. */
    private static final int RADIUS = 110;
    /** Most entities recorded at apex, nearest first. */
    private static final int MAX_ENTITIES = 200;

    // The event that detonation hooks currently join.
    private static BlastEvent currentEvent;

    /** Most pending events kept; older ones are dropped. */
    private static final int RECENT_MAX = 16;

    /** Immutable summary of a blast event. */
    public record BlastRecord(
            String id, String slug, String user, long firedAtMs,
            double x, double y, double z,
            String how,
            int apexTicks,
            List<EntitySnapshot> entities,
            /** {x,y,z}: where the first online player was at apex, if in the overworld */
            double[] playerAtApex) {}

    /** An entity near the blast at apex; color is a map color id for block-carrying entities, else 0. */
    public record EntitySnapshot(String type, double x, double y, double z, float yaw, int color) {}

    /** One effect event being tracked. */
    public static final class BlastEvent {
        final String id = UUID.randomUUID().toString();
        final String type;
        final String user;
        final long firedAtMs;
        /**
         * Apex age and the entity age filter in captureApex are measured from this tick.
         */
        final long startTick;

        /**
         * Not final because a ground-zero detonation swaps in the nuke timings.
         */
        BlastPreset preset;
        /**
         * Starts at the firing player's position and is replaced by the detonation position.
         */
        double x, y, z;
        // what set the event off
        String how = "player";
        /**
         * inOverworld starts false for a null player, so fire ignores the event unless an
         * overworld detonation has already set it true.
         */
        boolean detonated, inOverworld;
        List<EntitySnapshot> entities = List.of();
        double[] playerAtApex;
        int apexTicks;
        /**
         * Guards that keep scheduleApex and schedulePost from queuing a second capture.
         */
        boolean apexScheduled, postScheduled;

        BlastEvent(String type, String user, ServerPlayer player) {
            this.type = type;
            this.user = user == null ? "" : user;
            this.firedAtMs = System.currentTimeMillis();
            this.startTick = Scheduler.getTick();
            this.preset = BlastPreset.forName(type);
            if (player != null) {
                this.x = player.getX();
                this.y = player.getY();
                this.z = player.getZ();
                this.inOverworld = Level.OVERWORLD.equals(player.level().dimension());
            }
        }

        public String getId() {
            return id;
        }

        /** Marks this event as detonated at the given position. */
        public void detonate(ServerLevel world, double x, double y, double z, String how) {
            ExplosionTracker.detonateEvent(this, world, x, y, z, how);
        }

        /** Entities and the player position are included only when entityCapture is set. */
        BlastRecord toRecord(boolean entityCapture) {
            // When entityCapture is false the record still carries position and timing, but an
            // empty entity list and a null player position.
            return new BlastRecord(id, type, user, firedAtMs, x, y, z, how, apexTicks,
                    entityCapture ? entities : List.of(), entityCapture ? playerAtApex : null);
        }
    }

    /**
     * Capture timing for an effect type: ticks until the apex capture (counted from firing, or
     * from detonation when {@code apexFromLanding}), minimum ticks until the post capture,
     * whether the effect detonates later, and how long to wait for that before capturing anyway.
     */
    record BlastPreset(int apex, boolean apexFromLanding, int post, boolean delayed, int landTimeout) {
        /**
         * Unknown or null names get apex 5 and post 100. For meteor_shower, the apex comes 2 ticks
         * after detonation and the post at least 400 ticks after it; if there is no detonation
         * within 900 ticks, both are captured at the firing position.
         */
        static BlastPreset forName(String type) {
            return switch (type == null ? "" : type) {
                case "nuke" -> new BlastPreset(80, false, 520, false, 0);
                case "meteor_shower" -> new BlastPreset(2, true, 400, true, 900);
                case "homing_chickens" -> new BlastPreset(24, false, 200, true, 600);
                case "explode_next_block" -> new BlastPreset(2, true, 40, true, 6000);
                case "volcano" -> new BlastPreset(200, false, 700, false, 0);
                case "tornado" -> new BlastPreset(150, false, 800, false, 0);
                case "black_hole" -> new BlastPreset(250, false, 400, false, 0);
                case "earthquake" -> new BlastPreset(95, false, 260, false, 0);
                case "tsunami" -> new BlastPreset(50, false, 80, false, 0);
                case "zap" -> new BlastPreset(2, false, 40, false, 0);
                case "flashbang" -> new BlastPreset(4, false, 40, false, 0);
                case "condense" -> new BlastPreset(3, false, 40, false, 0);
                case "light_switch" -> new BlastPreset(10, false, 40, false, 0);
                case "yellow_snow" -> new BlastPreset(5, false, 100, false, 0);
                case "void_trap" -> new BlastPreset(20, false, 120, false, 0);
                case "giant" -> new BlastPreset(60, false, 400, false, 0);
                case "kick_the_furnace" -> new BlastPreset(30, false, 320, false, 0);
                case "repair_chunk" -> new BlastPreset(35, false, 80, false, 0);
                case "magic_rug" -> new BlastPreset(30, false, 40, false, 0);
                case "bee_swarm" -> new BlastPreset(60, false, 100, false, 0);
                case "bee_allergy" -> new BlastPreset(30, false, 100, false, 0);
                case "cow_cow_cow" -> new BlastPreset(100, false, 140, false, 0);
                case "saddle_pig" -> new BlastPreset(40, false, 100, false, 0);
                case "warden" -> new BlastPreset(40, false, 100, false, 0);
                case "wither" -> new BlastPreset(60, false, 200, false, 0);
                case "hey_listen" -> new BlastPreset(40, false, 100, false, 0);
                case "waving_armor_stand" -> new BlastPreset(20, false, 60, false, 0);
                case "neo" -> new BlastPreset(60, false, 160, false, 0);
                case "bucket_clutch" -> new BlastPreset(32, false, 100, false, 0);
                case "four_twenty" -> new BlastPreset(100, false, 140, false, 0);
                default -> new BlastPreset(5, false, 100, false, 0);
            };
        }

        public int getApex() {
            return apex;
        }

        public boolean isApexFromLanding() {
            return apexFromLanding;
        }

        public int getPost() {
            return post;
        }

        public boolean isDelayed() {
            return delayed;
        }

        public int getLandTimeout() {
            return landTimeout;
        }
    }

    // Pending explode_next_block events, oldest first.
    private static final ArrayDeque<BlastEvent> recent = new ArrayDeque<>();

    /**
     * Replaces any current event without firing it.
     */
    public static BlastEvent start(String type, String user, ServerPlayer player) {
        BlastEvent e = new BlastEvent(type, user, player);
        currentEvent = e;
        return e;
    }

    /** The event that detonation hooks currently join, or null. */
    public static BlastEvent current() {
        return currentEvent;
    }

    /** Detonates the current event, if there is one. */
    public static void detonateCurrent(ServerLevel world, double x, double y, double z, String how) {
        BlastEvent e = currentEvent;
        if (e != null) detonateEvent(e, world, x, y, z, how);
    }

    public static void addRecent(BlastEvent e) {
        if (e == null) return;
        recent.addLast(e);
        while (recent.size() > RECENT_MAX) recent.pollFirst();
    }

    /** Takes the oldest pending event, or null, and makes it the current event. */
    public static BlastEvent popRecent() {
        // An empty queue returns null and also clears the current event.
        BlastEvent e = recent.pollFirst();
        currentEvent = e;
        return e;
    }

    public static void detonateAt(BlastEvent e, ServerLevel world, Vec3 anchor) {
        // The current event is cleared before the checks, so even a rejected call leaves no
        // current event.
        currentEvent = null;
        if (e == null || e.detonated || anchor == null) return;
        detonateEvent(e, world, anchor.x, anchor.y, anchor.z, "the block that set it off");
    }

    /** Schedules the captures for a fired event: pre now, apex and post according to its preset.
     * Events not in the overworld are ignored. */
    public static void fire(BlastEvent e) {
        if (currentEvent == e) currentEvent = null;
        // A null event or one outside the overworld gets no captures at all, not even pre.
        if (e == null || !e.inOverworld) return;
        try {
            if (!SnapshotManager.shouldCapture(e)) return;
            SnapshotManager.addTrigger(SnapshotManager.Phase.PRE, e.x, e.z, 0, e);
            // For presets that are not landing-based, apex counts from firing.
            if (!e.preset.apexFromLanding) scheduleApex(e, e.preset.apex);
            int post = e.preset.post;
            // If the event is delayed and has not detonated yet, the landing-based apex and the
            // post are left to detonateEvent. The timeout is a fallback in case it never
            // detonates.
            if (e.preset.delayed && !e.detonated) {
                if ("explode_next_block".equals(e.type)) addRecent(e);
                // For explode_next_block this waits 6000 ticks. If there is still no detonation,
                // apex is captured at once and post about 12 ticks later, since schedulePost
                // raises 2 to 12.
                Scheduler.schedule(e.preset.landTimeout, () -> {
                    if (e.detonated) return; // detonation has scheduled the captures
                    // never detonated: capture at the firing position
                    scheduleApex(e, 0);
                    schedulePost(e, 2);
                });
            } else {
                // This branch runs for presets that are not delayed, or when detonation came
                // before fire; a landing-based apex then counts from now.
                if (e.preset.apexFromLanding) scheduleApex(e, e.preset.apex);
                schedulePost(e, post);
            }
        } catch (Throwable t) {
            // capture failures are ignored
        }
    }

    static void detonateEvent(BlastEvent e, ServerLevel world, double x, double y, double z, String how) {
        // A null world leaves the event undetonated.
        if (e.detonated || world == null) return; // only the first detonation counts
        // A detonation outside the overworld is ignored, so a delayed event's timeout fallback
        // still runs.
        if (!Level.OVERWORLD.equals(world.dimension())) return;
        e.detonated = true;
        e.x = x;
        e.y = y;
        e.z = z;
        e.how = how == null ? "effect" : how;
        e.inOverworld = true;
        // a ground-zero detonation uses the nuke timings
        if ("ground zero".equals(e.how) && !"nuke".equals(e.type)) e.preset = BlastPreset.forName("nuke");
        // If fire already scheduled the apex, this call does nothing. For example, a nuke fired
        // and then hit at ground zero keeps its apex 80 ticks after firing.
        if (e.preset.apexFromLanding || "ground zero".equals(e.how)) scheduleApex(e, e.preset.apex);
        if (e.preset.delayed || "ground zero".equals(e.how)) schedulePost(e, e.preset.post);
    }

    private static void scheduleApex(BlastEvent e, int ticksAway) {
        if (e.apexScheduled) return;
        e.apexScheduled = true;
        // Negative delays are clamped to 0.
        Scheduler.schedule(Math.max(0, ticksAway), () -> captureApex(e));
    }

    private static void schedulePost(BlastEvent e, int ticksPastPost) {
        if (e.postScheduled) return;
        e.postScheduled = true;
        // the post capture is at least 12 ticks out
        long when = Scheduler.getTick() + Math.max(ticksPastPost, 12);
        // The trigger uses the position at scheduling time, so schedule it after detonateEvent has
        // moved the event.
        SnapshotManager.addTrigger(SnapshotManager.Phase.POST, e.x, e.z, when, e);
    }

    /** Records the entities near the blast and the first player's position, then queues the
     * apex capture. Entities older than the event are skipped. */
    private static void captureApex(BlastEvent e) {
        try {
            MinecraftServer server = SnapshotManager.getServer();
            if (server == null) return;
            ServerLevel world = server.overworld();
            long age = Scheduler.getTick() - e.startTick;
            // Clamped so a very long wait cannot overflow the int.
            e.apexTicks = (int) Math.min(Integer.MAX_VALUE, age);
            AABB area = new AABB(e.x - RADIUS, world.getMinY(), e.z - RADIUS,
                    e.x + RADIUS, world.getMaxY() + 64, e.z + RADIUS);
            // Keeps only entities whose tickCount is at most age + 2, meaning ones spawned around
            // or after the event started. With age 80, an entity 500 ticks old is left out.
            List<Entity> hits = new ArrayList<>(world.getEntities((Entity) null, area,
                    ex -> !ex.isRemoved() && !(ex instanceof Player) && !(ex instanceof ExperienceOrb)
                            && !(ex instanceof Marker) && !(ex instanceof Interaction)
                            && !(ex instanceof Display.TextDisplay)
                            && ex.tickCount <= age + 2));
            // Sorts by squared horizontal distance so the 200-entry cap keeps the nearest
            // entities.
            hits.sort(java.util.Comparator.comparingDouble(ex -> {
                double dx = ex.getX() - e.x, dz = ex.getZ() - e.z;
                return dx * dx + dz * dz;
            }));
            List<EntitySnapshot> out = new ArrayList<>();
            for (Entity ent : hits) {
                if (out.size() >= MAX_ENTITIES) break;
                String type = entityId(ent.getType());
                int light = 0;
                // Falling blocks and block displays keep their entity type and get a color. Item
                // displays and dropped items are retyped as "item/<path>", and empty stacks are
                // skipped.
                if (ent instanceof FallingBlockEntity f) {
                    light = lightLevel(f.getBlockState(), world, ent);
                } else if (ent instanceof Display.BlockDisplay bd) {
                    light = lightLevel(bd.getBlockState(), world, ent);
                } else if (ent instanceof Display.ItemDisplay id) {
                    String item = itemId(id.getItemStack());
                    if (item == null) continue;
                    type = "item/" + item;
                } else if (ent instanceof ItemEntity ie) {
                    String item = itemId(ie.getItem());
                    if (item == null) continue;
                    type = "item/" + item;
                }
                out.add(new EntitySnapshot(type, ent.getX(), ent.getY(), ent.getZ(), ent.getYRot(), light));
            }
            e.entities = Collections.unmodifiableList(out);
            // Takes the first player in the server list, who need not be the player that fired the
            // effect.
            ServerPlayer trigger = server.getPlayerList().getPlayers().isEmpty() ? null
                    : server.getPlayerList().getPlayers().get(0);
            if (trigger != null && Level.OVERWORLD.equals(trigger.level().dimension())) {
                e.playerAtApex = new double[]{trigger.getX(), trigger.getY(), trigger.getZ()};
            }
            // The apex trigger is added only after entities and player position are stored, so the
            // capture can read them.
            SnapshotManager.addTrigger(SnapshotManager.Phase.APEX, e.x, e.z, 0, e);
        } catch (Throwable t) {
            // capture failures are ignored
        }
    }

    /** Map color id of a block-carrying entity's block, looked up at the entity's own position. */
    private static int lightLevel(BlockState st, ServerLevel world, Entity ent) {
        if (st == null) return 0;
        // Masking reads the returned color id as unsigned, 0 to 255.
        return TerrainEncoder.mapColor(st, world, ent.blockPosition()) & 0xFF;
    }

    /** Item id path without namespace ("hopper"), or null for an empty stack. */
    private static String itemId(ItemStack stack) {
        try {
            if (stack == null || stack.isEmpty()) return null;
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return key == null ? null : key.getPath();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Entity type path without namespace ("sand", "minecart"), or "unknown". */
    static String entityId(EntityType<?> type) {
        try {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            return id == null ? "unknown" : id.getPath();
        } catch (Throwable t) {
            // Any failure in the registry lookup yields "unknown" instead of propagating.
            return "unknown";
        }
    }
}
