/*
 * Turns each donation event into mobs near the player, naming them after the donor with any
 * trailing parentheses removed and scaling count, speed, health or damage with the event's streak.
 * Staggered spawns use one-shot Scheduler tasks. Behaviour runs in repeating tasks that steer the
 * mob, apply effects and cancel themselves when the mob dies, a time limit passes or a count is
 * reached. State that changes between runs lives in one-element arrays or maps captured by the
 * lambdas, because locals read inside a lambda must be effectively final. Each run fetches the
 * target again through firstPlayer and skips the run when there is none, so the player argument
 * mostly sets only the starting position and first target.
 */
package stream.landmark.minecontrol.snapshot;

import static net.minecraft.ChatFormatting.BLACK;
import static net.minecraft.ChatFormatting.DARK_GRAY;
import static net.minecraft.ChatFormatting.DARK_PURPLE;
import static net.minecraft.ChatFormatting.DARK_RED;
import static net.minecraft.ChatFormatting.GOLD;
import static net.minecraft.ChatFormatting.GREEN;
import static net.minecraft.ChatFormatting.LIGHT_PURPLE;
import static net.minecraft.ChatFormatting.RED;
import static net.minecraft.ChatFormatting.WHITE;
import static stream.landmark.minecontrol.snapshot.EffectUtils.applyEffect;
import static stream.landmark.minecontrol.snapshot.EffectUtils.explode;
import static stream.landmark.minecontrol.snapshot.EffectUtils.findSpawnPosOrDefault;
import static stream.landmark.minecontrol.snapshot.EffectUtils.firstPlayer;
import static stream.landmark.minecontrol.snapshot.EffectUtils.playSoundAt;
import static stream.landmark.minecontrol.snapshot.EffectUtils.playSoundHolderAt;
import static stream.landmark.minecontrol.snapshot.EffectUtils.randomBetween;
import static stream.landmark.minecontrol.snapshot.EffectUtils.sendStyledChat;
import static stream.landmark.minecontrol.snapshot.EffectUtils.spawnParticles;
import static stream.landmark.minecontrol.snapshot.EffectUtils.spawnParticlesAt;
import static stream.landmark.minecontrol.snapshot.EffectUtils.spawnTagged;
import static stream.landmark.minecontrol.snapshot.EffectUtils.stripTrailingParens;
import static stream.landmark.minecontrol.snapshot.EffectUtils.styledText;
import static stream.landmark.minecontrol.snapshot.EffectUtils.threadRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.chicken.ChickenSoundVariant;
import net.minecraft.world.entity.animal.chicken.ChickenSoundVariants;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Donation events that spawn mobs around the player: cows, pigs, bees, chickens,
 * a giant, a warden and a wither.
 */
public final class MobEvents {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private MobEvents() {}

    /**
     * Changes the base value rather than adding a modifier. When the entity has no instance of the
     * attribute this does nothing, so callers can pass any attribute without checking first.
     */
    static void setBaseAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        final AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Spawns named cows near the player, one per second, that chase the player.
     */
    public static void summonCows(final ServerLevel level, final ServerPlayer player, final DonationEvent event) {
        // The streak raises both the herd size and the chase speed: streak 2 gives 7 cows moving
        // at 0.8 per chase step.
        final int streak = event.streak();
        final int count = 5 + streak;
        final double speed = 0.6 + streak * 0.1;
        sendTitle(streak);

        // Stop spawning once the generation counter has changed.
        final int generation = LagCompensator.tryCount;
        // Kept in an array so the lambda can increment it; it counts only cows that actually
        // spawned.
        final int[] spawned = {0};
        Scheduler.scheduleRepeating(0L, 20L, task -> {
            // Checked before anything else, so the task cancels itself on the run after the last
            // cow. With delay 0 and period 20, the first cow appears at once and each later one a
            // second after the one before, provided every spawn succeeds.
            if (spawned[0] >= count || generation != LagCompensator.tryCount) {
                task.cancel();
                return;
            }
            final ServerPlayer target = firstPlayer(level);
            // With no player the run is skipped but not counted, so spawning resumes once a player
            // is present.
            if (target == null) {
                return;
            }
            final Vec3 head = target.position();
            final Cow spawnedCow = EffectUtils.spawnTaggedAt(level, EntityTypes.COW,
                findSpawnPosOrDefault(level, EntityTypes.COW, head, 3.0, 5.0, true, 0.0, 1.0, -1.0));
            // A failed spawn is not counted, so it is retried a second later instead of lowering
            // the total.
            if (spawnedCow == null) {
                return;
            }
            spawnedCow.setCustomName(styledText(stripTrailingParens(event.user()), "", WHITE));
            spawnedCow.setCustomNameVisible(true);
            // Persistence keeps the cow from despawning while it chases.
            spawnedCow.setPersistenceRequired();
            spawnedCow.setSilent(true);

            spawned[0]++;
            spawnParticlesAt(level, ParticleTypes.CLOUD, spawnedCow.position().add(0.0, 0.6, 0.0), 6, 0.4, 0.02);
            spawnParticlesAt(level, ParticleTypes.HAPPY_VILLAGER, spawnedCow.position().add(0.0, 1.0, 0.0), 3, 0.3, 0.0);

            // Each cow gets its own chase task, which runs on its own and ends only when that cow
            // is no longer alive.
            chaseTarget(level, spawnedCow, speed);
        });
    }

    /**
     * Shows a title of alternating white and black "COW" words; the subtitle repeats it twice.
     */
    private static void sendTitle(final int streak) {
        // The title and subtitle are built separately because append changes the component it is
        // called on; reusing the title for the subtitle would change the title too.
        final MutableComponent title = buildCowText(streak);
        final MutableComponent subtitle = buildCowText(streak).append(buildCowText(streak));
        // Minecraft.getInstance() is the client singleton. The HUD update is queued to its thread
        // and any Throwable thrown there is swallowed, so a title that cannot be shown never
        // interrupts the spawning.
        final Minecraft client = Minecraft.getInstance();
        // Run on the client thread.
        client.execute(() -> {
            try {
                final Hud hud = client.gui.hud;
                // The arguments are fade-in, stay and fade-out in ticks: half a second in, three
                // seconds on screen, one second out.
                hud.setTimes(10, 60, 20);
                hud.setSubtitle(subtitle);
                hud.setTitle(title);
            } catch (Throwable ignored) { }
        });
    }

    /**
     * The loop bound is inclusive, so it appends repeats + 1 words, alternating white and black
     * and starting with white. Streak 0 or 1 gives repeats 2 and three words; streak 3 gives
     * repeats 6 and seven words. Math.max gives a zero or negative streak the same length as
     * streak 1.
     */
    private static MutableComponent buildCowText(final int streak) {
        final MutableComponent builder = Component.empty();
        final int repeats = Math.max(1, streak) * 2;
        for (int i = 0; i <= repeats; i++) {
            builder.append(Component.literal("COW ").withStyle(i % 2 == 0 ? WHITE : BLACK));
        }
        return builder;
    }

    /**
     * Puts the player on a saddled pig, or adds another pig to the stack if the player
     * is already riding.
     */
    public static void summonSaddlePig(final ServerLevel level, final ServerPlayer player, final DonationEvent event) {
        // PigRide decides whether a ride is already running. An active ride grows by one pig;
        // otherwise a new ride starts with its boolean argument false. Either way the donor is
        // credited in chat.
        if (PigRide.isActive(player)) {
            PigRide.addPig(level, player, event.streak(), event.user());
            sendStyledChat(player, event.user() + " added a saddle pig to your stack!", LIGHT_PURPLE);
        } else {
            PigRide.start(level, player, event.streak(), false, event.user());
            sendStyledChat(player, event.user() + " put you on a pig!", LIGHT_PURPLE);
        }
    }

    /**
     * Spawns a ring of angry bees around the player that sting the player and hold them up
     * while they are in the air. The remaining bees disappear after 60 seconds.
     */
    public static void unleashBees(final ServerLevel level, final ServerPlayer player, final DonationEvent event) {
        final int streak = event.streak();
        // Streak 0 gives 4 bees, spread evenly around the player.
        final int beeCount = 4 + streak;
        final Vec3 center = player.position();
        spawnParticles(level, ParticleTypes.DAMAGE_INDICATOR, center.x, center.y + 2.0, center.z, 20, 0.5, 0.5, 0.5, 0.1);
        playSoundAt(level, center, SoundEvents.BEE_HURT, 1.0f, 0.5f);

        // Filled by the staggered spawn tasks and pruned by the control loop below. A bee that
        // failed to spawn never enters it.
        final List<Bee> swarm = new ArrayList<>();
        // Per-bee state keyed by UUID: the loop tick of the bee's last sting, and how many times
        // it has stung. Entries stay after their bee is gone but are only read for bees still in
        // the swarm.
        final var lastHitTick = new HashMap<UUID, Long>();
        final var stingCount = new HashMap<UUID, Integer>();
        for (int i = 0; i < beeCount; ++i) {
            // Angles are 2πi/beeCount radians. With 4 bees they are 0, π/2, π and 3π/2, placing
            // bees along +x, +z, -x and -z from the player.
            final double angle = (Math.PI * 2 * i) / beeCount;
            // One bee every 10 ticks, placed around the player's position at spawn time.
            Scheduler.schedule(i * 10L, () -> {
                // The position is read when each bee spawns, not when the event starts, so later
                // bees follow a player who has moved.
                final ServerPlayer target = firstPlayer(level);
                if (target == null) {
                    return;
                }
                final Vec3 targetPos = target.position();
                // Bees appear 15 to 18 blocks out horizontally and 2 to 5 blocks above the target.
                final double distance = 15.0 + threadRandom().nextDouble() * 3.0;
                final double x = targetPos.x + Math.cos(angle) * distance;
                final double y = targetPos.y + 2.0 + threadRandom().nextDouble() * 3.0;
                final double z = targetPos.z + Math.sin(angle) * distance;
                spawnParticles(level, ParticleTypes.FIREWORK, x, y, z, 3, 0.2, 0.2, 0.2, 0.05);
                final Bee bee = spawnTagged(level, EntityTypes.BEE, x, y, z);
                if (bee == null) {
                    return;
                }
                bee.setCustomName(Component.literal(stripTrailingParens(event.user())).withStyle(GOLD));
                bee.setCustomNameVisible(true);
                bee.setGlowingTag(true);
                bee.setPersistenceRequired();
                // The maximum health is lowered before setHealth so the current health fits the
                // new cap. One hit then kills a bee.
                setBaseAttribute(bee, Attributes.MAX_HEALTH, 1.0);
                bee.setHealth(1.0f);
                setBaseAttribute(bee, Attributes.ATTACK_DAMAGE, 0.25);
                // Streak 0 gives 0.3, streak 4 gives 0.4.
                setBaseAttribute(bee, Attributes.MOVEMENT_SPEED, 0.3 + (streak * 0.025));
                setBaseAttribute(bee, Attributes.FOLLOW_RANGE, 50.0);
                // Each bee is angered as it spawns and again every 10 ticks in the loop below, so
                // its anger timer does not run out while the loop lasts.
                angerBee(level, bee, target, streak);
                swarm.add(bee);
            });
        }

        // The start is taken when unleashBees is called, so the 60-second limit counts from the
        // call and not from the last bee's spawn.
        final long startTick = Scheduler.getTick();
        Scheduler.scheduleRepeating(0L, 1L, run -> {
            final long tick = Scheduler.getTick() - startTick;
            // At the limit every remaining bee is discarded with the usual burst effects but no
            // honey drop, and the loop ends.
            if (tick >= 1200) { // 60 seconds: remove the remaining bees
                for (final Bee bee : swarm) {
                    if (bee.isAlive()) {
                        final Vec3 position = bee.position();
                        spawnParticlesAt(level, ParticleTypes.POOF, position, 8, 0.3, 0.02);
                        spawnParticlesAt(level, ParticleTypes.LANDING_HONEY, position, 5, 0.3, 0.02);
                        playSoundAt(level, position, SoundEvents.BEE_DEATH, 0.5f, 1.2f);
                        bee.discard();
                    }
                }
                run.cancel();
                return;
            }

            // Drop dead bees; bees killed by a player burst and may leave a honey bottle.
            for (final Iterator<Bee> it = swarm.iterator(); it.hasNext(); ) {
                final Bee bee = it.next();
                // isAlive is false both for bees that were killed and for bees discarded after
                // their third sting. The health and last-attacker check tells them apart, so a
                // discarded bee with health left is pruned without a second burst.
                if (!bee.isAlive()) {
                    it.remove();
                    if (bee.getHealth() <= 0.0f && bee.getLastHurtByPlayer() != null) {
                        final Vec3 position = bee.position();
                        spawnParticlesAt(level, ParticleTypes.POOF, position, 8, 0.3, 0.02);
                        spawnParticlesAt(level, ParticleTypes.LANDING_HONEY, position, 5, 0.3, 0.02);
                        playSoundAt(level, position, SoundEvents.BEE_DEATH, 0.5f, 1.2f);
                        // A bee killed by a player leaves a honey bottle 30% of the time.
                        if (threadRandom().nextDouble() < 0.3) {
                            level.addFreshEntity(new ItemEntity(level, position.x, position.y, position.z,
                                new ItemStack(Items.HONEY_BOTTLE)));
                        }
                    }
                }
            }
            // The swarm is also empty before any bee has spawned, so the loop may end early only
            // after the last spawn plus a margin. With 4 bees the last spawn is at tick 30, and
            // tick must exceed 50.
            if (swarm.isEmpty()) {
                if (tick > beeCount * 10L + 20L) { // every bee has spawned and is gone
                    run.cancel();
                }
                return;
            }

            final ServerPlayer target = firstPlayer(level);
            if (target == null) {
                return;
            }
            final Vec3 targetPos = target.position();
            // The coordinates are floored before the int cast so negative positions map to the
            // right column: x = -0.5 reads column -1, not 0. carrying is then true when the player
            // is more than two blocks above that column's heightmap height.
            final int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(targetPos.x), (int) Math.floor(targetPos.z));
            // The player is more than two blocks above the ground: the bees hold them up.
            final boolean carrying = targetPos.y > groundY + 2;

            for (final Bee bee : swarm) {
                final Vec3 beePos = bee.position();
                // Steering happens only every 10 ticks; in between, the bees keep the velocity set
                // here or move by their own AI.
                if (tick % 10 == 0) {
                    // Carrying: fly just below the player. Close by: head for the player's feet.
                    // Far away: close in horizontally.
                    final double steerSpeed = 0.7 + (streak * 0.05);
                    // While carrying, each bee aims 0.8 below the player with up to half a block
                    // of horizontal jitter, at 0.6 + 0.04 per streak.
                    if (carrying) {
                        bee.setDeltaMovement(steerToward(beePos,
                            new Vec3(targetPos.x + randomBetween(-0.5, 0.5),
                                     targetPos.y - 0.8,
                                     targetPos.z + randomBetween(-0.5, 0.5)),
                            0.6 + (streak * 0.04)));
                    } else if (Math.hypot(targetPos.x - beePos.x, targetPos.z - beePos.z) <= 4.0) {
                        // Within 4 blocks horizontally a bee heads for just below the player's
                        // position at 0.7 + 0.05 per streak.
                        bee.setDeltaMovement(steerToward(beePos,
                            new Vec3(targetPos.x, targetPos.y - 0.30, targetPos.z), steerSpeed));
                    } else if (targetPos.distanceTo(beePos) > 6.0) {
                        // Between 4 blocks horizontally and 6 blocks in total no branch applies
                        // and the bee keeps its own movement. Beyond 6 blocks it gets a flat
                        // horizontal pull of 0.5 + 0.03 per streak plus a fixed 0.25 upward.
                        final Vec3 pull = new Vec3(targetPos.x - beePos.x, 0.0, targetPos.z - beePos.z)
                            .normalize().scale(0.5 + (streak * 0.03));
                        bee.setDeltaMovement(pull.x, 0.25, pull.z);
                    }
                    spawnParticlesAt(level, ParticleTypes.DRIPPING_HONEY, beePos, 1, 0.1, 0.0);
                    // Renewed here so that anger lasts as long as the swarm loop.
                    angerBee(level, bee, target, streak);
                    if (threadRandom().nextDouble() < 0.2) {
                        playSoundAt(level, beePos, SoundEvents.BEE_LOOP_AGGRESSIVE, 0.3f,
                            (float) randomBetween(1.2, 1.8));
                    }
                }
                // While carrying, pull the bees back under the player every 15 ticks.
                if (tick % 15 == 0) {
                    // On ticks divisible by both 10 and 15, such as 0 and 30, this later call
                    // replaces the carry steering set above. The bee is pulled to 1.2 below the
                    // player at 0.45.
                    if (carrying) {
                        bee.setDeltaMovement(steerToward(beePos, new Vec3(targetPos.x, targetPos.y - 1.2, targetPos.z), 0.45));
                    }
                }
                // Stings happen within one block, measured between the player's and the bee's
                // positions.
                if (targetPos.distanceTo(beePos) < 1.0) {
                    // Each bee stings at most once every 10 ticks.
                    final Long lastHit = lastHitTick.get(bee.getUUID());
                    // A bee that stung at tick 40 may sting again from tick 50; until then
                    // continue skips its remaining steps for this tick.
                    if (lastHit != null && tick - lastHit < 10) {
                        continue;
                    }
                    lastHitTick.put(bee.getUUID(), tick);
                    // Deals 0.25 damage from a sting damage source that names this bee.
                    target.hurtServer(level, level.damageSources().sting(bee), 0.25f);
                    // A bee just below the player lifts them; otherwise the sting pushes them away.
                    double hdx = targetPos.x - beePos.x;
                    // The lift case needs the bee within 1.2 blocks horizontally and the player's
                    // position 0.25 to 2.8 blocks above it. Any other sting knocks the player
                    // away.
                    double hdz = targetPos.z - beePos.z;
                    double yd = targetPos.y - beePos.y;
                    if (Math.hypot(hdx, hdz) < 1.2 && yd > 0.25 && yd < 2.8) {
                        // Upward push of 0.5 + 0.07 per streak, with at most 0.02 of sideways
                        // jitter.
                        target.push(randomBetween(-0.02, 0.02),
                            0.5 + (streak * 0.07), randomBetween(-0.02, 0.02));
                        // Set after every push so the changed motion is passed on to the player.
                        target.syncVelocity = true;
                        spawnParticlesAt(level, ParticleTypes.TOTEM_OF_UNDYING, beePos, 4, 0.2, 0.1);
                        spawnParticlesAt(level, ParticleTypes.HAPPY_VILLAGER, beePos, 2, 0.2, 0.0);
                        playSoundAt(level, beePos, SoundEvents.BEE_STING, 0.7f, 1.9f);
                    } else {
                        Vec3 away = targetPos.subtract(beePos);
                        // A bee at the player's exact position has no direction to push along, so
                        // it pushes straight up instead of normalizing a near-zero vector.
                        if (away.lengthSqr() < 1.0E-4) {
                            away = new Vec3(0.0, 1.0, 0.0);
                        } else {
                            away = away.normalize();
                        }
                        // The upward part is at least 0.25. For streak 0 and a bee level with the
                        // player along +x: y = max(0.25, 0.3) = 0.3, and scaling by 0.18 gives a
                        // shove of (0.18, 0.054, 0).
                        Vec3 shove = new Vec3(away.x, Math.max(0.25, away.y + 0.3 + (streak * 0.04)), away.z)
                            .scale(0.18 + (streak * 0.015));
                        target.push(shove.x, shove.y, shove.z);
                        target.syncVelocity = true;
                        spawnParticlesAt(level, ParticleTypes.DAMAGE_INDICATOR, targetPos, 1, 0.2, 0.1);
                        playSoundAt(level, beePos, SoundEvents.BEE_STING, 0.4f, 1.5f);
                    }
                    spawnParticles(level, ParticleTypes.HEART, beePos.x, beePos.y + 0.4, beePos.z, 1, 0.1, 0.1, 0.1, 0.0);
                    // Each bee disappears after its third sting.
                    if (stingCount.merge(bee.getUUID(), 1, Integer::sum) >= 3) {
                        spawnParticlesAt(level, ParticleTypes.POOF, beePos, 8, 0.3, 0.02);
                        spawnParticlesAt(level, ParticleTypes.LANDING_HONEY, beePos, 5, 0.3, 0.02);
                        playSoundAt(level, beePos, SoundEvents.BEE_DEATH, 0.5f, 1.2f);
                        bee.discard();
                    }
                }
            }
        });
    }

    /**
     * Launches burning chickens, one every two seconds, that fly straight at the player
     * and explode on contact.
     */
    public static void launchChickens(final ServerLevel level, final ServerPlayer player, final DonationEvent event) {
        // Streak 3 gives 7 chickens at speed 0.8 × 1.6 = 1.28.
        final int count = 4 + event.streak();
        final double speed = 0.8 * (1.0 + (event.streak() * 0.2));
        // One holder serves both the launch sound and each chicken's trail sound.
        final Holder<SoundEvent> minecraftDropSound = chickenHurtSound();
        playSoundHolderAt(level, player.position(), minecraftDropSound, 1.0f, 0.5f);

        // Read once, before any chicken spawns, so every chicken from this event detonates the
        // same BlastEvent on contact. When it is null that step is skipped.
        final ExplosionTracker.BlastEvent blast = ExplosionTracker.current();
        for (int i = 0; i < count; ++i) {
            // Chicken i spawns 40·i ticks after the call, so one appears every two seconds.
            Scheduler.schedule(i * 40L, () -> {
                final ServerPlayer target = firstPlayer(level);
                if (target == null) {
                    return;
                }
                final Vec3 origin = target.position();
                // Each chicken starts 10 blocks above the target, up to 25 blocks off in x and z.
                final Vec3 spawnPos = new Vec3(
                    origin.x + randomBetween(-25, 25),
                    origin.y + 10,
                    origin.z + randomBetween(-25, 25)
                );
                final Chicken chicken = spawnTagged(level, EntityTypes.CHICKEN, spawnPos.x, spawnPos.y, spawnPos.z);
                if (chicken == null) {
                    return;
                }
                chicken.setCustomName(styledText(stripTrailingParens(event.user()), "", RED));
                chicken.setCustomNameVisible(true);
                chicken.setGlowingTag(true);

                spawnParticlesAt(level, ParticleTypes.EXPLOSION, spawnPos, 2, 0.3, 0.1);
                playSoundHolderAt(level, spawnPos, chickenAmbientSound(), 1.0f, 0.5f);

                // Each chicken has its own per-tick task and its own progress state.
                final long startTick = Scheduler.getTick();
                // Starting at MAX_VALUE makes the first tick always count as progress.
                final double[] lastDist = {Double.MAX_VALUE};
                final long[] lastCloserTick = {startTick};
                Scheduler.scheduleRepeating(0L, 1L, run -> {
                    // The task ends once the chicken is dead or removed, including after its own
                    // explosion.
                    if (!chicken.isAlive()) {
                        run.cancel();
                        return;
                    }
                    final ServerPlayer currentTarget = firstPlayer(level);
                    if (currentTarget == null) {
                        return;
                    }
                    final long tick = Scheduler.getTick();
                    final long lifetime = tick - startTick;
                    final Vec3 chickenPos = chicken.position();
                    final Vec3 toTarget = currentTarget.position().subtract(chickenPos);
                    final double distance = toTarget.length();

                    spawnParticlesAt(level, ParticleTypes.FLAME, chickenPos, 2, 0.1, 0.01);
                    // The trail sound plays every 5 ticks of the chicken's lifetime.
                    if (lifetime % 5 == 0) {
                        playSoundHolderAt(level, chickenPos, minecraftDropSound, 0.5f, 1.5f);
                    }

                    // On contact within 1.5 blocks the chicken detonates the blast event, explodes
                    // with power 1.5 (catching fire 30% of the time), scatters loot at the same
                    // point, and is then discarded so the task ends.
                    if (distance < 1.5) {
                        if (blast != null) {
                            blast.detonate(level, chickenPos.x, chickenPos.y, chickenPos.z, "first chicken blast");
                        }

                        final boolean fire = threadRandom().nextDouble() < 0.3;
                        explode(level, chickenPos.x, chickenPos.y, chickenPos.z, 1.5f, fire, true);
                        dropChickenLoot(level, chickenPos);
                        chicken.discard();
                        run.cancel();
                        return;
                    }

                    // Progress means beating the best distance so far by more than half a block:
                    // with a best of 20, the next distance must be under 19.5. After 40 ticks
                    // without progress the chicken is moved.
                    if (distance < lastDist[0] - 0.5) {
                        lastDist[0] = distance;
                        lastCloserTick[0] = tick;
                    } else if (tick - lastCloserTick[0] >= 40) {
                        // No progress for two seconds: move the chicken above the target.
                        final Vec3 treePos = currentTarget.position();
                        // Placed 10 blocks above the current target. The progress state is reset
                        // so the chicken gets a fresh 40 ticks.
                        chicken.teleportTo(treePos.x, treePos.y + 10, treePos.z);
                        spawnParticlesAt(level, ParticleTypes.FIREWORK, chicken.position(), 4, 0.3, 0.05);
                        playSoundHolderAt(level, chicken.position(), chickenAmbientSound(), 0.8f, 0.7f);
                        lastDist[0] = Double.MAX_VALUE;
                        lastCloserTick[0] = tick;
                        return;
                    }

                    // Velocity is reset every tick to point straight at the target, vertical part
                    // included, so gravity never builds up. The distance is at least 1.5 here, so
                    // normalize never sees a zero vector.
                    Vec3 velocity = toTarget.normalize().scale(speed);
                    chicken.setDeltaMovement(velocity.x, velocity.y, velocity.z);
                });
            });
        }
    }

    /**
     * Scatters 15 decorative items at the blast point. Each is drawn on its own from the table, so
     * duplicates are common.
     */
    private static void dropChickenLoot(final ServerLevel level, final Vec3 pos) {
        // A local record pairing the label shown above the item with the item that represents it.
        record ChickenLoot(String label, net.minecraft.world.item.Item item) {
            public String getLabel() {
                return label;
            }

            public net.minecraft.world.item.Item getItem() {
                return item;
            }
        }
        final ChickenLoot[] parts = {
            new ChickenLoot("Chicken Head", Items.BONE),
            new ChickenLoot("Chicken Leg", Items.CHICKEN),
            new ChickenLoot("Chicken Wing", Items.FEATHER),
            new ChickenLoot("Chicken Breast", Items.CHICKEN),
            new ChickenLoot("Chicken Thigh", Items.CHICKEN),
            new ChickenLoot("Chicken Beak", Items.FLINT),
            new ChickenLoot("Chicken Foot", Items.RABBIT_FOOT),
            new ChickenLoot("Explosive Charge", Items.GUNPOWDER),
            new ChickenLoot("Chicken Feather", Items.FEATHER),
            new ChickenLoot("Chicken Gizzard", Items.ROTTEN_FLESH),
            new ChickenLoot("Chicken Egg", Items.EGG),
        };

        for (int i = 0; i < 15; i++) {
            // Uniform choice over all eleven entries; entries that share an item, such as the
            // three chicken ones, make that item more likely.
            final ChickenLoot part = parts[threadRandom().nextInt(parts.length)];
            final ItemEntity item = new ItemEntity(level, pos.x, pos.y, pos.z, new ItemStack(part.getItem()));
            item.setCustomName(Component.literal(part.getLabel()).withStyle(RED));
            item.setCustomNameVisible(true);
            // The loot is for show and cannot be picked up.
            item.setPickUpDelay(Integer.MAX_VALUE);

            // Random direction, random speed up to 0.5.
            Vec3 vec = new Vec3(
                randomBetween(-1.0, 1.0),
                randomBetween(-1.0, 1.0),
                randomBetween(-1.0, 1.0)
            );
            // A near-zero random vector would make normalize meaningless, so it is replaced with
            // straight up before the speed, uniform in [0, 0.5), is applied.
            if (vec.lengthSqr() < 1.0E-4) {
                vec = new Vec3(0.0, 1.0, 0.0);
            }
            vec = vec.normalize().scale(threadRandom().nextDouble() * 0.5);
            item.setDeltaMovement(vec);
            level.addFreshEntity(item);

            // Remove after 60-99 ticks
            Scheduler.schedule(60 + threadRandom().nextInt(40), () -> {
                // Items already removed by something else are skipped.
                if (!item.isRemoved()) {
                    item.discard();
                }
            });
        }
    }

    /**
     * Summons a giant that hunts the player, breaks through walls and ceilings,
     * and slams the ground to throw nearby players.
     */
    public static void summonGiant(final ServerLevel level, final ServerPlayer player, final DonationEvent event) {
        final int streak = event.streak();
        final Vec3 start = player.position();
        // Uses the same spawn search arguments as the cows and the warden.
        final Vec3 spawnPos = findSpawnPosOrDefault(level, EntityTypes.GIANT, start, 3.0, 5.0, true, 0.0, 1.0, -1.0);
        final Giant giant = EffectUtils.spawnTaggedAt(level, EntityTypes.GIANT, spawnPos);
        if (giant == null) {
            return;
        }
        giant.setCustomName(styledText(stripTrailingParens(event.user()), "", DARK_RED));
        giant.setCustomNameVisible(true);
        giant.setPersistenceRequired();

        // Streak 2 gives 300 HP.
        final int hp = 200 + streak * 50;
        setBaseAttribute(giant, Attributes.MAX_HEALTH, hp);
        // The maximum is raised before setHealth; reversed, the new health would be clamped to the
        // old maximum.
        giant.setHealth(giant.getMaxHealth());
        setBaseAttribute(giant, Attributes.MOVEMENT_SPEED, 0.55 + streak * 0.06);
        // Streak 0 gives 14.25 attack damage, streak 2 gives 19.95.
        setBaseAttribute(giant, Attributes.ATTACK_DAMAGE, (15 + streak * 3) * 0.95);
        setBaseAttribute(giant, Attributes.FOLLOW_RANGE, 28.0);
        setBaseAttribute(giant, Attributes.KNOCKBACK_RESISTANCE, 0.5);

        spawnParticles(level, ParticleTypes.EXPLOSION, start.x, start.y + 1.0, start.z, 5, 1.0, 1.0, 1.0, 0.1);
        playSoundAt(level, start, SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 0.5f);
        sendStyledChat(player, event.user() + " has summoned a Giant with " + hp + " HP!", DARK_RED);

        // The AI task runs until the giant dies and passes the donor's name so the defeat can be
        // announced.
        runGiantAiWithName(level, giant, player, streak, event.user());
    }

    /**
     * Summons an angry Warden that darkens and slows nearby players for 15 seconds.
     */
    public static void summonWarden(final ServerLevel level, final ServerPlayer player, final DonationEvent event) {
        final Vec3 start = player.position();
        final Vec3 spawnPos = findSpawnPosOrDefault(level, EntityTypes.WARDEN, start, 3.0, 5.0, true, 0.0, 1.0, -1.0);
        final Warden warden = EffectUtils.spawnTaggedAt(level, EntityTypes.WARDEN, spawnPos);
        if (warden == null) {
            return;
        }
        warden.setCustomName(styledText(stripTrailingParens(event.user()), "", DARK_GRAY));
        warden.setCustomNameVisible(true);
        // Given a target and a large anger boost at once, so the warden goes for the player
        // without first having to detect them.
        warden.setAttackTarget(player);
        warden.increaseAngerAt(player, 200, true);

        // A one-off 300-tick darkness for every player within 30 blocks of the warden. It outlasts
        // the refreshes in the loop below.
        for (final ServerPlayer onlinePlayer : level.players()) {
            if (onlinePlayer.position().distanceTo(warden.position()) <= 30) {
                applyEffect(onlinePlayer, MobEffects.DARKNESS, 300, 0);
            }
        }

        playSoundAt(level, start, SoundEvents.WARDEN_EMERGE, 2.0f, 0.8f);
        playSoundAt(level, start, SoundEvents.WARDEN_ROAR, 1.5f, 0.9f);

        // Keep the warden on the player for 15 seconds
        long startTick = Scheduler.getTick();
        Scheduler.scheduleRepeating(0L, 1L, run -> {
            long elapsed = Scheduler.getTick() - startTick;
            // After 300 ticks the loop ends but the warden stays in the world. The sonic boom
            // particles only mark the end, and only if it is still alive.
            if (elapsed >= 300) { // 15 seconds
                if (warden.isAlive()) {
                    spawnParticlesAt(level, ParticleTypes.SONIC_BOOM, warden.position().add(0, 1, 0), 10, 1.0, 0.1);
                }
                run.cancel();
                return;
            }
            if (!warden.isAlive()) {
                run.cancel();
                return;
            }

            // Every 20 ticks the warden is pointed at the current first player again, with a
            // smaller anger boost.
            if (elapsed % 20 == 0) {
                ServerPlayer currentTarget = firstPlayer(level);
                if (currentTarget != null) {
                    warden.setAttackTarget(currentTarget);
                    warden.increaseAngerAt(currentTarget, 60, false);
                }
            }

            Vec3 wPos = warden.position();
            // Each tick grants 40 ticks of darkness within 20 blocks and slowness within 10. The
            // effects therefore wear off about two seconds after a player leaves range or the loop
            // ends.
            for (ServerPlayer onlinePlayer : level.players()) {
                double dist = onlinePlayer.position().distanceTo(wPos);
                if (dist <= 20) {
                    applyEffect(onlinePlayer, MobEffects.DARKNESS, 40, 0);
                }
                if (dist <= 10) {
                    applyEffect(onlinePlayer, MobEffects.SLOWNESS, 40, 0);
                }
            }

            // Ten bursts of five particles each tick, scattered within 2 blocks horizontally and 2
            // blocks up from the warden's feet.
            final PowerParticleOption wardenAura = PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f);
            for (int i = 0; i < 10; i++) {
                spawnParticles(level, wardenAura,
                    wPos.x + randomBetween(-2, 2),
                    wPos.y + threadRandom().nextDouble() * 2, wPos.z + randomBetween(-2, 2),
                    5, 0.2, 0.2, 0.2, 0.02
                );
            }
            if (elapsed % 5 == 0) {
                spawnParticles(level, ParticleTypes.SOUL, wPos.x, wPos.y + 1, wPos.z, 3, 0.4, 0.6, 0.4, 0.02);
            }
            if (elapsed % 60 == 0) {
                playSoundAt(level, wPos, SoundEvents.WARDEN_AMBIENT, 1.0f, 0.8f);
            }
        });
    }

    /**
     * Summons a Wither that hunts the player for 30 seconds and withers players near it.
     */
    public static void summonWither(final ServerLevel level, final ServerPlayer player, final DonationEvent event) {
        final Vec3 start = player.position();
        // Uses its own spawn search arguments, different from those of the ground mobs above.
        final Vec3 spawnPos = findSpawnPosOrDefault(level, EntityTypes.WITHER, start, 3.0, 5.0, false, 5.0, 3.0, 1.0, 0);
        final WitherBoss wither = EffectUtils.spawnTaggedAt(level, EntityTypes.WITHER, spawnPos);
        if (wither == null) {
            return;
        }
        wither.setCustomName(styledText(stripTrailingParens(event.user()), "", DARK_PURPLE));
        wither.setCustomNameVisible(true);
        wither.setTarget(player);

        // A one-off 200-tick wither and weakness for every player within 30 blocks of the spawn.
        for (final ServerPlayer onlinePlayer : level.players()) {
            if (onlinePlayer.position().distanceTo(wither.position()) <= 30) {
                applyEffect(onlinePlayer, MobEffects.WITHER, 200, 0);
                applyEffect(onlinePlayer, MobEffects.WEAKNESS, 200, 0);
            }
        }

        spawnParticles(level, ParticleTypes.EXPLOSION, start.x, start.y + 5.0, start.z, 20, 2.0, 2.0, 2.0, 0.1);
        playSoundAt(level, start, SoundEvents.WITHER_SPAWN, 2.0f, 0.8f);
        playSoundAt(level, start, SoundEvents.ENDER_DRAGON_GROWL, 1.5f, 0.5f);

        long startTick = Scheduler.getTick();
        Scheduler.scheduleRepeating(0L, 1L, run -> {
            long elap = Scheduler.getTick() - startTick;
            // The loop lasts at most 600 ticks, 30 seconds, and ends early when the wither dies.
            if (elap >= 600 || !wither.isAlive()) {
                run.cancel();
                return;
            }

            if (elap % 20 == 0) {
                ServerPlayer currentTarget = firstPlayer(level);
                if (currentTarget != null) {
                    wither.setTarget(currentTarget);
                }
            }

            // No effects while the wither's AI is off.
            if (wither.isNoAi()) {
                // Retargeting above still runs while the wither's AI is off; only the particles,
                // effects and sounds below are skipped.
                return;
            }
            Vec3 wPos = wither.position();

            spawnParticles(level, ParticleTypes.SMOKE, wPos.x, wPos.y, wPos.z, 20, 3, 3, 3, 0.1);

            if (elap % 10 == 0) {
                spawnParticles(level, ParticleTypes.SOUL, wPos.x, wPos.y, wPos.z, 5, 2, 2, 2, 0.05);
            }

            // Every 60 ticks, players within 15 blocks get 100 ticks of wither. The effect
            // overlaps with itself and stays on for as long as they remain in range.
            if (elap % 60 == 0) {
                for (ServerPlayer onlinePlayer : level.players()) {
                    if (onlinePlayer.position().distanceTo(wPos) <= 15) {
                        applyEffect(onlinePlayer, MobEffects.WITHER, 100, 0);
                        Vec3 roseSpot = onlinePlayer.position().add(0, 1, 0);
                        spawnParticlesAt(level, ParticleTypes.SQUID_INK, roseSpot, 10, 0.4, 0.05);
                    }
                }
            }

            if (elap % 120 == 0) {
                playSoundAt(level, wPos, SoundEvents.WITHER_AMBIENT, 0.8f, 0.9f);
            }
        });
    }

    /**
     * Moves a mob toward the player every half second. It walks along the ground, hops onto
     * blocks in its way, and flies straight at the player once it stops getting closer.
     */
    static void chaseTarget(final ServerLevel level, final net.minecraft.world.entity.Mob wither, final double speed) {
        // Chase state shared across runs: the previous distance, how many runs in a row made no
        // progress, and whether the mob is in flight mode.
        final double[] lastDistance = {Double.MAX_VALUE};
        final int[] stalledChecks = {0};
        final boolean[] flying = {false};
        // Runs every 10 ticks until the mob is no longer alive.
        Scheduler.scheduleRepeating(0L, 10L, run -> {
            if (!wither.isAlive()) {
                run.cancel();
                return;
            }
            final ServerPlayer closest = firstPlayer(level);
            if (closest == null) {
                return;
            }
            final Vec3 dir = closest.position().subtract(wither.position());
            final double distance = dir.length();
            // Within 2 blocks the chase stops steering. Gravity is restored and the stall state
            // reset, leaving close-range movement to the mob itself.
            if (distance <= 2.0) {
                if (wither.isNoGravity()) {
                    wither.setNoGravity(false);
                }
                flying[0] = false;
                stalledChecks[0] = 0;
                lastDistance[0] = distance;
                return;
            }
            // A run counts as stalled when the mob is over 4 blocks away and has not closed at
            // least 0.25 blocks. Distances 10, 9.9, 9.8 give stall counts 0, 1, 2, because the
            // first is compared with MAX_VALUE; the third run switches to flying.
            if (distance > 4.0 && distance >= lastDistance[0] - 0.25) {
                stalledChecks[0]++;
            } else {
                stalledChecks[0] = 0;
            }
            lastDistance[0] = distance;
            // A flying mob drops back to walking once it is within 3 blocks.
            if (flying[0] && distance < 3.0) {
                wither.setNoGravity(false);
                flying[0] = false;
            } else if (!flying[0] && stalledChecks[0] >= 2) {
                flying[0] = true;
            }
            // In flight, gravity is switched off and the mob moves in a straight line at the chase
            // speed, vertical part included.
            if (flying[0]) {
                wither.setNoGravity(true);
                final Vec3 velocity = dir.normalize().scale(speed);
                wither.setDeltaMovement(velocity.x, velocity.y, velocity.z);
                // atan2(-x, z) turns the direction into Minecraft yaw in degrees, where 0 faces
                // +z: moving along +x gives -90.
                wither.setYRot((float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z)));
                return;
            }
            final Vec3 horizontal = new Vec3(dir.x, 0.0, dir.z);
            // A target straight above or below leaves no horizontal direction to walk, so this run
            // does nothing.
            if (horizontal.lengthSqr() < 1.0E-4) {
                return;
            }
            final Vec3 heading = horizontal.normalize();
            final Vec3 velocity = heading.scale(speed);
            // Hop when the block ahead is solid.
            final double verticalSpeed = level.getBlockState(BlockPos.containing(wither.getX() + heading.x,
                wither.getY() + 0.1, wither.getZ() + heading.z)).isSolid() ? 0.5 : wither.getDeltaMovement().y;
            // A solid block one step ahead at foot level gives a 0.5 hop. Otherwise the current
            // vertical speed is kept so gravity and falls continue.
            wither.setDeltaMovement(velocity.x, verticalSpeed, velocity.z);
            wither.setYRot((float) Math.toDegrees(Math.atan2(-heading.x, heading.z)));
        });
    }

    /**
     * Runs the giant AI with no summoner, so no defeat message is sent.
     */
    static void runGiantAi(final ServerLevel level, final Mob mob, final ServerPlayer player, final int streak) {
        runGiantAiWithName(level, mob, player, streak, null);
    }

    /**
     * Giant behaviour, run every 4 ticks: breaks walls and ceilings between it and the player,
     * jumps over or steps around obstacles, leaps or teleports when stuck, and slams the ground
     * to throw players near it. Announces the defeat when a summoner name is given.
     */
    static void runGiantAiWithName(final ServerLevel level, final Mob mob, final ServerPlayer player, final int streak,
                                   final String summoner) {
        // Cooldowns count runs of the 4-tick task, except slamCooldown, which drops by 4 per run
        // and so counts ticks.
        final int[] jumpCooldown = {0};
        final int[] slamCooldown = {0};
        // lastPos moves only when the giant has gone at least 0.5 blocks from it. Slow crawling
        // therefore still adds up stuck checks.
        final Vec3[] lastPos = {mob.position()};
        final int[] stuckChecks = {0};
        final boolean[] leaping = {false};
        final Vec3[] leapStart = {Vec3.ZERO};
        final int[] leapCooldown = {0};
        final int[] breakCooldown = {0};
        final int[] blocksBroken = {0};
        final int[] sidestepSign = {0};
        final int[] sidestepTicks = {0};
        // Runs every 4 ticks until the mob is no longer alive.
        Scheduler.scheduleRepeating(0L, 4L, run -> {
            // On death this task plays the death effects and, when a summoner name and a player
            // exist, announces the defeat, then stops. It runs once.
            if (!mob.isAlive()) {
                final Vec3 position = mob.position();
                spawnParticles(level, ParticleTypes.EXPLOSION, position.x, position.y + 5.0, position.z, 10, 2.0, 2.0, 2.0, 0.1);
                playSoundAt(level, position, SoundEvents.ZOMBIE_DEATH, 2.0f, 0.5f);
                final ServerPlayer target = firstPlayer(level);
                if (summoner != null && target != null) {
                    sendStyledChat(target, summoner + "'s Giant has been defeated!", GREEN);
                }
                run.cancel();
                return;
            }
            final ServerPlayer target = firstPlayer(level);
            if (target == null) {
                return;
            }
            // Set every run so the giant's own AI keeps attacking whoever is the first player now.
            mob.setTarget(target);
            if (jumpCooldown[0] > 0) {
                jumpCooldown[0]--;
            }
            if (slamCooldown[0] > 0) {
                slamCooldown[0] -= 4;
            }
            if (leapCooldown[0] > 0) {
                leapCooldown[0]--;
            }
            if (breakCooldown[0] > 0) {
                breakCooldown[0]--;
            }
            // A sidestep direction is remembered for 10 runs, 40 ticks, then cleared so the next
            // detour may pick either side.
            if (sidestepTicks[0] > 0 && --sidestepTicks[0] == 0) {
                sidestepSign[0] = 0;
            }
            final Vec3 position = mob.position();
            final Vec3 toTarget = target.position().subtract(position);
            final double distance = toTarget.length();
            final Vec3 horizontal = new Vec3(toTarget.x, 0.0, toTarget.z);
            // A target straight above or below has no horizontal direction, so +z is used instead
            // of normalizing zero.
            final Vec3 heading = horizontal.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
            if (position.distanceTo(lastPos[0]) >= 0.5) {
                lastPos[0] = position;
                stuckChecks[0] = 0;
            } else {
                stuckChecks[0]++;
            }

            // Break through a roof over a nearby player or a wall in the giant's way.
            final boolean roofed = distance <= 6.0 && hasCeiling(level, target);
            // A wall counts only between 3 and 20 blocks from the target; a roof counts only when
            // the giant is within 6 blocks of a player under cover.
            final boolean walled = distance > 3.0 && distance <= 20.0 && isWallInFront(level, position, heading);
            // The blocksBroken cap stops breaking after 250 blocks per giant. Being stuck for 8
            // runs, 32 ticks, while more than 3 blocks away also starts a wall break even when no
            // wall is detected.
            if (breakCooldown[0] <= 0 && blocksBroken[0] < 250
                    && (walled || roofed || stuckChecks[0] >= 8 && distance > 3.0)) {
                // 12 to 20 runs, or 48 to 80 ticks, between breaks.
                breakCooldown[0] = 12 + threadRandom().nextInt(9);
                // When a wall and a roof are both found, the wall is broken first.
                final boolean breakRoof = roofed && !walled;
                final int broken = breakRoof ? breakCeiling(level, target) : breakWallAhead(level, position, heading);
                // Sound, particles and camera shake play only when at least one block was actually
                // broken.
                if (broken > 0) {
                    blocksBroken[0] += broken;
                    final Vec3 breakPos = breakRoof ? target.position().add(0.0, 3.0, 0.0)
                        : position.add(heading.x * 2.0, 1.5, heading.z * 2.0);
                    playSoundHolderAt(level, breakPos, SoundEvents.GENERIC_EXPLODE, 1.3f, 0.4f);
                    playSoundAt(level, position, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 1.8f, 0.4f);
                    spawnParticlesAt(level, ParticleTypes.CLOUD, breakPos, 25, 1.6, 0.08);
                    ScreenShake.addShakeFrom(0.45, 12, breakPos, 60.0);
                }
            }

            // A leap ends when the giant is within 5 blocks or has moved more than 5 blocks from
            // where it leapt.
            if (leaping[0] && (distance <= 5.0 || position.distanceTo(leapStart[0]) > 5.0)) {
                leaping[0] = false;
            }
            // Stuck: leap first, then teleport next to the player if still stuck.
            if (stuckChecks[0] >= 15 && distance > 5.0) {
                // 15 stuck runs is 60 ticks. The counter resets so the next escape needs another
                // full 60 ticks.
                stuckChecks[0] = 0;
                // Still stuck from a previous leap, the giant teleports instead: a random point on
                // an 8-block ring around the target, at that column's heightmap height.
                if (leaping[0]) {
                    leaping[0] = false;
                    final double angle = threadRandom().nextDouble() * Math.PI * 2.0;
                    final Vec3 targetPos = target.position();
                    final double x = targetPos.x + Math.cos(angle) * 8.0;
                    final double z = targetPos.z + Math.sin(angle) * 8.0;
                    final int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x),
                        (int) Math.floor(z));
                    spawnParticlesAt(level, ParticleTypes.PORTAL, position.add(0.0, 2.0, 0.0), 40, 1.5, 0.5);
                    mob.teleportTo(x, groundY, z);
                    // Reset so the teleport distance is not counted as movement on the next run.
                    lastPos[0] = mob.position();
                    spawnParticlesAt(level, ParticleTypes.PORTAL, new Vec3(x, groundY + 2, z), 40, 1.5, 0.5);
                    playSoundAt(level, new Vec3(x, groundY, z), SoundEvents.ENDERMAN_TELEPORT, 1.5f, 0.7f);
                    return;
                }
                leaping[0] = true;
                leapStart[0] = position;
                // Six runs, 24 ticks, without any walking below, so the leap velocity is not
                // overwritten right away.
                leapCooldown[0] = 6;
                mob.setDeltaMovement(heading.x * 1.6, 1.2, heading.z * 1.6);
                spawnParticlesAt(level, ParticleTypes.CLOUD, position, 20, 1.0, 0.05);
                playSoundAt(level, position, SoundEvents.ZOMBIE_HURT, 1.2f, 0.4f);
            }

            if (leapCooldown[0] <= 0) {
                if (distance > 20.0) {
                    // Too far away: wander.
                    final double angle = threadRandom().nextDouble() * Math.PI * 2.0;
                    // Beyond 20 blocks the giant walks in a random direction each run while
                    // keeping its vertical speed.
                    mob.setDeltaMovement(Math.cos(angle) * 0.35, mob.getDeltaMovement().y, Math.sin(angle) * 0.35);
                } else if (distance >= 5.0) {
                    // Probes one point 1.2 blocks ahead at foot height (0.1) and one at head
                    // height (1.1).
                    final boolean feetBlocked = isSolidAt(level, position, heading, 1.2, 0.1);
                    final boolean headBlocked = isSolidAt(level, position, heading, 1.2, 1.1);
                    final boolean wall = feetBlocked && headBlocked;
                    if (feetBlocked && !headBlocked) {
                        // Step up a single block.
                        final double speed = 0.5 + streak * 0.03;
                        // A block at the feet with free space above gets a small hop of 0.48 while
                        // moving forward.
                        mob.setDeltaMovement(heading.x * speed, 0.48, heading.z * speed);
                    } else if (wall && jumpCooldown[0] <= 0) {
                        // Jump over a wall.
                        final double speed = 1.0 + streak * 0.1;
                        mob.setDeltaMovement(heading.x * speed, 1.0 + streak * 0.08, heading.z * speed);
                        // Streak 0 waits 20 runs, 80 ticks, between wall jumps; streak 12 or more
                        // waits the minimum of 8 runs.
                        jumpCooldown[0] = Math.max(8, 20 - streak);
                        spawnParticlesAt(level, ParticleTypes.CLOUD, position, 15, 1.0, 0.05);
                        playSoundAt(level, position, SoundEvents.ZOMBIE_HURT, 1.0f, 0.5f);
                    } else {
                        // Walk on, turning aside to a free direction when a wall is ahead.
                        Vec3 direction = heading;
                        if (wall) {
                            // Tries turning 0.66 then 1.2 radians, the remembered side first,
                            // checking both heights 1.5 blocks along each candidate. The first
                            // free one is used and remembered. When none is free the giant keeps
                            // pushing straight ahead.
                            final int preferred = sidestepSign[0] < 0 ? -1 : 1;
                            search:
                            for (final double turn : new double[] {0.66, 1.2}) {
                                for (final int sign : new int[] {preferred, -preferred}) {
                                    final Vec3 candidate = rotateYaw(heading, turn * sign);
                                    if (!isSolidAt(level, position, candidate, 1.5, 0.1)
                                            && !isSolidAt(level, position, candidate, 1.5, 1.1)) {
                                        direction = candidate;
                                        sidestepSign[0] = sign;
                                        sidestepTicks[0] = 10;
                                        break search;
                                    }
                                }
                            }
                        }
                        final double speed = 0.5 + streak * 0.03;
                        // Vertical speed is clamped to ±0.2 so walking does not keep a jump's
                        // upward speed or build up a fast fall.
                        final double verticalSpeed = Math.max(-0.2, Math.min(0.2, mob.getDeltaMovement().y));
                        mob.setDeltaMovement(direction.x * speed, verticalSpeed, direction.z * speed);
                    }
                } else if (threadRandom().nextDouble() < 0.2) {
                    // Closer than 5 blocks, the giant backs away slightly 20% of the time.
                    mob.setDeltaMovement(-heading.x * 0.2, mob.getDeltaMovement().y, -heading.z * 0.2);
                }
            }

            // Ground slam: throws every player within range up and away.
            if (distance < 8.0 && slamCooldown[0] <= 0 && threadRandom().nextInt(100) < 5 + streak) {
                // The chance per run is (5 + streak)%. The cooldown is in ticks: 90 at streak 0,
                // down to 30 from streak 12.
                slamCooldown[0] = Math.max(30, 90 - streak * 5);
                // Slam radius is 18 blocks plus one per streak, measured in 3D from the giant's
                // feet.
                final double radius = 18 + streak;
                spawnParticles(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()),
                    position.x, position.y, position.z, 120, 6.0, 0.1, 6.0, 0.3);
                spawnParticles(level, ParticleTypes.EXPLOSION, position.x, position.y, position.z, 10, 5.0, 0.0, 5.0, 0.0);
                playSoundAt(level, position, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 2.0f, 0.5f);
                playSoundHolderAt(level, position, SoundEvents.GENERIC_EXPLODE, 1.5f, 0.6f);
                for (final ServerPlayer nearby : level.players()) {
                    final double dist = nearby.position().distanceTo(position);
                    if (dist > radius) {
                        continue;
                    }
                    // closeness is 1 at the giant and 0 at the edge of the radius.
                    final double closeness = 1.0 - dist / radius;
                    final Vec3 away = new Vec3(nearby.getX() - position.x, 0.0, nearby.getZ() - position.z);
                    // A player at the giant's exact x and z gets a random horizontal direction
                    // instead of a normalized zero vector.
                    final Vec3 direction = away.lengthSqr() < 1.0E-4
                        ? new Vec3(Math.cos(threadRandom().nextDouble() * Math.PI * 2.0), 0.0,
                            Math.sin(threadRandom().nextDouble() * Math.PI * 2.0))
                        : away.normalize();
                    // Both values interpolate from the edge to the centre. At streak 0, lift runs
                    // from 5 at the edge to 12 at the centre and push from 2 to 6; the 0.95
                    // scaling below makes the centre values 11.4 and 5.7.
                    final double lift = 5 + streak + closeness * (12 + streak * 2 - (5 + streak));
                    final double push = 2.0 + streak * 0.5 + closeness * (6 + streak - (2.0 + streak * 0.5));
                    final double scaledLift = lift * 0.95;
                    final double scaledPush = push * 0.95;
                    // Replaces the player's velocity rather than adding to it, so earlier motion
                    // is lost.
                    nearby.setDeltaMovement(direction.x * scaledPush, scaledLift, direction.z * scaledPush);
                    nearby.syncVelocity = true;
                    spawnParticlesAt(level, ParticleTypes.CLOUD, nearby.position(),
                        (int) (40.0 * closeness + 10.0 + streak * 5), 1.0, 0.1);
                    playSoundHolderAt(level, nearby.position(), SoundEvents.GENERIC_EXPLODE,
                        (float) (0.5 + closeness * 0.5), (float) (0.8 + closeness * 0.4));
                }
            }
        });
    }

    /** Whether the block at feet or head height {@code distance} blocks ahead is solid. */
    private static boolean isBlockedAt(final ServerLevel level, final Vec3 from, final Vec3 direction,
                                       final double distance) {
        // True when the block at either foot height (0.1) or head height (1.1) is solid at that
        // distance. The direction's y is ignored.
        final double x = from.x + direction.x * distance;
        final double z = from.z + direction.z * distance;
        return level.getBlockState(BlockPos.containing(x, from.y + 0.1, z)).isSolid()
            || level.getBlockState(BlockPos.containing(x, from.y + 1.1, z)).isSolid();
    }

    /**
     * Probes one block, distance blocks along the horizontal direction and height blocks above
     * from.
     */
    private static boolean isSolidAt(final ServerLevel level, final Vec3 from, final Vec3 direction,
                                     final double distance, final double height) {
        return level.getBlockState(BlockPos.containing(from.x + direction.x * distance, from.y + height,
            from.z + direction.z * distance)).isSolid();
    }

    /** Rotates a horizontal vector by {@code angle} radians. */
    private static Vec3 rotateYaw(final Vec3 vec, final double angle) {
        // Standard rotation in the x–z plane, with y forced to 0. Rotating (0, 0, 1) by π/2 gives
        // (-1, 0, 0).
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vec3(vec.x * cos - vec.z * sin, 0.0, vec.x * sin + vec.z * cos);
    }

    /** Whether a two-block-high wall stands one or two blocks ahead. */
    private static boolean isWallInFront(final ServerLevel level, final Vec3 from, final Vec3 direction) {
        // Probes 1 and 2 blocks ahead; a distance counts as a wall only when both the foot and
        // head heights are solid.
        for (double distance = 1.0; distance <= 2.0; distance += 1.0) {
            if (isSolidAt(level, from, direction, distance, 0.1) && isSolidAt(level, from, direction, distance, 1.1)) {
                return true;
            }
        }
        return false;
    }

    /** Whether there is a solid block within four blocks above the player's head. */
    private static boolean hasCeiling(final ServerLevel level, final ServerPlayer player) {
        // The head block is taken at 1.6 above the feet; the four blocks directly above it are
        // checked.
        final BlockPos head = BlockPos.containing(player.getX(), player.getY() + 1.6, player.getZ());
        for (int i = 1; i <= 4; i++) {
            if (level.getBlockState(head.above(i)).isSolid()) {
                return true;
            }
        }
        return false;
    }

    /** Solid blocks that are not bedrock, not blast-proof and not block entities may be broken. */
    private static boolean isBreakable(final BlockState state) {
        // Bedrock, blocks with explosion resistance of 1000 or more, and blocks that hold a block
        // entity are never broken.
        return state.isSolid() && !state.is(Blocks.BEDROCK) && state.getBlock().getExplosionResistance() < 1000.0F
            && !state.hasBlockEntity();
    }

    /** Breaks a 3 wide, 4 high, 2 deep section in front of the giant; returns the number of blocks broken. */
    private static int breakWallAhead(final ServerLevel level, final Vec3 from, final Vec3 direction) {
        // side is the heading turned 90 degrees. The section spans 1.8 and 2.8 blocks ahead, one
        // block to each side and four blocks up from the feet, up to 24 blocks.
        final Vec3 side = new Vec3(-direction.z, 0.0, direction.x);
        int broken = 0;
        for (int depth = 1; depth <= 2; depth++) {
            for (int offset = -1; offset <= 1; offset++) {
                for (int height = 0; height <= 3; height++) {
                    final BlockPos pos = BlockPos.containing(from.x + direction.x * (0.8 + depth) + side.x * offset,
                        from.y + height + 0.1, from.z + direction.z * (0.8 + depth) + side.z * offset);
                    // The false argument destroys the block without drops. Only blocks that pass
                    // isBreakable and are actually destroyed count.
                    if (isBreakable(level.getBlockState(pos)) && level.destroyBlock(pos, false)) {
                        broken++;
                    }
                }
            }
        }
        return broken;
    }

    /** Breaks a 3x3x3 section above the player's head; returns the number of blocks broken. */
    private static int breakCeiling(final ServerLevel level, final ServerPlayer player) {
        // Starts one block above the head block, so the player's own space is never cleared; up to
        // 27 blocks.
        final BlockPos head = BlockPos.containing(player.getX(), player.getY() + 1.6, player.getZ());
        int broken = 0;
        for (int dy = 1; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    final BlockPos pos = head.offset(dx, dy, dz);
                    if (isBreakable(level.getBlockState(pos)) && level.destroyBlock(pos, false)) {
                        broken++;
                    }
                }
            }
        }
        return broken;
    }

    /**
     * Makes a bee angry at the player for 30 seconds plus 5 seconds per streak.
     */
    private static void angerBee(final ServerLevel level, final Bee bee, final ServerPlayer targetPlayer, final int streak) {
        // Sets both the immediate target and the persistent anger. The anger ends 600 ticks plus
        // 100 per streak from now: streak 2 gives 800 ticks, 40 seconds.
        bee.setTarget(targetPlayer);
        bee.setPersistentAngerTarget(EntityReference.of(targetPlayer.getUUID()));
        bee.setPersistentAngerEndTime(level.getGameTime() + 600L + streak * 100L);
    }

    /**
     * Swarm steering: the velocity that moves {@code from} toward {@code to} at {@code speed}.
     */
    private static Vec3 steerToward(final Vec3 from, final Vec3 to, final double speed) {
        // Returns zero when the points are within 0.01 blocks, where normalize would be
        // meaningless. Otherwise the direction is scaled so the result has length speed.
        final Vec3 delta = to.subtract(from);
        return delta.lengthSqr() < 1.0E-4 ? Vec3.ZERO : delta.normalize().scale(speed);
    }

    // Classic chicken sounds, falling back to the baby variants.
    private static Holder<SoundEvent> chickenAmbientSound() {
        // Looks up the classic sound set and falls back to the baby ambient sound when the map has
        // no classic entry.
        ChickenSoundVariant variant = SoundEvents.CHICKEN_SOUNDS.get(ChickenSoundVariants.SoundSet.CLASSIC);
        return variant != null ? variant.adultSounds().ambientSound() : SoundEvents.CHICKEN_AMBIENT_BABY;
    }

    /**
     * Same lookup as the ambient sound, returning the adult hurt sound or the baby hurt sound as
     * fallback.
     */
    private static Holder<SoundEvent> chickenHurtSound() {
        ChickenSoundVariant variant = SoundEvents.CHICKEN_SOUNDS.get(ChickenSoundVariants.SoundSet.CLASSIC);
        return variant != null ? variant.adultSounds().hurtSound() : SoundEvents.CHICKEN_HURT_BABY;
    }
}
