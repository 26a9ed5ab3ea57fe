/*
 * Applies donation-triggered prank effects to a player, each public method taking the level, the
 * player and the DonationEvent whose user name and streak scale the result. Sounds, particles and
 * chat messages happen at once, and anything longer is handed to Scheduler one-shot or repeating
 * tasks. Those tasks look the player up again through EffectUtils.firstPlayer instead of keeping
 * the captured object. Two effects keep shared static state, each with one heartbeat-guarded
 * repeating task: greeting armor stands in trackedStands, and carved void columns in drainQueue,
 * whose fluids are drained under a per-tick budget. The static collections are plain and
 * unsynchronized, and only these methods and their scheduled callbacks touch them.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Troll effects triggered by donation events.
 */
public final class TrollEffects {
    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private TrollEffects() {}

    // ─── Spawn Armor Stand ──────────────────────────────────────────────────

    private static final Pattern NAME_PATTERN = Pattern.compile("^Hello .+!$");

    /**
     * Per-stand record keyed by entity id in trackedStands. The level is kept because ids are
     * looked up per level, startTick sets the phase of the arm wave, customName is what the
     * dropped item receives, and lastPos is refreshed every tick while the stand is alive.
     */
    static final class StandTrack {
        final ServerLevel level;
        final long startTick;
        final Component customName;
        BlockPos lastPos;
        StandTrack(ServerLevel level, long startTick, Component customName, BlockPos lastPos) {
            this.level = level; this.startTick = startTick;
            this.customName = customName; this.lastPos = lastPos;
        }
    }

    /**
     * Insertion order makes the first entry the oldest, which the eviction loop relies on. Calling
     * put again for an id already present replaces the record but keeps its original position in
     * that order.
     */
    private static final LinkedHashMap<Integer, StandTrack> trackedStands = new LinkedHashMap<>();
    /**
     * Only its server is used, to reach every level during the periodic scan, so the scan does not
     * run until spawnArmorStand has stored a level here.
     */
    private static ServerLevel currentLevel = null;
    /**
     * Only one updater task should exist at a time. scheduleStandUpdates uses this reference
     * together with lastStandUpdate to decide whether the running task is still alive.
     */
    private static Scheduler.Task standUpdateTask = null;
    /**
     * Heartbeat written by every run of the updater; a gap of more than 5 ticks counts as a
     * stopped task. The initial value is only read once a task exists.
     */
    private static long lastStandUpdate = Long.MIN_VALUE;
    /**
     * When the map grows past this, the oldest entries are removed and their entities discarded,
     * so at most 200 greeting stands are animated.
     */
    private static final int MAX_TRACKED_STANDS = 200;

    /**
     * Spawns a greeting stand near the player, names it, equips it, and hands it to the tracking
     * map that animates it and drops a named item once it is gone.
     */
    public static void spawnArmorStand(ServerLevel server, ServerPlayer player, DonationEvent event) {
         Vec3 playerPos = player.position();

        Vec3 safePos = EffectUtils.findSpawnPosOrDefault(
                server, EntityTypes.ARMOR_STAND, playerPos,
                3.0, 5.0, true, 0.0, 1.0, -1.0
        );
        // Create the armor stand
         ArmorStand armorStand = EntityTypes.ARMOR_STAND
        .spawn(server, BlockPos.containing(safePos.x, safePos.y, safePos.z), EntitySpawnReason.EVENT);

        // A null from spawn means no entity was created, so no sound is played and nothing is
        // tracked.
        if (armorStand == null) return;

        // spawn placed the stand on the block position; this moves it to the exact fractional
        // coordinates that were found.
        armorStand.setPos(safePos.x, safePos.y, safePos.z);

        // The plain text of this name is "Hello <user>!", which NAME_PATTERN matches, so a stand
        // that loses tracking can be found and tracked again by the periodic scan. If the stripped
        // user name is empty the text is "Hello !", which the pattern rejects because .+ needs at
        // least one character.
        Component name = Component.literal("Hello ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(EffectUtils.stripTrailingParens(event.user())).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("!").withStyle(ChatFormatting.GREEN));

        armorStand.setCustomName(name);
        armorStand.setCustomNameVisible(true);
        armorStand.setShowArms(true);

        // Give it a random offhand item; more streak means more valuable items
        armorStand.setItemSlot(EquipmentSlot.OFFHAND, randomOffhandItem(event.streak()));

        // The sound comes from the player's position, not from the stand's.
        EffectUtils.playSoundAt(server, playerPos, SoundEvents.VILLAGER_YES, 1f, 1.2f);

        // Stored so the updater's 20-tick scan has a server to enumerate levels from.
        currentLevel = server;

        // Track the new armor stand rather than replacing existing ones
        trackArmorStand(server, armorStand);
    }

    /**
     * Chooses the offhand item: first milk or not, then a weighted tier, then a uniform pick
     * within that tier. Only the streak moves the odds.
     */
    private static ItemStack randomOffhandItem(int streak) {
        // s grows from 0 at streak 1 to 1 at streak 500 and above, and the square root makes it
        // rise fastest early. For example, streak 125 gives sqrt(124/499) ≈ 0.50. A streak of zero
        // or less is treated as 1.
        double s = Math.sqrt(Math.min(1.0, (Math.max(1, streak) - 1) / 499.0));
        ThreadLocalRandom r = EffectUtils.threadRandom();

        // The chance of not getting milk is 0.5·s. At streak 1 this is 0 and nextDouble() >= 0
        // always holds, so milk is certain. At streak 500 and above it is a coin flip.
        if (r.nextDouble() >= 0.5 * s) return new ItemStack(Items.MILK_BUCKET);

        // The weights shift with s: at s = 0.5 they are 0.70, 0.425, 0.175 and 0.055, and at s = 1
        // they are 0.40, 0.60, 0.30 and 0.10. The weights need not sum to 1 because the roll is
        // scaled by their total.
        double cTrash = 1.0 - 0.60 * s;
        double cUseful = 0.25 + 0.35 * s;
        double cValuable = 0.05 + 0.25 * s;
        double cElite = 0.01 + 0.09 * s;
        double totalW = cTrash + cUseful + cValuable + cElite;
        // With s = 1 the total is 1.40, so the last tier is chosen with probability 0.10/1.40 ≈ 7%
        // of non-milk rolls.
        double roll = r.nextDouble() * totalW;

        // Walks the cumulative weights. A roll below cTrash gives tier 0, below cTrash+cUseful
        // gives tier 1, below that plus cValuable gives tier 2, and anything else gives tier 3.
        int tier = 0;
        double cum = cTrash;
        if (roll < cum) tier = 0;
        else {
            cum += cUseful;
            if (roll < cum) tier = 1;
            else {
                cum += cValuable;
                if (roll < cum) tier = 2;
                else tier = 3;
            }
        }

        ItemStack[] candidates;
        switch (tier) {
            case 0:
                candidates = new ItemStack[] {
                        new ItemStack(Items.GOLDEN_CARROT, 4),
                        new ItemStack(Items.EXPERIENCE_BOTTLE, 8),
                        new ItemStack(Items.ENDER_PEARL, 4),
                        new ItemStack(Items.CAKE),
                        new ItemStack(Items.COOKIE, 16),
                };
                break;
            case 1:
                candidates = new ItemStack[] {
                        new ItemStack(Items.GOLDEN_APPLE),
                        new ItemStack(Items.EMERALD, 4),
                        new ItemStack(Items.DIAMOND),
                        new ItemStack(Items.NAME_TAG),
                        new ItemStack(Items.EXPERIENCE_BOTTLE, 32),
                };
                break;
            case 2:
                candidates = new ItemStack[] {
                        new ItemStack(Items.DIAMOND, 4),
                        new ItemStack(Items.ENCHANTED_GOLDEN_APPLE),
                        new ItemStack(Items.NETHERITE_SCRAP, 2),
                        new ItemStack(Items.EMERALD_BLOCK),
                };
                break;
            default:
                candidates = new ItemStack[] {
                        new ItemStack(Items.NETHERITE_INGOT),
                        new ItemStack(Items.NETHER_STAR),
                        new ItemStack(Items.DIAMOND_BLOCK, 2),
                };
                break;
        }
        // Each stack in the chosen tier is equally likely. New stacks are built on every call, so
        // the returned stack is never shared.
        return candidates[r.nextInt(candidates.length)];
    }

    /**
     * Used for freshly spawned stands and for untracked stands found by the scan. It forces arms
     * and visible name again, because an adopted stand may not have them. The "Hello !" fallback
     * only applies to a stand without a custom name.
     */
    private static void trackArmorStand(ServerLevel level, ArmorStand as) {
        as.setShowArms(true);
        as.setCustomNameVisible(true);
        Component cname = as.getCustomName();
        Component customName = cname != null ? cname : Component.literal("Hello !");

        // Registers the stand with the current tick as the start of its wave and its current block
        // as the last known position.
        trackedStands.put(as.getId(), new StandTrack(level, Scheduler.getTick(), customName, as.blockPosition()));

        // Evict oldest tracked stands when exceeding the limit
        while (trackedStands.size() > MAX_TRACKED_STANDS) {
            // The iterator's first entry is the oldest insertion, which is removed before its
            // entity is handled.
            Iterator<Map.Entry<Integer, StandTrack>> it = trackedStands.entrySet().iterator();
            Map.Entry<Integer, StandTrack> oldest = it.next();
            it.remove();
            // Discard the evicted entity if still alive
            Entity e = oldest.getValue().level.getEntity(oldest.getKey());
            if (e instanceof ArmorStand toDiscard) {
                // Evicted stands are discarded directly. The updater no longer sees them, so no
                // named armor stand item is dropped for them.
                if (toDiscard.isAlive()) toDiscard.discard();
            }
        }

        // Called on every track. The guard inside makes it a no-op while a healthy updater exists,
        // including when the scan itself calls trackArmorStand.
        scheduleStandUpdates();
    }

    /**
     * Starts the per-tick updater unless one is live, meaning not cancelled and run within the
     * last 5 ticks. A task that stopped without being cancelled is replaced by a new one.
     */
    private static void scheduleStandUpdates() {
        if (standUpdateTask != null && !standUpdateTask.isCancelled()
                && Scheduler.getTick() - lastStandUpdate <= 5L) return;
        // The stamp is taken before scheduling, so a second call in the same tick returns early
        // even if the new task has not run yet.
        lastStandUpdate = Scheduler.getTick();

        // The updater runs every tick. It first animates or retires every tracked stand, then
        // every 20 ticks it scans for untracked stands.
        standUpdateTask = Scheduler.scheduleRepeating(0L, 1L, t -> {
            long now = Scheduler.getTick();
            // This heartbeat is also why the nested trackArmorStand call made from the scan below
            // does not start a second task.
            lastStandUpdate = now;

            // An explicit iterator is used so iter.remove can drop entries while traversing.
            Iterator<Map.Entry<Integer, StandTrack>> iter = trackedStands.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, StandTrack> e = iter.next();
                StandTrack data = e.getValue();

                try {
                    // An unloaded or removed entity gives no ArmorStand here and is handled the
                    // same way as a killed one.
                    Entity entity = data.level.getEntity(e.getKey());
                    if (entity instanceof ArmorStand as && as.isAlive()) {
                        // Track the armor stand's current position
                        data.lastPos = as.blockPosition();

                        // Animate the right arm as a quick wave by adjusting its pose.
                        // Pose angle z controls arm forward/back; wiggle between ~164deg and ~217deg.
                        int periodTicks = 40;
                        // The phase runs 0–39 from the stand's own startTick, so stands tracked at
                        // different times wave out of sync.
                        long phaseT = (now - data.startTick) % periodTicks;
                        // u climbs from 0 at phase 0 to 1 at phase 19, stays at 1 for phase 20,
                        // and falls back to 0 at phase 39. The half length minus one (19) is the
                        // integer divisor. For example, phase 10 gives u = 10/19 ≈ 0.526.
                        double u = phaseT < (periodTicks / 2)
                                ? (double) phaseT / (periodTicks / 2 - 1)
                                : (periodTicks / 2 - 1 - (phaseT - periodTicks / 2)) / (double) (periodTicks / 2 - 1);
                        // Smoothstep eases both ends of the swing, so the arm slows near each
                        // extreme instead of reversing abruptly. With u ≈ 0.526, s ≈ 0.540.
                        double s = u * u * (3 - 2 * u);
                        double baseAngle = 164.0;
                        // Maps s onto 164°–217°. With s ≈ 0.540 the angle is about 164 + 53·0.540
                        // ≈ 192.6°.
                        double angle = baseAngle + (217.0 - baseAngle) * s;
                        // Only the z rotation changes; x and y stay 0, so any previous x or y arm
                        // pose is overwritten.
                        as.setRightArmPose(new Rotations(0.0f, 0.0f, (float) angle));
                    } else {
                        // Stand killed or unloaded: remove tracking and drop an item at its last position if loaded
                        iter.remove();
                        // If the last position is not loaded, the stand most likely unloaded with
                        // its chunk. No item drops then, and when the chunk loads again the name
                        // scan can pick the stand back up.
                        if (data.level.isLoaded(data.lastPos)) {
                            dropArmorStandItem(data);
                        }
                    }
                } catch (Throwable ignore) {
                    // A failure on one entry only drops that entry, without an item, and the loop
                    // continues with the rest.
                    iter.remove();
                }
            }

            // Every 20 ticks, scan all levels for untracked greeting ArmorStands
            if (now % 20L == 0L && currentLevel != null) {
                try {
                    MinecraftServer server = currentLevel.getServer();
                    // Goes through every entity in every level of the server, not just
                    // currentLevel.
                    for (ServerLevel level : server.getAllLevels()) {
                        for (Entity ent : level.getAllEntities()) {
                            if (!(ent instanceof ArmorStand as) || !as.isAlive()) continue;
                            if (trackedStands.containsKey(as.getId())) continue;
                            Component cn = as.getCustomName();
                            // getString gives the plain text without styles, so a colored "Hello
                            // <user>!" name still matches.
                            if (cn != null && NAME_PATTERN.matcher(cn.getString()).matches()) {
                                trackArmorStand(level, as);
                            }
                        }
                    }
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * Prefers renaming an unnamed armor stand item already lying within 2 blocks of the last
     * position, in a 5×5×5 box around that block. The first match is used. Otherwise a new named
     * item is dropped at the block center.
     */
    private static void dropArmorStandItem(StandTrack data) {
        Vec3 dropPos = Vec3.atCenterOf(data.lastPos);

        // Look for an existing dropped armor stand item nearby (radius 2 blocks)
        List<Entity> nearby = data.level.getEntities(
                (Entity) null,
                new AABB(data.lastPos).inflate(2.0),
                e -> e instanceof ItemEntity
        );
        for (Entity e : nearby) {
            ItemEntity itemEntity = (ItemEntity) e;
            ItemStack stack = itemEntity.getItem();
            if (stack.getItem() == Items.ARMOR_STAND
                    && stack.get(DataComponents.CUSTOM_NAME) == null) {
                // Only the first unnamed armor stand item is renamed, and the method returns, so
                // no second item is created.
                stack.set(DataComponents.CUSTOM_NAME, data.customName);
                // The renamed stack is stored back on the item entity.
                itemEntity.setItem(stack);
                return;
            }
        }

        // No existing stand to reuse, drop a new one
        ItemStack item = new ItemStack(Items.ARMOR_STAND);
        // The drop gets the tracked name, which is "Hello !" for stands that had no custom name
        // when tracked.
        item.set(DataComponents.CUSTOM_NAME, data.customName);
        ItemEntity itemEntity = new ItemEntity(
                data.level,
                dropPos.x,
                dropPos.y,
                dropPos.z,
                item,
                EffectUtils.randomBetween(-0.05, 0.05),
                0.2,
                EffectUtils.randomBetween(-0.05, 0.05)
        );
        // The item gets a small random horizontal push of ±0.05 and 0.2 upward.
        data.level.addFreshEntity(itemEntity);
    }

    // ─── Switch Lights ──────────────────────────────────────────────────────

    public static void switchLights(ServerLevel server, ServerPlayer player, DonationEvent event) {
         // Flips day and night through the dimension's default clock, announces it, shows
         // particles over the player for about 45 ticks, and applies nausea scaled by streak.
         ServerLevel level = server;
         Vec3 playerPos = player.position();
         int streak = event.streak();

         // Read before the time change. It chooses the target time marker, the message, and the
         // particle type of the follow-up bursts.
         boolean wasDay = level.isBrightOutside();

        EffectUtils.playSound(server, playerPos.x, playerPos.y, playerPos.z, SoundEvents.LEVER_CLICK,
                SoundSource.BLOCKS, 1f, 1f);

        // Particle Effect - Electric sparks
        EffectUtils.spawnParticles(server, ParticleTypes.ELECTRIC_SPARK,
                playerPos.x, playerPos.y + 2, playerPos.z,
                30, 2, 2, 2, 0.1);

        // Toggle day/night by moving the default clock to the MIDNIGHT or NOON time marker
        var defaultClock = level.dimensionType().defaultClock();
        // Without a default clock the time is left as is, but the message, particles and nausea
        // still happen.
        if (defaultClock.isPresent()) {
            var holder = defaultClock.get();
            // Daytime moves the clock to MIDNIGHT; otherwise it moves to NOON.
            level.getServer().clockManager().moveToTimeMarker(holder, wasDay ? ClockTimeMarkers.MIDNIGHT : ClockTimeMarkers.NOON);
        }
        
        String lightMsg = wasDay ? "OFF!" : "ON!";
        EffectUtils.sendStyledChat(player, event.user() + " switched the lights " + lightMsg, ChatFormatting.YELLOW);

        // Particles above the player for a short while
        long startTick = Scheduler.getTick();

         // Bursts come every 8 ticks, starting 5 ticks after the call, until more than 45 ticks
         // have passed since startTick. If the first run lands 5 ticks later, the bursts fall at
         // ticks 5, 13, 21, 29, 37 and 45, and the run at 53 cancels.
         long intervalTicks= 8L;
         long durationTicks= 45L;

        Scheduler.scheduleRepeating(5L, intervalTicks, task -> {
            if (Scheduler.getTick() - startTick > durationTicks) {
                task.cancel();
                return;
            }

            // The player is looked up again on each run instead of using the captured object.
            // Without a player the run is skipped but the task keeps going until it times out.
            ServerPlayer currentPlayer = EffectUtils.firstPlayer(level);
            if (currentPlayer == null) return;
            Vec3 pos = currentPlayer.position();

            // Smoke follows lights switched off, end-rod sparkles follow lights switched on.
            EffectUtils.spawnParticles(server, wasDay ? ParticleTypes.SMOKE : ParticleTypes.END_ROD,
                    pos.x, pos.y + 3, pos.z, 10, 0.5, 0.5, 0.5, 0.02);
        });

        // Apply nausea directly to the player (at most 100 ticks)
         int baseNauseaDuration= 20;
         int maxNauseaDuration= 100;
         int nauseaPerStreak= 10;
         // Duration is 20 + 10 per streak, capped at 100 ticks. For example, streak 0 gives 20,
         // streak 5 gives 70, and streak 8 or more gives 100.
         int nauseaDuration= Math.min(maxNauseaDuration, baseNauseaDuration + streak * nauseaPerStreak);
         int maxAmp= 2;
         int ampPerStreak= 3;
         // Amplifier is streak / 3 in integer division, capped at 2. Streaks 0–2 give 0, 3–5 give
         // 1, and 6 or more give 2.
         int nauseaAmp= Math.min(maxAmp, streak / ampPerStreak);
        EffectUtils.applyEffect(player, MobEffects.NAUSEA, nauseaDuration, nauseaAmp);
        // At streak 3 or more a drowning-hurt sound follows 10 ticks later at the player's
        // position at that moment.
        if (streak >= 3) {
            Scheduler.schedule(10L, () -> {
                ServerPlayer currentPlayer = EffectUtils.firstPlayer(level);
                if (currentPlayer == null) return;
                EffectUtils.playSoundAt(server, currentPlayer.position(), SoundEvents.PLAYER_HURT_DROWN, 0.5f, 0.8f);
            });
        }
    }

    // ─── Zap Player ─────────────────────────────────────────────────────────

    public static void zapPlayer(ServerLevel server, ServerPlayer player, DonationEvent event) {
         // Zaps the player with a visual-only lightning bolt, sparks and thunder, then takes one
         // point of health or absorption (two when in water) through hurtPlayer. It also triggers
         // ElectrocutionEffect for a time based on streak and sends a damage event so the client
         // shows the hit.
         ServerLevel level = server;
         Vec3 pos = player.position();

        // Zap the player's pigs
         boolean added = PigRide.addZombiePiglin(server, player);
        if (added)
        {
            EffectUtils.sendStyledChat(player, event.user() + " zapped your pigs!", ChatFormatting.DARK_PURPLE);
        }

        // Yeet the player out of the air
        if (player.isFallFlying()) {
            // Ends elytra flight so the player drops out of the air.
            player.stopFallFlying();
        }

        // Spawn a visual-only lightning bolt at the player's position
         LightningBolt bolt = EffectUtils.spawnTagged(server, EntityTypes.LIGHTNING_BOLT, pos.x, pos.y, pos.z);
        // spawnTagged can return null; then there is no bolt, but every other step still runs.
        if (bolt != null) {
            // A visual-only bolt leaves the damage to the hurtPlayer calls below.
            bolt.setVisualOnly(true);
        }

        // Electric sparks for visual impact
        EffectUtils.spawnParticles(server, ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y + 1, pos.z,
                30, 0.5, 1.0, 0.5, 0.15);
        EffectUtils.spawnParticles(server, ParticleTypes.END_ROD, pos.x, pos.y + 1, pos.z,
                15, 0.4, 0.8, 0.4, 0.05);

        EffectUtils.playSoundAt(server, pos, SoundEvents.LIGHTNING_BOLT_THUNDER, 1f, 0.8f);

        // Counts rain as well as water, but only for the extra particles. The second hit and the
        // longer electrocution use the stricter isInWater check.
        if (player.isInWaterOrRain()) {
            EffectUtils.spawnParticles(server, ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y + 0.3, pos.z,
                    60, 2.0, 0.3, 2.0, 0.3);
            EffectUtils.spawnParticles(server, ParticleTypes.BUBBLE, pos.x, pos.y + 0.5, pos.z,
                    30, 1.0, 0.5, 1.0, 0.1);
        }

         // One source is shared by both hits and the broadcast, so a death from the lethal branch
         // counts as lightning.
         DamageSource lightningBoltDamage = level.damageSources().lightningBolt();

        // Deal exactly 1 HP of damage, bypassing armor
        hurtPlayer(server, player, lightningBoltDamage);

        // Longer electrocution and a second hit if in water
         int streak = Math.max(1, event.streak());
        if (player.isInWater()) {
            // Minimum of 2 seconds, plus 0.1 seconds per extra streak
            long minWaterSeconds = 2_000L;
            long stepMs = 100L;
            // 2000 ms plus 100 ms for each streak above 1. For example, streak 1 gives 2000 ms and
            // streak 11 gives 3000 ms.
            long durationMs = minWaterSeconds + stepMs* (streak -1);

            ElectrocutionEffect.electrocute(durationMs);

            // Only hurt again if still alive after the first hit
            if (player.isAlive()) {
                // A player killed by the first hit is not hurt again, and no damage event is sent
                // for them below.
                hurtPlayer(server, player, lightningBoltDamage);
            }
        } else {
             long minZapSeconds = 500L;
             long stepMs = 50L;
             // 500 ms plus 50 ms for each streak above 1. For example, streak 11 gives 1000 ms.
             long durationMs = minZapSeconds + stepMs * (streak-1);

            ElectrocutionEffect.electrocute(durationMs);
        }

        // Broadcast vanilla damage event so client can play proper hurt sound/flash
        if (player.isAlive()) {
            level.broadcastDamageEvent(player, lightningBoltDamage);
        }

        // Notify the player
        EffectUtils.sendStyledChat(player, event.user() + " zapped you!", ChatFormatting.YELLOW);
    }

    /**
     * Takes one hit point in three tiers. Absorption is reduced first, then health is set
     * directly, skipping armor and damage calculation. Only at 1 health or less does real damage
     * happen, at the maximum float amount. For example, 0.5 absorption becomes 0 with health
     * unchanged, and health 5 becomes 4. Health 1.5 becomes 0.5, and the next call then takes the
     * lethal branch.
     */
    private static void hurtPlayer(ServerLevel server,ServerPlayer player, DamageSource source) {
        float absorption = player.getAbsorptionAmount();

        // Any absorption above zero takes the whole hit; a remainder below 1 is not carried over
        // to health.
        if (absorption > 0.0F) {
            // Player has gold hearts - damage those instead of health
            player.setAbsorptionAmount(Math.max(0.0F, absorption - 1.0F));
        } else if (player.getHealth() > 1.0F) {
            // Over 1 HP - deduct 1 HP directly
            player.setHealth(player.getHealth() - 1.0F);
        } else {
            // At 1 HP with no absorption - reset cooldown and deal lethal damage
            player.setInvulnerableTime(0);
            // Clearing the invulnerability timer first means a recent hit cannot cause this damage
            // to be ignored.
            player.hurtServer(server, source, Float.MAX_VALUE);
        }
    }

    // ─── Launch Player ──────────────────────────────────────────────────────

    public static void launchPlayer(ServerLevel server, ServerPlayer player, DonationEvent event) {
         // Launches the player about 3.6 blocks per tick upward with a small random drift.
         // Beforehand it puts a water bucket in the selected hotbar slot and moves the held item
         // into the inventory, or drops it if there is no room.
         Vec3 pos = player.position();

        // Stop elytra flight and dismount before launching
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        // A passenger is dismounted so the launch velocity applies to the player and not through
        // the vehicle.
        if (player.isPassenger()) {
            player.stopRiding();
        }

        // Put a water bucket in the player's hand, so they have a chance of saving themselves.
         Inventory inventory = player.getInventory();
         ItemStack selected = inventory.getSelectedItem();

        // A player already holding a water bucket keeps their hand unchanged.
        if (!selected.is(Items.WATER_BUCKET)) {
            ItemStack held = selected.copy();

            // The Hail Mary!
            selected = new ItemStack(Items.WATER_BUCKET);
            // Replaces whatever was in the selected slot with the new bucket.
            inventory.setSelectedItem(selected);

            // Move the held item into the inventory; if the inventory is full, drop it at the player's feet.
            if (!held.isEmpty() && !inventory.add(held)) {
                player.drop(held, false, Prediction.PREDICTED);
            }
        }
        // Make sure the client is in sync with the server about the items in their inventory
        player.containerMenu.broadcastChanges();

        // Launch the player upward with a small random horizontal drift
         double velocityY = 3.6;
         double velocityXZ = 0.35;
        // nextDouble() - 0.5 lies in [-0.5, 0.5), so each horizontal component is within ±0.175.
        double velocityX = (EffectUtils.threadRandom().nextDouble() - 0.5) * velocityXZ;
        double velocityZ = (EffectUtils.threadRandom().nextDouble() - 0.5) * velocityXZ;
         Vec3 playerMomentum = new Vec3(velocityX, velocityY, velocityZ);
        // Replaces the current motion entirely instead of adding to it, so the launch height does
        // not depend on earlier falling or moving.
        player.setDeltaMovement(playerMomentum);

        // Force the new velocity to be sent to the client
        player.syncVelocity = true;
        // Any fall distance gathered before the launch does not count toward the landing.
        player.resetFallDistance(); // Reset the current fall distance

        EffectUtils.playSoundAt(server, pos, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.2f, 0.7f);
        EffectUtils.playSoundHolderAt(server, pos, SoundEvents.WIND_CHARGE_BURST, 1f, 0.8f);
        // All launch sounds and particles use the position from before the launch.
        EffectUtils.spawnParticles(server, ParticleTypes.CLOUD, pos.x, pos.y + 0.2, pos.z, 24, 0.6, 0.1, 0.6, 0.12);

        EffectUtils.spawnParticles(server, ParticleTypes.SPLASH, pos.x, pos.y + 1, pos.z, 30, 0.5, 0.8, 0.5, 0.1);

        EffectUtils.sendStyledChat(player, event.user() + " sent you flying!", ChatFormatting.AQUA);
    }

    // ─── Flashbang ──────────────────────────────────────────────────────────

    public static void flashbang(ServerLevel server, ServerPlayer player, DonationEvent event) {
         // Plays an explosion, shows a burst of flash and end-rod particles, then 10 ticks later
         // blinds the player, applies nausea and teleports them. The teleport goes 50–100% of 20 +
         // 5·streak blocks in a random direction, usually onto a spot from adjustSpawnLocation and
         // sometimes into the air above the surface.
         Vec3 pos = player.position();
         int streak = event.streak();

        // Flashbang sound
        EffectUtils.playSoundHolderAt(server,pos, SoundEvents.GENERIC_EXPLODE, 1f, 2f);

        // Brief night vision
        EffectUtils.applyEffect(player, MobEffects.NIGHT_VISION, 20, 1);

        // White flash effect - FLASH particle with white color
        EffectUtils.spawnParticles(server,
                ColorParticleOption.create(ParticleTypes.FLASH, -1),
                pos.x, pos.y + 1, pos.z, 50, 3, 3, 3, 0);

        // End rod sparkles for extra effect
        for ( int i = 0; i < 100; i++ ) {
            // Each sparkle lies uniformly in a 10-block cube centered one block above the player's
            // feet. It is spawned singly with no spread, so it sits exactly at that point.
            double offsetX = EffectUtils.randomBetween(-5, 5);
            double offsetY = EffectUtils.randomBetween(-5, 5);
            double offsetZ = EffectUtils.randomBetween(-5, 5);
            EffectUtils.spawnParticles(server, ParticleTypes.END_ROD,
                    pos.x + offsetX, pos.y + 1 + offsetY, pos.z + offsetZ, 1, 0, 0, 0, 0);
        }

        // Notify the player
        EffectUtils.sendStyledChat(player, event.user() + " has flashbanged you!", ChatFormatting.WHITE);

        // Wait 10 ticks (half second) then apply whiteout and teleport
        Scheduler.schedule(10L, () -> {
            // After the delay the player is looked up again; if there is none, no blindness,
            // nausea or teleport happens.
            ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
            if (currentPlayer == null) return;

            // Apply blindness and nausea AFTER the delay
            EffectUtils.applyEffect(currentPlayer, MobEffects.BLINDNESS, 40, 0); // 2 sec blindness I
            EffectUtils.applyEffect(currentPlayer, MobEffects.NAUSEA, 80, 0); // 4 sec nausea I

            // Teleport to random location

             double baseDistance= 20;
             double distancePerStreak= 5;
             // For example, streak 0 gives 20 blocks and streak 4 gives 40. The final distance is
             // then drawn between half and all of this.
             double distance= baseDistance + streak *distancePerStreak;
             Vec3 playerPos = currentPlayer.position();
            BlockPos targetPos = null;
             // Dimensions with a ceiling never take the 10% surface branch, because the heightmap
             // top there is not open sky.
             boolean skipChunkCheck= server.dimensionType().hasCeiling();
            // In this 10% branch the target column's motion-blocking height, plus 0–12 blocks,
            // sets the y, so the player may be dropped from above the surface. No landing check is
            // done, and the chime always plays.
            if (!skipChunkCheck && EffectUtils.threadRandom().nextDouble() < 0.10) {
                double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                double finalDistance = distance * EffectUtils.randomBetween(0.5, 1.0);
                int xi = Mth.floor(playerPos.x + Math.cos(angle) * finalDistance);
                int zi = Mth.floor(playerPos.z + Math.sin(angle) * finalDistance);
                double chimeX = xi + 0.5;
                // getHeight returns the first y above the highest motion-blocking block in the
                // column.
                double chimeY = server.getHeight(Heightmap.Types.MOTION_BLOCKING, xi, zi) + EffectUtils.randomBetween(0, 12);
                double chimeZ = zi + 0.5;
                 // Pig riders are moved through PigRide so the mount goes with them. Other players
                 // are teleported with a random yaw and pitch.
                 boolean isPigRider= PigRide.isActive(currentPlayer);
                if( isPigRider ) { PigRide.teleport(currentPlayer,chimeX, chimeY, chimeZ);}
                else { currentPlayer.teleportTo(server, chimeX, chimeY, chimeZ, Set.of(), (float)EffectUtils.randomBetween(0, 360), (float)EffectUtils.randomBetween(-90, 90), false); }
                EffectUtils.playSoundHolderAt(server, currentPlayer.position(), SoundEvents.NOTE_BLOCK_CHIME, 2f, 2f);
            } else {

             // Up to 8 random directions are tried. A candidate keeps the player's current y and
             // is passed to adjustSpawnLocation, and a result more than 64 blocks from the
             // candidate (squared distance above 4096) is rejected. For example, a result exactly
             // 64 blocks away is accepted and one 65 blocks away is not.
             int maxAttempts= 8;
             int columnLimit= 4096;
                for (int attempt = 0; attempt < maxAttempts; attempt++) {
                    double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                    double finalDistance = distance * EffectUtils.randomBetween(0.5, 1.0);

                    double targetX = playerPos.x + Math.cos(angle) * finalDistance;
                    double targetZ = playerPos.z + Math.sin(angle) * finalDistance;

                     BlockPos candidate = BlockPos.containing(targetX, playerPos.y, targetZ);

                      BlockPos landing = currentPlayer.adjustSpawnLocation(server, candidate);
                    if (landing == null) continue;

                     double dist2 = landing.distSqr(candidate);
                    if (dist2 > columnLimit) continue;

                    targetPos = landing;
                    break;
                }

                // If all 8 tries fail, the player keeps their place and gets no chime, though
                // blindness and nausea were already applied.
                if (targetPos != null) {
                    double chimeX = targetPos.getX() + 0.5;
                    double chimeY = targetPos.getY();
                    double chimeZ = targetPos.getZ() + 0.5;
                     boolean isPigRider= PigRide.isActive(currentPlayer);
                    if( isPigRider ) { PigRide.teleport(currentPlayer,chimeX, chimeY, chimeZ);}
                    else { currentPlayer.teleportTo(server, chimeX, chimeY, chimeZ, Set.of(), (float)EffectUtils.randomBetween(0, 360), (float)EffectUtils.randomBetween(-90, 90), false); }
                    EffectUtils.playSoundHolderAt(server, currentPlayer.position(), SoundEvents.NOTE_BLOCK_CHIME, 2f, 2f);
                }
            }
        });
    }

    // Pulls every non-player entity in the level around the player
    public static void scatterEntities(ServerLevel server, ServerPlayer player, DonationEvent event) {
        // Every entity that is not a player, including items and projectiles, is teleported into a
        // box around the player's feet, ±2 blocks horizontally and 0–2 blocks up, with cloud puffs
        // at its old and new positions.
        Vec3 playerPos = player.position();

        // Play initial effects near player
        EffectUtils.playSoundAt(server, playerPos, SoundEvents.ENDERMAN_TELEPORT, 1f, 0.5f); // Low pitch
        EffectUtils.spawnParticles(server, ParticleTypes.PORTAL, playerPos.x, playerPos.y + 1, playerPos.z, 100, 5, 5, 5, 0.1);

        // A one-element array, because the lambda can only capture effectively final locals.
        int[] scattered = {0};

        server.getAllEntities().forEach(e -> {
            if (e == player) return;
            // Excludes every player, not only the target.
            if (e instanceof ServerPlayer) return;

            // Runs before the teleport, so this puff marks where the entity was.
            EffectUtils.spawnParticlesAt(server, ParticleTypes.CLOUD, e.position(), 20, 0.5, 0.1);

            double RadiusXZ= 2;
            double RadiusYPos= 2;
            double dx = EffectUtils.randomBetween(-RadiusXZ, RadiusXZ);
            double dz = EffectUtils.randomBetween(-RadiusXZ, RadiusXZ);
            double dy = EffectUtils.randomBetween(0, RadiusYPos);
            e.teleportTo(playerPos.x + dx, playerPos.y + dy, playerPos.z + dz);

            // Runs after the teleport, at the new position.
            EffectUtils.spawnParticlesAt(server, ParticleTypes.CLOUD, e.position(), 10, 0.2, 0.05);

            scattered[0]++;
        });

        // The explosion sound only plays if at least one entity was moved.
        if (scattered[0] > 0) {
            // Explosion sound when entities scatter
            EffectUtils.playSoundHolderAt(server, playerPos, SoundEvents.GENERIC_EXPLODE, 1f, 1f);
        }
    }

    // ─── Spawn Allay ────────────────────────────────────────────────────────

    public static void spawnNaviAllay(ServerLevel server, ServerPlayer player, DonationEvent event) {


         // Spawns a glowing allay named Navi two blocks above the player. It circles the player
         // for 600 ticks, steering their view toward it and calling out every 60 ticks. It ends
         // early if it dies, or if a player hurts it once its 100-tick invulnerability is over.
         Allay allay = (Allay) EntityTypes.ALLAY.spawn(server, player.blockPosition().above(2), EntitySpawnReason.EVENT);
        // A null spawn ends the effect before any task is scheduled.
        if (allay == null) return;

        allay.setCustomName(EffectUtils.styledText("Navi", "", ChatFormatting.AQUA));
        allay.setCustomNameVisible(true);
        allay.setGlowingTag(true);
        allay.setPermanentlyInvulnerable(true); // Immortal for first 5 seconds

         long periodTicks = 1; // Update every tick for smooth animation
         long duration= 600; // Spawn for 30 seconds (600 ticks)
         long invulnerableUntil= 100; // First 5 seconds are immortal

         long startTick = Scheduler.getTick();

        // Checks run every tick in a fixed order: dead, expired, end of invulnerability, hurt by a
        // player, then movement. Each ending path cancels the task and returns, so it runs only
        // once.
        Scheduler.scheduleRepeating(0,periodTicks, (task) -> {
             long elapsedTicks = Scheduler.getTick() - startTick;

            // Check if allay died
            if (!allay.isAlive()) {
                // A dead allay gets explosion particles and a death sound but no discard call,
                // since it is already gone.
                EffectUtils.spawnParticlesAt(server,ParticleTypes.EXPLOSION, allay.position(),5,0.5, 0.1);
                EffectUtils.playSoundAt(server, allay.position(), SoundEvents.ALLAY_DEATH, 1f, 1f);
                task.cancel();
                return;
            }

            // Check if time expired
            if (elapsedTicks >= duration) {
                EffectUtils.spawnParticlesAt(server,ParticleTypes.TOTEM_OF_UNDYING, allay.position(),20,0.5, 0.1);
                EffectUtils.playSoundHolderAt(server, allay.position(), SoundEvents.NOTE_BLOCK_CHIME, 1f, 2f);
                // On expiry the allay is discarded, with totem particles and a chime instead of a
                // death sound.
                allay.discard();
                task.cancel();
                return;
            }

            // Remove invulnerability after first 5 seconds
            if (elapsedTicks == invulnerableUntil) {
                // Switched off exactly once, on the run where 100 ticks have elapsed.
                allay.setPermanentlyInvulnerable(false);
            }

            // Check if hurt by player after invulnerability period
            if (elapsedTicks > invulnerableUntil && allay.getLastHurtByPlayer() != null) {
                EffectUtils.spawnParticlesAt(server,ParticleTypes.EXPLOSION, allay.position(),5,0.5, 0.1);
                EffectUtils.playSoundAt(server, allay.position(), SoundEvents.ALLAY_DEATH, 1f, 1f);
                allay.discard();
                task.cancel();
                return;
            }

            ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
            // Without a player the allay stays still for that tick, but the timers still run.
            if (currentPlayer == null) return;

            // Circle around the player
             double angle = elapsedTicks * 0.1;
             double TimeFactormod= 0.02;
             double BaseRadius= 3;
            // The radius swings between 2 and 4 blocks with a period of about 314 ticks.
            double radius = BaseRadius + Math.sin(elapsedTicks * TimeFactormod); // Pulsing radius

             double VertTimeScalar= 0.05;
             double BaseY= 2;
             double HeightsizeComparedtoFootLength= 0.5;
            // The height stays between 1.5 and 2.5 blocks above the feet, with a period of about
            // 126 ticks.
            double yOffset = BaseY + Math.sin(elapsedTicks * VertTimeScalar) * HeightsizeComparedtoFootLength; // Bobbing motion

            Vec3 playerPos = currentPlayer.position();
            // Teleported every tick instead of moved, so its own AI never decides its position.
            allay.teleportTo(
                    playerPos.x + Math.cos(angle) * radius,
                    playerPos.y + yOffset,
                    playerPos.z + Math.sin(angle) * radius
            );

            // Turn the player toward the allay
            int TimesWerefacingDesiredDirection= 5;
            // Each tick the view turns 35% of the remaining angle, so it converges geometrically.
            // For example, a 100° error becomes 65°, then about 42°.
            double RotationBiasValueOnSlerp= 0.35;

             Vec3 playerEyes = currentPlayer.getEyePosition();
             Vec3 toward = allay.position().subtract(playerEyes);
             double distance = Math.sqrt(toward.x * toward.x + toward.z * toward.z);
             // Uses Minecraft's convention, in which yaw 0 faces +z and looking up has negative
             // pitch, so the direction comes out as atan2(-dx, dz) and minus atan2(dy, horizontal
             // distance).
             float wantedYaw = (float)Math.toDegrees(Math.atan2(-toward.x, toward.z));
             float wantedPitch = (float)-Math.toDegrees(Math.atan2(toward.y, distance));

            // Smoothly interpolate current look angles toward the desired angles to reduce jumpiness
            float curYaw = currentPlayer.getYRot();
            float curPitch = currentPlayer.getXRot();

            // Wrapping to ±180° makes the turn take the short way. For example, from 170° to -170°
            // the delta is 20°, not -340°. Pitch is not wrapped because it stays within ±90°.
            float deltaYaw = Mth.wrapDegrees(wantedYaw - curYaw);
            float newYaw = curYaw + deltaYaw * (float) RotationBiasValueOnSlerp;
            float newPitch = curPitch + (wantedPitch - curPitch) * (float)RotationBiasValueOnSlerp;

            double yawRad = Math.toRadians(newYaw);
            double pitchRad = Math.toRadians(newPitch);
             // Unit vector for the interpolated yaw and pitch, the inverse of the calculation
             // above.
             Vec3 newDir = new Vec3(
                    -Math.sin(yawRad) * Math.cos(pitchRad),
                    -Math.sin(pitchRad),
                    Math.cos(yawRad) * Math.cos(pitchRad)
            );
            // lookAt gets a point 5 blocks along that vector. Only the direction matters, so this
            // sets the view to newYaw and newPitch.
            currentPlayer.lookAt(
                    EntityAnchorArgument.Anchor.EYES,
                    playerEyes.add(newDir.scale(TimesWerefacingDesiredDirection))
            );

            EffectUtils.spawnParticlesAt(server,ParticleTypes.END_ROD, allay.position(),2,0.1, 0.05);

            // Announce at certain intervals
            int BaseNotificationInterval= 60;
            // This includes elapsed 0, so the first "Hey! Listen!" comes at once. There are 10 of
            // them over the 600 ticks.
            if (elapsedTicks % BaseNotificationInterval == 0) {
                EffectUtils.playSoundAt(server, allay.position(), SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 1f, 1.5f);
                EffectUtils.sendStyledChat(currentPlayer, "Hey! Listen!", ChatFormatting.AQUA);
            }
        });
    }

    // ─── Make High ──────────────────────────────────────────────────────────

    private static final String[] JOKES = {
            "Dude... what if grass is just earth hair?",
            "Why do they call it rush hour when nobody's moving?",
            "If you're in a vehicle going the speed of light, what happens when you turn on the headlights?",
            "Is a hotdog a sandwich?",
            "*Coughs*",
            "You ever think the aliens showed up and just... thought we were dumb?",
            "What if colors look different to everyone?",
            "Why is it called 'after dark' when it's actually after light?",
            "The brain named itself... the brain. Why did it do that?",
            "I think I could go for more birthday cake..."
    };

    /**
     * For 45 + 5·streak seconds the player gets stacked status effects, a short-grass helmet, and
     * a per-tick particle, item and joke loop. A separate one-shot at the same delay puts the
     * original helmet back.
     */
    public static void makeHigh(ServerLevel server, ServerPlayer player, DonationEvent event, ModConfig config) {
         int streak = event.streak();
         // For example, streak 0 gives 45 s (900 ticks) and streak 3 gives 60 s (1200 ticks).
         int durationSeconds = 45 + streak * 5;
         int durationTicks = durationSeconds * 20;

        EffectUtils.applyEffect(player, MobEffects.NAUSEA, durationTicks, Math.min(2, streak / 3));
        // Levitation is capped at 300 ticks however long the rest lasts, and its amplifier reaches
        // 1 from streak 5.
        EffectUtils.applyEffect(player, MobEffects.LEVITATION, Math.min(durationTicks, 300), Math.min(1, streak / 5));
        EffectUtils.applyEffect(player, MobEffects.SLOWNESS, durationTicks, 0);
        EffectUtils.applyEffect(player, MobEffects.REGENERATION, durationTicks, 0);

        if (streak >= 3) {
            EffectUtils.applyEffect(player, MobEffects.HUNGER, durationTicks, 1);
        }
        if (streak >= 5) {
            // At streak 5 or more a second nausea call follows, at amplifier 0 for half the
            // duration. Its result depends on how applyEffect handles an effect already present.
            EffectUtils.applyEffect(player, MobEffects.NAUSEA, durationTicks / 2, 0);
        }

        // Replace the player's helmet with grass
        ItemStack originalHelmet = player.getItemBySlot(EquipmentSlot.HEAD).copy();
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.SHORT_GRASS));

        // Effect sound cues (are audible to PLAYER)
        EffectUtils.playSoundAt(server, player.position(), SoundEvents.EXPERIENCE_ORB_PICKUP, 1f, 0.5f);
        EffectUtils.sendStyledChat(player, event.user() + " has made you high for " + durationSeconds + " seconds!", ChatFormatting.GREEN);
        EffectUtils.sendStyledChat(player, "Wanna get high?", ChatFormatting.YELLOW);

        // Visual + intoxication sim loop
         int tickStep = 1;
         // Grass drops every 40 ticks at streak 0, every 30 at streak 5, and every 20 from streak
         // 10, so the modulo divisor is never zero.
         int itemDropInterval= 40 - Math.min(20, streak * 2);
         // Joke checks happen every 200 - 10·streak ticks, with a minimum of 1. For example,
         // streak 10 gives 100 ticks, and streak 20 or more gives a check every tick.
         int messageInterval= Math.max(1, 200 - streak * 10);
         int sporeCheckInterval= 6;
         int ringCheckInterval= 40;
         float wisp_particle_size= 2.5F;
        long startTick = Scheduler.getTick();

        Scheduler.scheduleRepeating(0,tickStep, task -> {
             long elapsed = Scheduler.getTick() - startTick;
            // The loop stops on its own after durationTicks, measured from the call like the
            // restore one-shot.
            if (elapsed >= durationTicks) {
                task.cancel();
                return;
            }
            ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
            if (currentPlayer == null) return;
             Vec3 pos = currentPlayer.position();

            // ALL THE WEED
            int chargeda=3394611;
            int chargedb=5627221;
            double spread= 1.4;
            double mount= 0.9;
            // The particle counts grow with streak: 12 + 2·streak and 18 + 3·streak each tick.
            EffectUtils.spawnParticles(server,
                    EffectUtils.dustOptions(chargeda,1.8f),
                    pos.x, pos.y + 1.2, pos.z, 12 + streak * 2, spread, mount, spread, 0.005);
            EffectUtils.spawnParticles(server,
                    EffectUtils.dustOptions(chargedb,0.9f),
                    pos.x, pos.y + 0.8, pos.z, 18 + streak * 3, 1.0, 0.7, 1.0, 0.012);
            
            // Some spores
            if (EffectUtils.threadRandom().nextInt(sporeCheckInterval) == 0) {
                EffectUtils.spawnParticles(server,ParticleTypes.SPORE_BLOSSOM_AIR, pos.x, pos.y + 1.6, pos.z, 4, 1.5, 1.0, 1.5, 0.0);
            }

            // Happy-villager particle orbiting the player
            double theta = (double) elapsed * 0.05D;
            double ox = Math.cos(theta) * 1.6D;
            double oz = Math.sin(theta) * 1.6D;
            double oy = pos.y + 1.0D + Math.sin(elapsed * 0.03D) * 0.3D;
                EffectUtils.spawnParticles(server,ParticleTypes.HAPPY_VILLAGER, pos.x + ox, oy, pos.z + oz,
                         2, 0.05, 0.05, 0.05, 0.0);
            
            // Every 40 ticks a ring of 12 smoke puffs goes out, 30° apart, 0.8 blocks from the
            // player and 1.8 blocks above the feet.
            if (elapsed % ringCheckInterval == 0L) {
                for (int k = 0; k < 12; k++) {
                    double a = (k * Math.PI) / 6.0;
                    double rx = Math.cos(a) * 0.8D;
                    double rz = Math.sin(a) * 0.8D;
                        EffectUtils.spawnParticles(server,ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.x + rx, pos.y + 1.8D, pos.z + rz,
                                1, 0.0D, 0.0D, 0.0D, 0.005D);
                }
            }

            // Occasional green wisp at eye level
            double wisp_phase = (Math.sin(elapsed * 0.08D) + 1.0D) * 0.5D;
            if (wisp_phase > 0.85D) {
                    Vec3 eyes = currentPlayer.getEyePosition();
                    EffectUtils.spawnParticles(server,EffectUtils.dustOptions(0x88ff88, wisp_particle_size), eyes.x, eyes.y, eyes.z,
                        3, 0.6D, 0.3D, 0.6D, 0.0D);
            }

            // Drop grass items
            if (elapsed % itemDropInterval == 0L) {
                    // Short or tall grass, each with half chance. The default pickup delay keeps
                    // the player from grabbing it the moment it spawns.
                    ItemStack drop = EffectUtils.threadRandom().nextBoolean() ? new ItemStack(Items.SHORT_GRASS) : new ItemStack(Items.TALL_GRASS);
                    ItemEntity ent = new ItemEntity(server, pos.x, pos.y + 1.0D, pos.z, drop,
                                EffectUtils.randomBetween(-0.15, 0.15), 0.2D, EffectUtils.randomBetween(-0.15, 0.15));
                    ent.setDefaultPickUpDelay();
                    server.addFreshEntity(ent);
            }

            // Occasionally show a random joke
            if (elapsed % messageInterval == 0L) {
                // Each joke check shows a joke 30% of the time, chosen uniformly.
                double roll = EffectUtils.threadRandom().nextDouble();
                if (roll < 0.30D) {
                     String j = JOKES[EffectUtils.threadRandom().nextInt(JOKES.length)];
                    currentPlayer.sendSystemMessage(
                            Component.literal(j).withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC)
                    );
                }
            }

            // Flute Chime
            if (elapsed > 0L && elapsed % 300L == 0L) {
                    // Every 300 ticks, skipping elapsed 0, a quiet flute note with pitch between
                    // 0.8 and 1.2.
                    double pitchD = EffectUtils.randomBetween(0.8D, 1.2D);
                    EffectUtils.playSoundHolderAt(server,pos, SoundEvents.NOTE_BLOCK_FLUTE, 0.5F, (float) pitchD);
            }
        });

        // The helmet is restored only if the head slot still holds short grass. If the player
        // changed it, the saved copy is not put back.
        Scheduler.schedule(durationTicks, () -> {
            ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
            if (currentPlayer == null) return;
            if (currentPlayer.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.SHORT_GRASS) {
                currentPlayer.setItemSlot(EquipmentSlot.HEAD, originalHelmet);
            }
            EffectUtils.sendStyledChat(currentPlayer, "You feel more normal now...", ChatFormatting.GREEN);
        });
    }

    // ─── Bladder Event ──────────────────────────────────────────────────────

    public static void bladderEvent(ServerLevel server, ServerPlayer player, DonationEvent event, ModConfig config) {
         // Milk mode needs the trimmed reward text to be exactly "milk" wrapped in double quotes,
         // in any case. Plain milk without quotes takes the yellow path.
         String specialReward = "\"milk\"";
         String rewardKey = event.rewardOrEmpty().trim();
         boolean isSpecial = specialReward.equalsIgnoreCase(rewardKey);
         Vec3 pos = player.position();
         int streak = event.streak();
         // Seconds added to the cooldown: 30 + streak. For example, streak 5 gives 35 s, passed as
         // 35000 ms, though the message always says +30 seconds.
         double streakBonus = 30 + streak;

        // Opening sound
        EffectUtils.playSoundAt(server, pos, isSpecial ? SoundEvents.COW_MILK : SoundEvents.HORSE_STEP_WOOD, 1f, 0.8f);

        // Player nausea
        EffectUtils.applyEffect(player, MobEffects.NAUSEA, 200, 0);

        // Center of the affected area
        BlockPos center = player.blockPosition();

        // ALL THE SNOWS
        for (int x = -15; x <= 15; x++) {
            for (int z = -15; z <= 15; z++) {
                if (x * x + z * z > 225 /* 15 squared */) continue;

                BlockPos surface = server.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, center.offset(x, 0, z));

                if (server.getBlockState(surface).isAir() && server.getBlockState(surface.below()).isSolid()) {
                    server.setBlockAndUpdate(surface, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1 + EffectUtils.threadRandom().nextInt(8)));
                }
            }
        }

        // Outside milk mode, every snow block and powder snow within a 15-block sphere becomes
        // yellow wool and every snow layer becomes yellow carpet. This includes layers just placed
        // above, so only surface snow outside the sphere stays white.
        if (!isSpecial) {
            for (int x = -15; x <= 15; x++) {
                for (int z = -15; z <= 15; z++) {
                    // The distance test is symmetric in all three loop variables, so the order
                    // they are passed to offset does not change which blocks are visited.
                    for (int spheroid_y = -15; spheroid_y <= 15; spheroid_y++) {
                        if ((x * x + z * z + spheroid_y * spheroid_y) > 225) continue;

                        BlockPos target = center.offset(x, z,spheroid_y);
                        BlockState block = server.getBlockState(target);

                        // Seek, and replace, snow in the target area
                        if (block.is(Blocks.POWDER_SNOW) || block.is(Blocks.SNOW_BLOCK)) {
                            server.setBlockAndUpdate(target, Blocks.WOOL.yellow().defaultBlockState());
                        } else if (block.is(Blocks.SNOW)) {
                            server.setBlockAndUpdate(target, Blocks.CARPET.yellow().defaultBlockState());
                        }
                    }
                }
            }
        }

        // First trigger starts the effect; further triggers extend it
        boolean extended = Cooldowns.startOrExtend("bladder", (long)(streakBonus * 1000L));
        if (isSpecial) {
            EffectUtils.sendStyledChat(player,extended ? "More milk, +30 seconds!" : "Fresh snow!",ChatFormatting.WHITE);
        } else {
            EffectUtils.sendStyledChat(player,extended ? "More water, +30 seconds!" : "Don't eat the yellow snow!",ChatFormatting.YELLOW);
        }

        // An extension only adds time. The tasks started by the first trigger keep polling the
        // cooldown and run for the longer time.
        if (extended) return;

        // Snowflake particles in milk mode
        if (isSpecial) {
             int milk_scalar= 12;
             int milk_baseRadius= 12;
             int milk_heightBase= 6;
             int milk_heightRange= 6;
             int milk_cadence= 2;
            // Every 2 ticks, 12 snowflakes go 6–12 blocks above the player. Their radius is
            // uniform from 0 to 12, so they gather toward the center.
            Scheduler.scheduleRepeating(0, milk_cadence, task -> {
                // A remaining time of zero ends the milk particles on the same tick the stream
                // task ends.
                if (Cooldowns.remainingMillis("bladder") == 0L) { task.cancel(); return; }
                ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
                if (currentPlayer == null) return;
                Vec3 currentPos = currentPlayer.position();

                for (int i = 0; i < milk_scalar; i++) {
                    double theta = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                    double radius = EffectUtils.threadRandom().nextDouble() * milk_baseRadius;
                    double sx = currentPos.x + Math.cos(theta) * radius;
                    double sz = currentPos.z + Math.sin(theta) * radius;
                    double sy = currentPos.y + milk_heightBase + EffectUtils.threadRandom().nextDouble() * milk_heightRange;
                    EffectUtils.spawnParticles(server,ParticleTypes.SNOWFLAKE, sx, sy, sz, 1, 0.3, 0.5, 0.3, 0.0);
                }
            });
        }

        // The stream runs every tick until the cooldown expires, then announces the end once and
        // cancels.
        Scheduler.scheduleRepeating(0, 1L, task -> {
            if (Cooldowns.remainingMillis("bladder") == 0L) {
                ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
                if (currentPlayer != null) {
                    EffectUtils.sendStyledChat(currentPlayer, "Bladder emptied!", ChatFormatting.YELLOW);
                }
                task.cancel();
                return;
            }
            
            ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
            if (currentPlayer == null) return;
            
            // Stream from mid-torso, slightly forward of the player
            Vec3 forward = currentPlayer.getLookAngle();
            // Only the horizontal part of the look direction is used, so the stream's direction
            // does not follow pitch.
            Vec3 horizontal = new Vec3(forward.x, 0, forward.z);
            // When the player looks nearly straight up or down the horizontal part is almost zero,
            // and normalizing it would be unstable, so +z is used instead.
            if ( horizontal.lengthSqr() < 0.0001 ) { horizontal = new Vec3(0, 0, 1); }
            Vec3 direction = horizontal.normalize();
            Vec3 start = currentPlayer.position().add(0, 0.4, 0);

            // t runs 0.1 to 4.0 in 0.1 steps, about 40 points, each t blocks out from the player.
            double t = 0.1;
             double maxT= 4.0;
            boolean placed = false;
            while (t <= maxT) {
                 // The drop is 0.15·t². With the 0.8-block start, height is 0.65 at t = 1, 0.2 at
                 // t = 2, reaches foot level near t ≈ 2.31, and is 1.6 below the feet at t = 4.
                 double arc = 0.15 * t * t;
                Vec3 particlePoint = start.add(direction.x * t, 0.4 - arc, direction.z * t);
                 int clr = isSpecial ? 0xFFFFFF : 0xEEEE33;
                EffectUtils.spawnParticles(server,EffectUtils.dustOptions(clr, 0.7F), particlePoint.x, particlePoint.y, particlePoint.z, 1, 0.02, 0.02, 0.02, 0.0);
                if (EffectUtils.threadRandom().nextDouble() < 0.3) {
                    EffectUtils.spawnParticles(server,EffectUtils.dustOptions(isSpecial ? 0xF2F6FF : 0xFFFFFF, 0.5F), particlePoint.x, particlePoint.y, particlePoint.z, 1, 0.02, 0.02, 0.02, 0.0);
                }

                // Snow or carpet
                if (!placed && t >= 1.0) {
                     // Placement starts at t = 1 and happens at most once per tick, at the first
                     // point along the arc that qualifies.
                     BlockPos bp = BlockPos.containing(particlePoint.x, particlePoint.y, particlePoint.z);
                     BlockState state = server.getBlockState(bp);
                    if (isSpecial) {
                        if (state.is(Blocks.SNOW)) {
                             // Below 8 layers one layer is added. A full 8-layer stack becomes a
                             // snow block instead.
                             int layers = (int)state.getValue(SnowLayerBlock.LAYERS);
                            if (layers >= 8) {
                                server.setBlockAndUpdate(bp, Blocks.SNOW_BLOCK.defaultBlockState());
                            } else {
                                server.setBlockAndUpdate(bp, state.setValue(SnowLayerBlock.LAYERS, layers + 1));
                            }
                            placed = true;
                        } else if ((state.isAir() || state.is(Blocks.WATER)) && server.getBlockState(bp.below()).isSolid()) {
                            server.setBlockAndUpdate(bp, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1));
                            placed = true;
                        }
                        if (placed) {
                            EffectUtils.playSoundAt(server, particlePoint, SoundEvents.POWDER_SNOW_PLACE, 0.4F, 1.2F);
                            EffectUtils.spawnParticles(server,ParticleTypes.SNOWFLAKE, particlePoint.x, particlePoint.y, particlePoint.z, 6, 0.3, 0.2, 0.3, 0.0);
                        }
                    } else {
                        // Carpet
                         boolean carpeted = ((state.isAir() || state.is(Blocks.SNOW) || state.is(Blocks.WATER)) && !state.is(Blocks.CARPET.yellow()) && server.getBlockState(bp.below()).isSolid());
                        if (carpeted) {
                            server.setBlockAndUpdate(bp, Blocks.CARPET.yellow().defaultBlockState());
                            EffectUtils.spawnParticles(server,EffectUtils.dustOptions(0xEEEE33, 0.7F), particlePoint.x, particlePoint.y, particlePoint.z, 8, 0.3, 0.2, 0.3, 0.0);
                            placed = true;
                        }
                    }
                }

                t += 0.1;
            }
        });
    }

    // ─── Void Trap ──────────────────────────────────────────────────────────

    private static long voidTrapEnd = 0L;
    /**
     * The same identifier is given to freeze and unfreeze, so the unfreeze undoes this effect's
     * freeze.
     */
    private static final Identifier VOID_TRAP_FREEZE = Identifier.fromNamespaceAndPath("minecontrol", "void_trap_freeze");

    /**
     * Freezes the player for 100 ticks and carves an open column from their feet to the bottom of
     * the world, 2·radius + 1 blocks wide. 60 ticks after carving ends, the column is queued for
     * fluid draining. For example, streak 0 gives radius 3 (7×7) and streak 5 gives radius 5
     * (11×11).
     */
    public static void voidTrap(ServerLevel server, ServerPlayer player, DonationEvent event) {
         Vec3 pos = player.position();
         int streak = event.streak();
         int radius = 3 + streak / 2;

        // Record who set the trap
         BlockPos center = player.blockPosition();
        TrapOwners.recordTrap(server, center, radius, event.user());

        EffectUtils.playSoundAt(server, pos, SoundEvents.STONE_BREAK, 1f, 0.5f);

        // Particle Effect - Portal
        EffectUtils.spawnParticles(server, ParticleTypes.PORTAL, pos.x, pos.y, pos.z, 100, radius, 1.0, radius, 0.1);

        // Freeze movement
        EffectUtils.freezeMovement(player, VOID_TRAP_FREEZE);

        // Apply Jump Boost with amplifier 128
        EffectUtils.applyEffect(player, MobEffects.JUMP_BOOST, 100, 128);

        // Only the most recent trap's timer unfreezes the player
        voidTrapEnd = Scheduler.getTick() + 100;

        Scheduler.schedule(100L, () -> {
            // Each trap pushes voidTrapEnd later, so earlier timers return without unfreezing. For
            // example, traps at ticks 1000 and 1050 set ends at 1100 and then 1150. The first
            // timer fires at 1100, below 1150, and returns, and only the second one unfreezes.
            if (Scheduler.getTick() < voidTrapEnd) return;
            ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
            // Unfreezes both the player found now and the player captured at trigger time.
            EffectUtils.unfreezeMovement(currentPlayer, VOID_TRAP_FREEZE);
            EffectUtils.unfreezeMovement(player, VOID_TRAP_FREEZE);
        });

        // Smoke around the player while frozen
        long markStart = Scheduler.getTick();
        // Smoke for 100 ticks to match the freeze, with a ghast sound every 20 ticks starting at
        // the first run.
        Scheduler.scheduleRepeating(0L, 1L, task -> {
            long elapsed = Scheduler.getTick() - markStart;
            if (elapsed >= 100L) {
                task.cancel();
                return;
            }
            ServerPlayer currentPlayer = EffectUtils.firstPlayer(server);
            if (currentPlayer == null) return;

            Vec3 markPos = currentPlayer.position();
            EffectUtils.spawnParticles(server,ParticleTypes.SMOKE, markPos.x, markPos.y, markPos.z, 10, 0.5, 0.5, 0.5, 0.0);
            if (elapsed %20L == 0L) {
                EffectUtils.playSoundAt(server, markPos, SoundEvents.GHAST_AMBIENT, 0.5f, 0.5f);
            }
        });

        EffectUtils.playSoundHolderAt(server, pos, SoundEvents.GENERIC_EXPLODE, 1f, 0.5f);

        // Carve the column down to the bottom of the world, roughly 4000 blocks per tick
        int diametr = 2 * radius + 1;
        int approxBlocksPerSec = 4000;
        int blocksPerTick = Math.max(1, approxBlocksPerSec / (diametr * diametr));
        int minY = server.getMinY();
        // A one-element array so the lambda can step it down. Carving starts at the player's own
        // block y and goes down to minY inclusive; nothing above the feet is removed.
        int[] currentY = { center.getY() };

        Scheduler.scheduleRepeating(0L, 1L, task2 -> {
            for(int i = 0; i < blocksPerTick && currentY[0] >= minY; i++) {
                 // Post-decrement: the layer at the current y is cleared and the cursor moves one
                 // down.
                 int y = currentY[0]--;
                 for (int xa = -radius; xa <= radius; xa++) {
                     for (int za = -radius; za <= radius; za++) {
                         BlockPos blockPos = new BlockPos(center.getX() + xa, y, center.getZ() + za);
                         server.setBlockAndUpdate(blockPos, Blocks.AIR.defaultBlockState());
                     }
                 }
            }

            // The task keeps going until the cursor has passed minY, then cancels itself.
            if (currentY[0] >= minY) return;
            task2.cancel();
            Scheduler.schedule(60L, () -> {
                // The 60-tick wait lets nearby fluids flow into the carved column before draining
                // starts.
                queueVoidColumn(server, center, radius);
            });
        });

        // Notify the player
        EffectUtils.sendStyledChat(player, event.user() + " has trapped you in the void!", ChatFormatting.RED);
    }

    // A carved void column whose fluids are drained from top to bottom, a bounded amount of work per tick.
    static final class DrainColumn {
        /**
         * The level is kept per column because queued columns may be in different levels.
         */
        final ServerLevel level;
        final int centerX;
        final int centerZ;
        final int radius;
        /**
         * maxY and minY are the level's full build limits, so draining checks every layer from the
         * top of the world, not from where carving began.
         */
        final int maxY;
        final int minY;
        long lastParticleTick = Long.MIN_VALUE;

        DrainColumn(ServerLevel level, int centerX, int centerZ, int radius, int maxY, int minY) {
            this.level = level;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.maxY = maxY;
            this.minY = minY;
        }
    }

    /**
     * At most 24 columns wait. Adding a 25th drops the oldest, which then never drains. A column
     * under processing stays in the queue until finished.
     */
    private static final ArrayDeque<DrainColumn> drainQueue = new ArrayDeque<>();
    private static final int MAX_DRAIN_COLUMNS = 24;
    /**
     * Fluid-state reads per tick. Unloaded columns that are skipped cost 256 each, so a queue of
     * unloaded columns still ends the loop after about 78 skips.
     */
    private static final int MAX_DRAIN_STEPS_PER_TICK = 20000;
    /**
     * Counts removals, not reads. The tick's work stops at 1200 removals even if the read budget
     * remains.
     */
    private static final int MAX_DRAIN_CHECKS_PER_TICK = 1200;
    private static Scheduler.Task drainTask = null;
    private static long lastDrainTick = Long.MIN_VALUE;
    /**
     * The current column and its cursor are static, so a column left unfinished at the end of a
     * tick resumes at the same y on the next tick.
     */
    private static DrainColumn currentDrainColumn = null;
    private static int drainY = 0;

    /**
     * Queues the whole world-height column for draining and makes sure a drain task is running.
     */
    private static void queueVoidColumn(ServerLevel level, BlockPos pos, int radius) {
        drainQueue.addLast(new DrainColumn(level, pos.getX(), pos.getZ(), radius, level.getMaxY(), level.getMinY()));
        while (drainQueue.size() > MAX_DRAIN_COLUMNS) drainQueue.pollFirst();
        scheduleFluidDrain();
    }

    /**
     * Uses the same heartbeat guard as the stand updater. A new task resets the current column, so
     * a column cut off mid-way starts again from its top.
     */
    private static void scheduleFluidDrain() {
        if (drainTask != null && !drainTask.isCancelled()) {
            if (Scheduler.getTick() - lastDrainTick <= 5L) return; // still running
        }
        lastDrainTick = Scheduler.getTick();
        currentDrainColumn = null;
        drainTask = Scheduler.scheduleRepeating(0L, 1L, task -> {
            long now = Scheduler.getTick();
            lastDrainTick = now;
            int steps = 0;
            int removed = 0;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            try {
                // A picked column is worked until it is done before the next one is taken. The
                // queue only rotates when a column is skipped as unloaded or is finished.
                while (steps < MAX_DRAIN_STEPS_PER_TICK && removed < MAX_DRAIN_CHECKS_PER_TICK && !drainQueue.isEmpty()) {
                    if (currentDrainColumn == null) {
                        currentDrainColumn = drainQueue.pollFirst();
                        // The column is put back at the tail at once, so a skipped column stays
                        // queued and is retried on a later pass.
                        drainQueue.addLast(currentDrainColumn);
                        drainY = currentDrainColumn.maxY;
                        // Skip columns in unloaded chunks
                        if (!currentDrainColumn.level.isLoaded(p.set(currentDrainColumn.centerX, currentDrainColumn.maxY, currentDrainColumn.centerZ))) {
                            currentDrainColumn = null;
                            steps += 256;
                            continue;
                        }
                    }

                    DrainColumn col = currentDrainColumn;
                    // Post-decrement: this layer is checked and the cursor moves down for the next
                    // pass.
                    int y = drainY--;
                    int minDrainY = Integer.MIN_VALUE;
                    // Without a player in that level, minDrainY stays at its minimum, so every
                    // fluid found is removed.
                    ServerPlayer spot = EffectUtils.firstPlayer(col.level);
                    // Below 10 blocks under the player, only source blocks are drained
                    if (spot != null) {
                        // For example, a player at y 64 gives 54: all fluids at y 60 are drained,
                        // but at y 54 or below only source blocks are.
                        minDrainY = spot.getBlockY() - 10;
                    }

                    // Checks one extra ring outside the carved area. In that ring liquid blocks
                    // are drained, but waterlogged and other fluid-holding blocks are skipped.
                    int rr = col.radius + 1;
                    for (int x = -rr; x <= rr; x++) {
                        for (int z = -rr; z <= rr; z++) {
                            p.set(col.centerX + x, y, col.centerZ + z);

                            steps++;
                            
                            FluidState fluid = col.level.getFluidState(p);
                            // Dry positions only cost a step; they do not count toward the removal
                            // budget.
                            if (fluid.isEmpty()) continue;
                            boolean isSource = fluid.isSource();
                            boolean isRemovable = isSource;
                            
                            if (y > minDrainY) isRemovable = true;

                            // Waterlogged blocks are only drained inside the carved radius, not in the outer ring
                            boolean inCol = Math.abs(x) <= col.radius && Math.abs(z) <= col.radius;
                            
                            if (!isRemovable) continue;

                            BlockState water_flaccid = col.level.getBlockState(p);
                            // Liquid blocks become air wherever they are in the checked area.
                            if (water_flaccid.getBlock() instanceof LiquidBlock) {
                                col.level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                            } else {
                                if (!inCol) continue;
                                // Waterlogged blocks keep their block and only lose the water.
                                // Other blocks holding fluid inside the column are replaced with
                                // air.
                                if ( water_flaccid.hasProperty(BlockStateProperties.WATERLOGGED)) {
                                    col.level.setBlockAndUpdate(
                                        p,
                                        water_flaccid.setValue(BlockStateProperties.WATERLOGGED,Boolean.valueOf(false)));
                                } else {
                                    col.level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                                }
                            }

                            removed++;

                            // Rate-limit particles to once every 10 ticks per column
                            if (col.lastParticleTick == Long.MIN_VALUE || now - col.lastParticleTick >= 10) {
                                col.lastParticleTick = now;
                                // The particle and sound depend on the removed fluid: lava gets
                                // smoke and a hiss, anything else portal particles.
                                boolean isLava = fluid.getType().isSame(Fluids.LAVA);
                                EffectUtils.spawnParticles(col.level, 
                                    isLava ? ParticleTypes.LARGE_SMOKE : ParticleTypes.PORTAL,
                                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5,
                                    8, 0.4, 0.4, 0.4, 0.02);
                                if (isLava) EffectUtils.playSoundAt(col.level, Vec3.atCenterOf(p), SoundEvents.LAVA_EXTINGUISH, 0.6f, 0.8f);
                            }
                        }
                    }

                    // Column finished once the bottom of the world is passed
                    if (drainY < col.minY) {
                        drainQueue.remove(col);
                        currentDrainColumn = null;
                    }
                }
            } catch (Throwable ignored) {
                drainQueue.clear();
                currentDrainColumn = null;
            }

            // With nothing left the task stops and its reference is cleared, so the next
            // queueVoidColumn starts a new one at once.
            if (drainQueue.isEmpty() && currentDrainColumn == null) {
                task.cancel();
                drainTask = null;
            }
        });
    }

    // ─── Distort Time ───────────────────────────────────────────────────────

    public static void distortTime(ServerLevel server, ServerPlayer player, DonationEvent event, ModConfig config) {
         // Adds 60 + streak seconds to the distortion time still remaining and restarts
         // DistortEffects with the total. For example, 30 s remaining and streak 2 gives 92 s, or
         // 1840 ticks.
         Vec3 pos = player.position();

        // Portal-y teleport sound + effect ONCE
        EffectUtils.playSoundAt(server, pos, SoundEvents.ENDERMAN_TELEPORT, 1f, 0.5f);
        EffectUtils.spawnParticles(server, ParticleTypes.PORTAL, pos.x, pos.y + 1, pos.z, 20, 1, 1, 1, 0.1);

        // +60 seconds, scaled up with streak
         int currentSeconds = DistortEffects.getSecondsRemaining();
         int extendSec = 60 + event.streak();
         int newTotalSec = currentSeconds + extendSec;
         int ticks = newTotalSec * 20;
        DistortEffects.startRandom(ticks);

        // The extension message shows only when distortion was already running, and always says +1
        // minute, whatever the streak.
        if (currentSeconds > 0) {
            EffectUtils.sendStyledChat(player, "Distortion extended! +1 minute", ChatFormatting.YELLOW);
        }

        Scheduler.schedule(ticks + 5, () -> {
            if (DistortEffects.getSecondsRemaining() == 0) {
            }
        });
    }

}
