/*
 * Runs a single timed pig ride for one player at a time, with all state held in static fields.
 * start spawns the base pig, seats the player and registers tick as a repeating scheduler task.
 * addPig and addZombiePiglin push new mounts under the stack through prependMount, and each one
 * resets the expiry clock. Every tick steers the base mount along the player's horizontal look,
 * repairs broken passenger links and shows a countdown, and on expiry hands over to dismount.
 * isActive also acts as a watchdog: it calls stop when the task was cancelled or has stalled, and
 * stop discards whatever mounts remain.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Pig ride: the player rides a saddled, invulnerable pig that walks where
 * they look. Further pigs or zombie piglins are slid in under the stack,
 * each resetting the 15s clock. When time runs out the pigs drop free and
 * any zombie piglins turn on the rider.
 */
public final class PigRide {

    private PigRide() {}

    /** Ride time, reset whenever the stack grows. */
    private static final long rideTimeoutMs = 15_000L;

    /** Horizontal speed per tick of the base mount; also the piglins' movement speed. */
    private static final double speed = 0.25;

    /* ---------- state (server thread only) ---------- */

    private static final List<Mob> mounts = new ArrayList<>(); // [0] = base mount … last = top, ridden by the player
    /**
     * Level the ride runs in; tick ends the ride when it is null or the player has left it.
     */
    private static ServerLevel level;
    /**
     * Overwritten on every tick with the player that tick found; isActive requires it to be
     * non-null.
     */
    private static ServerPlayer rider;
    /**
     * isActive compares this against the caller's UUID, so a different player never sees the ride
     * as theirs.
     */
    private static UUID riderId;
    /**
     * Wall-clock deadline in milliseconds; stop sets it to zero, which makes isActive false.
     */
    private static long expiresAtMs;
    /**
     * Handle of the repeating task; it is null before any start and after stop.
     */
    private static Scheduler.Task tickTask;
    /**
     * Counts ticks with a living rider since start; it drives the 5, 10 and 20 tick cadences in
     * tick.
     */
    private static long ticks;
    /**
     * Scheduler tick at which tick last ran; isActive treats a gap of more than 5 as a stalled
     * ride.
     */
    private static long lastTickMs;

    /* ---------- opener ---------- */

    /** A ride is live: the rider's stack still has living mounts and time on the clock. */
    public static boolean isActive(ServerPlayer player) {
        // Clean up if the tick task was cancelled or has not run for more
        // than 5 ticks — otherwise nothing would ever drive expiry again.
        if (tickTask != null && (tickTask.isCancelled()
                || Scheduler.getTick() - lastTickMs > 5L)) {
            // stop cancels the task and discards the mounts, so the checks below return false and
            // a later start builds a fresh stack.
            stop();
        }
        // Every clause must hold: the same rider UUID, at least one surviving mount, time left and
        // a live task. A ride ended by dismount has cleared riderId, so it reads as inactive here.
        return rider != null && riderId != null && riderId.equals(player.getUUID())
                && !mounts.isEmpty()
                && System.currentTimeMillis() < expiresAtMs
                && tickTask != null && !tickTask.isCancelled();
    }

    /** First ride of the session: spawn the base pig and mount the rider. */
    public static void start(ServerLevel level, ServerPlayer player, int minutes,
                             boolean launchPig, String slug) {
        // A repeat start never spawns a second base pig. It either adds a piglin or only extends
        // the clock, and it skips the saddle sound and hearts.
        if (isActive(player)) {
            // Already riding: add a zombie piglin if asked, else reset the clock.
            if (launchPig) addZombiePiglin(level, player);
            else extendExpiry();
            return;
        }
        stop(); // clear any orphan stack from a dead ride

        // The base pig spawns at the player's feet, so mounting up needs no teleport.
        Vec3 home = player.position();
        Pig base = EffectUtils.spawnTagged(level, EntityTypes.PIG, home.x, home.y, home.z);
        // If the spawn fails, the method returns before any state is set, and no ride becomes
        // active.
        if (base == null) return;
        prepare(base);
        nameMount(base, slug);

        player.startRiding(base, true, true);

        // State is assigned only after the player is seated. The mounts list then holds just the
        // base pig, which is also the top mount the player rides.
        PigRide.level = level;
        PigRide.rider = player;
        riderId = player.getUUID();
        mounts.clear();
        mounts.add(base);
        // The clock starts at 15 s from now. For example, a start at 1,000,000 ms expires at
        // 1,015,000 ms unless a later mount pushes the deadline out.
        expiresAtMs = System.currentTimeMillis() + rideTimeoutMs;
        ticks = 0L;
        // Seeding lastTickMs with the current tick keeps isActive from treating the new task as
        // stalled before its first run.
        lastTickMs = Scheduler.getTick();
        // tick runs repeatedly until it cancels itself or stop cancels it.
        tickTask = Scheduler.scheduleRepeating(0L, 1L, PigRide::tick);

        EffectUtils.playSoundHolderAt(level, home, SoundEvents.PIG_SADDLE, 1.0F, 1.0F);
        EffectUtils.spawnParticles(level, ParticleTypes.HEART,
                home.x, home.y + 1.0, home.z, 4, 0.5, 0.5, 0.5, 0.02);

        // The piglin is added only after the ride is live, because addZombiePiglin refuses when
        // isActive is false.
        if (launchPig) addZombiePiglin(level, player);
    }

    /** Another pig at the bottom of the stack; clock reset. */
    public static void addPig(ServerLevel level, ServerPlayer player, int minutes, String slug) {
        if (!isActive(player)) {
            // Ride already over — start a fresh one instead.
            start(level, player, minutes, false, slug);
            return;
        }
        // New pigs spawn at the current bottom mount, index 0, not at the player.
        Mob base = mounts.get(0);
        Pig pig = EffectUtils.spawnTagged(level, EntityTypes.PIG, base.getX(), base.getY(), base.getZ());
        if (pig == null) return;
        prepare(pig);
        nameMount(pig, slug);
        // prependMount puts the pig under the old base, so the player stays on the same top mount.
        prependMount(pig);
        // Each added pig restarts the full 15 s; it does not add 15 s to the time left.
        extendExpiry();

        EffectUtils.playSoundHolderAt(level, pig.position(), SoundEvents.PIG_SADDLE, 1.0F, 1.2F);
        EffectUtils.spawnParticlesAt(level, ParticleTypes.CLOUD,
                pig.position().add(0, 0.5, 0), 8, 0.4, 0.02);
    }

    /** A zombie piglin becomes the new bottom of the stack; clock reset. */
    public static boolean addZombiePiglin(ServerLevel level, ServerPlayer player) {
        // Returns false without spawning when no ride is live or the spawn fails, so callers can
        // tell whether a piglin was added.
        if (!isActive(player)) return false;
        Mob base = mounts.get(0);
        ZombifiedPiglin zp = EffectUtils.spawnTagged(level, EntityTypes.ZOMBIFIED_PIGLIN,
                base.getX(), base.getY(), base.getZ());
        if (zp == null) return false;
        // Piglins get the same invulnerability and persistence as pigs, but no saddle and no name.
        zp.setPermanentlyInvulnerable(true);
        zp.setPersistenceRequired();
        // Movement speed becomes 0.25, the same constant used for the base mount's per-tick
        // velocity. The attribute may be absent, hence the null check.
        var speedAttr = zp.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.setBaseValue(speed);
        prependMount(zp);
        extendExpiry();
        EffectUtils.spawnParticlesAt(level, ParticleTypes.ELECTRIC_SPARK,
                zp.position().add(0, 1.0, 0), 10, 0.4, 0.1);
        EffectUtils.spawnParticlesAt(level, ParticleTypes.SOUL,
                zp.position().add(0, 0.5, 0), 4, 0.3, 0.02);
        return true;
    }

    /** Whole stack rubber-bands to the destination. */
    public static void teleport(ServerPlayer player, double x, double y, double z) {
        if (!isActive(player)) return;
        // Only the bottom mount is moved; the rest of the stack rides on it.
        Mob base = mounts.get(0);
        base.teleportTo(x, y, z);
        // If the player is not on this stack, for example after a broken passenger link, they are
        // moved separately so they land with it, and tick reseats them later.
        if (player.getRootVehicle() != base) player.teleportTo(x, y, z); // straggler
    }

    /* ---------- internals ---------- */

    private static void prepare(Mob mob) {
        // Invulnerable and persistent, so the mount is neither killed nor despawned mid-ride;
        // dismount and stop undo the invulnerability.
        mob.setPermanentlyInvulnerable(true);
        mob.setPersistenceRequired();
        // Any failure to equip the saddle is swallowed, so a mount may ride unsaddled instead of
        // aborting the ride.
        try {
            mob.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        } catch (Throwable ignored) {}
    }

    /** Names the mount after the slug; the name is only shown when looked at until the ride ends. */
    private static void nameMount(Mob mob, String slug) {
        // A null or blank slug leaves the mount unnamed.
        if (slug == null || slug.isBlank()) return;
        mob.setCustomName(Component.literal(EffectUtils.stripTrailingParens(slug)));
        mob.setCustomNameVisible(false); // appears on looking
    }

    /** Make {@code mob} the new bottom of the stack. */
    private static void prependMount(Mob mob) {
        // Precondition: mounts is non-empty, which callers ensure by checking isActive first.
        Mob oldBase = mounts.get(0);
        // The newcomer takes the old base's position before the old base climbs onto it. Example:
        // [pigA] plus pigB gives [pigB, pigA], with pigA riding pigB and the player still on pigA.
        mob.setPos(oldBase.getX(), oldBase.getY(), oldBase.getZ());
        oldBase.startRiding(mob, true, true);
        oldBase.setNoAi(true); // only the base mount moves
        mounts.add(0, mob);
    }

    private static void extendExpiry() {
        // Resets the deadline to a full timeout from now instead of adding to the time left.
        expiresAtMs = System.currentTimeMillis() + rideTimeoutMs;
    }

    private static void tick(Scheduler.Task task) {
        // Stamped first, so the isActive watchdog counts even a tick that ends the ride as having
        // run.
        lastTickMs = Scheduler.getTick();
        ServerLevel level = PigRide.level;
        // The player is looked up by riderId on the server, not taken from the stored rider,
        // and rider is then overwritten with it.
        ServerPlayer player = level == null || riderId == null ? null
                : level.getServer().getPlayerList().getPlayer(riderId);
        if (player == null || level == null || player.isRemoved()
                || player.level() != level) {
            stop();
            task.cancel();
            return;
        }
        rider = player;

        // Mounts that were killed or removed by other means drop out here. If the base was among
        // them, the next survivor becomes index 0.
        mounts.removeIf(m -> m.isRemoved() || !m.isAlive());
        if (mounts.isEmpty()) {
            stop();
            task.cancel();
            return;
        }
        Mob base = mounts.get(0);
        // prependMount turns AI off on each former base. When the real base disappears, the mount
        // that slides down to index 0 still has AI off and would not move without this.
        if (base.isNoAi()) base.setNoAi(false); // the base mount keeps its AI

        // dismount clears mounts and the rider fields but not the task handle. With the task
        // cancelled, the next isActive call runs stop, which by then has no mounts left to
        // discard, so the released pigs and angry piglins remain in the world.
        if (System.currentTimeMillis() >= expiresAtMs) {
            dismount(level, player);
            task.cancel();
            return;
        }

        // While the rider is alive, keep them on the top mount.
        boolean playerDead = !player.isAlive();
        if (!playerDead) {
            Mob top = mounts.get(mounts.size() - 1);
            if (player.getVehicle() != top) {
                // Re-attach any tick a passenger link goes missing.
                if (player.position().distanceTo(top.position()) > 5.0) {
                    // Desynced — yank the whole stack back to the player.
                    mounts.get(0).teleportTo(player.getX(), player.getY(), player.getZ());
                }
                player.startRiding(top, true, true);
            }
        }
        // While the player is dead, nothing more happens in the tick: ticks does not advance, and
        // steering, trail and countdown pause. The expiry check above still applies.
        if (playerDead) return;

        ticks++;
        // The same mob as base above, read again after the rider has been re-attached.
        Mob base2 = mounts.get(0);

        // Every 10 ticks, re-link any mount that came off the one below it.
        if (ticks % 10L == 0L) {
            // Starts at 1 because each mount should ride the one just below it and index 0 rides
            // nothing. The first pass runs when ticks reaches 10, since ticks is incremented
            // before this check.
            for (int i = 1; i < mounts.size(); i++) {
                Mob upper = mounts.get(i);
                Mob lower = mounts.get(i - 1);
                if (upper.getVehicle() != lower) upper.startRiding(lower, true, true);
            }
        }

        Vec3 look = player.getLookAngle();
        // The vertical part of the look is dropped, so the mount moves only horizontally.
        Vec3 forward = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a near-zero vector that cannot be normalized,
        // so forward falls back to +Z.
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0, 0, 1);
        forward = forward.normalize();

        // Steer the base mount by hand along the rider's horizontal look direction.
        double curVy = base2.getDeltaMovement().y;
        double vy;
        // Probes the block one unit ahead along forward, just above the base's feet. The branches
        // run in priority order, so a solid block ahead wins even in water or on the ground.
        if (level.getBlockState(BlockPos.containing(
                base2.getX() + forward.x, base2.getY() + 0.1, base2.getZ() + forward.z)).isSolid()) {
            vy = 0.45; // step up
        } else if (base2.isInWater()) {
            vy = Math.max(curVy, 0.15); // buoyant
        } else if (base2.onGround()) {
            vy = 0.0; // don't pogo
        } else {
            // Example: a mount falling at -0.5 goes to -0.58 this tick, and no fall gets faster
            // than -1.5 per tick.
            vy = Math.max(-1.5, curVy - 0.08); // gravity, capped fall speed
        }
        // Horizontal speed is always exactly 0.25 per tick along the unit forward vector,
        // replacing whatever velocity the mob's AI produced.
        base2.setDeltaMovement(forward.x * speed, vy, forward.z * speed);
        // Yaw comes from the forward vector: (0, 0, 1) gives 0 degrees and (-1, 0, 0) gives 90, so
        // the pig faces the way it walks.
        base2.setYRot((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)));

        // smoke trail
        if (ticks % 5L == 0L) {
            // The puffs appear 0.6 blocks behind the base, opposite the direction of travel.
            EffectUtils.spawnParticles(PigRide.level, ParticleTypes.CLOUD, base2.getX() - forward.x * 0.6,
                    base2.getY() + 0.1, base2.getZ() - forward.z * 0.6,
                    2, 0.2, 0.05, 0.2, 0.01);
        }

        if (ticks % 20L == 0L) { // ~1s: actionbar countdown
            // Whole seconds left, rounded down and never negative. Example: 9,700 ms left gives 9,
            // shown as 00:09.
            long left = Math.max(0L, (expiresAtMs - System.currentTimeMillis()) / 1000L);
            int pigs = 0;
            int piglins = 0;
            // Anything that is not a zombie piglin counts as a pig.
            for (Mob m : mounts) {
                if (m instanceof ZombifiedPiglin) piglins++;
                else pigs++;
            }
            StringBuilder sb = new StringBuilder(String.format("Pig Ride: %02d:%02d",
                    left / 60, left % 60));
            if (pigs + piglins > 0) {
                sb.append(" | Stack: ").append(pigs + piglins);
                if (pigs > 0) sb.append(" | Pigs: ").append(pigs);
                if (piglins > 0) sb.append(" | Zombie Piglins: ").append(piglins);
            }
            player.sendOverlayMessage(Component.literal(sb.toString()).withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    /**
     * Ends an expired ride but keeps the mobs alive, unlike stop, which discards them.
     */
    private static void dismount(ServerLevel level, ServerPlayer player) {
        player.stopRiding();
        List<ZombifiedPiglin> piglins = new ArrayList<>();
        for (Mob m : mounts) {
            // Removed mounts are skipped. The rest lose invulnerability and get their AI back,
            // since former bases had it turned off.
            if (m.isRemoved()) continue;
            m.setPermanentlyInvulnerable(false);
            m.setNoAi(false);
            // Piglins are only collected here; the finale below moves them.
            if (m instanceof ZombifiedPiglin zp) {
                piglins.add(zp);
            } else {
                m.stopRiding(); // pigs just slide off
                m.setCustomNameVisible(true); // names show once the ride ends
            }
        }
        // Clearing mounts and riderId makes isActive false at once, even though the task handle is
        // still set.
        mounts.clear();
        rider = null;
        riderId = null;

        // With no piglins, the ride ends quietly with a message and a cloud puff.
        if (piglins.isEmpty()) {
            EffectUtils.sendStyledChat(player, "Your pigs dropped free!", ChatFormatting.YELLOW);
            EffectUtils.spawnParticlesAt(level, ParticleTypes.CLOUD,
                    player.position().add(0, 0.5, 0), 10, 0.8, 0.02);
            return;
        }
        // Finale: zombie piglins ring the (former) rider and turn angry at them.
        int n = piglins.size();
        for (int i = 0; i < n; i++) {
            ZombifiedPiglin zp = piglins.get(i);
            // Piglins are spaced evenly on a circle of radius 1.5 around the player. Example with
            // n = 4: x and z offsets of (1.5, 0), (0, 1.5), (-1.5, 0) and (0, -1.5).
            double a = Math.PI * 2.0 * i / n;
            zp.stopRiding();
            zp.teleportTo(player.getX() + Math.cos(a) * 1.5, player.getY(),
                    player.getZ() + Math.sin(a) * 1.5);
            // Sets both a direct target and a persistent anger target on the player's UUID, and
            // starts the anger timer, so the piglins go after the former rider.
            zp.setTarget(player);
            zp.setPersistentAngerTarget(EntityReference.of(player.getUUID()));
            zp.startPersistentAngerTimer();
            EffectUtils.spawnParticlesAt(level, ParticleTypes.ANGRY_VILLAGER,
                    zp.position().add(0, 1.8, 0), 5, 0.3, 0.02);
        }
        EffectUtils.playSoundAt(level, player.position(), SoundEvents.ZOMBIFIED_PIGLIN_ANGRY, 1.0F, 1.0F);
        EffectUtils.sendStyledChat(player, "The zombie piglins have turned aggressive!", ChatFormatting.RED);
    }

    /**
     * Tears down any ride: surviving mounts lose invulnerability and are discarded, ride state is
     * reset and the task is cancelled. With nothing running, it only resets fields.
     */
    private static void stop() {
        for (Mob m : mounts) {
            if (!m.isRemoved()) {
                m.setPermanentlyInvulnerable(false);
                m.discard();
            }
        }
        mounts.clear();
        rider = null;
        riderId = null;
        level = null;
        // A zero deadline is always in the past, so isActive stays false until start sets a new
        // one.
        expiresAtMs = 0L;
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }
}
