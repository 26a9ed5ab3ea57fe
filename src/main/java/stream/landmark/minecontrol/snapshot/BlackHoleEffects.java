/*
 * Runs two donation-driven effects on a ServerLevel: a swarm of named, angry bees that explode on
 * contact, and a timed black hole that destroys terrain around a fixed center. Both set state up
 * once, then hand control to Scheduler callbacks that keep their state in one-element arrays
 * captured by the lambdas. The black hole's repeating task grows the radii with its step counter
 * and calls sweepBlocks, spawnAura and the arrange helpers every step. When the counter runs out
 * it tears everything down through one latched cleanup and schedules convergeDisplays and
 * finalBlast. Per-step lookups go through EffectUtils.firstPlayer rather than the original target.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Brightness;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Bee swarm and black hole effects. The black hole pulls the player into its
// core while the surrounding terrain is swept away, then collapses into a
// final blast.

public final class BlackHoleEffects {

    private BlackHoleEffects() {
    }

    /**
     * Key passed to both freezeMovement and unfreezeMovement, so a later unfreeze call matches the
     * freeze the black hole applied.
     */
    private static final Identifier FREEZE_EFFECT_ID =
        Identifier.fromNamespaceAndPath("minecontrol", "black_hole_freeze");

    /**
     * Spawns 4 plus the event's streak bees around the target, each named with the donor's name. A
     * repeating watcher then keeps them aimed at the current first player and detonates when one
     * gets close.
     */
    public static void summonBeeSwarm(ServerLevel world, ServerPlayer target,
                                      DonationEvent event) {
        Vec3 center = target.position();
        EffectUtils.playSoundAt(world, center, SoundEvents.BEE_HURT, 1.0f, 0.5f);
        // With a streak of 3 this spawns 7 bees. Spawns that return null are skipped, so the list
        // can be shorter than count.
        int count = 4 + event.streak();
        List<Bee> bees = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Vec3 pos = EffectUtils.findSpawnPosOrDefault(world, EntityTypes.BEE,
                center, 3, 5, false, 2, 1, 0);
            Bee bee = EffectUtils.spawnTaggedAt(world, EntityTypes.BEE, pos);
            if (bee != null) {
                bee.setCustomName(EffectUtils.styledText(
                    EffectUtils.stripTrailingParens(event.user()), "",
                    ChatFormatting.GOLD));
                bee.setCustomNameVisible(true);
                bee.setTarget(target);
                bee.startPersistentAngerTimer();
                // Sets the base attack damage to 1.0; the contact blast in detonate happens
                // separately from the bee's own attack.
                MobEvents.setBaseAttribute(bee, Attributes.ATTACK_DAMAGE, 1.0);
                bees.add(bee);
            }
        }

        // Start tick, used to stop the watcher after 600 ticks, and the last-hit tick in a
        // one-element array so the lambda can update it.
        long startTick = Scheduler.getTick();
        // Starts at -100 so that now - lastHitTick is at least 20 on the first check and the first
        // contact is never held back by the cooldown.
        long[] lastHitTick = {-100L};
        Scheduler.scheduleRepeating(1L, 1L, task -> {
            long now = Scheduler.getTick();
            // Looks the player up again on every run instead of using target, so the bees follow
            // whoever is first in the world, and a missing player ends the watcher.
            ServerPlayer player = EffectUtils.firstPlayer(world);
            if (now - startTick >= 600L || player == null) {
                task.cancel();
                return;
            }
            if (!player.isAlive()) {
                return;
            }
            // Cooldown of 20 ticks between detonations, even if several bees are touching the
            // player.
            if (now - lastHitTick[0] < 20L) {
                return;
            }
            for (Mob bee : bees) {
                if (!bee.isAlive()) {
                    continue;
                }
                // Re-aims any bee whose target has drifted, including after the first player
                // changes.
                if (bee.getTarget() != player) {
                    bee.setTarget(player);
                }
                // Contact radius is 1.2 blocks from the bee's position to the player's position.
                // The break limits the blast to one per run however many bees are close.
                if (bee.position().distanceTo(player.position()) <= 1.2) {
                    lastHitTick[0] = now;
                    detonate(world, player);
                    break;
                }
            }
        });
    }

    /**
     * Applies poison, blindness and nausea and a burst of flash, end-rod and green dust particles
     * at the player. Ten ticks later it moves the then-first player to a random nearby spot, if
     * that player is alive.
     */
    private static void detonate(ServerLevel world, ServerPlayer player) {
        EffectUtils.applyEffect(player, MobEffects.POISON, 100, 1);
        EffectUtils.applyEffect(player, MobEffects.BLINDNESS, 40, 0);
        EffectUtils.applyEffect(player, MobEffects.NAUSEA, 80, 0);
        Vec3 pos = player.position();
        EffectUtils.playSoundHolderAt(world, pos, SoundEvents.GENERIC_EXPLODE, 1.0f, 2.0f);
        EffectUtils.spawnParticles(world,
            ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
            pos.x, pos.y + 1, pos.z, 50, 3.0, 3.0, 3.0, 0.0);
        // A hundred single end-rod particles, each offset by up to ±5 blocks on every axis from
        // the player's position.
        for (int i = 0; i < 100; i++) {
            EffectUtils.spawnParticles(world, ParticleTypes.END_ROD,
                pos.x + (EffectUtils.threadRandom().nextDouble() - 0.5) * 10,
                pos.y + (EffectUtils.threadRandom().nextDouble() - 0.5) * 10,
                pos.z + (EffectUtils.threadRandom().nextDouble() - 0.5) * 10,
                1, 0, 0, 0, 0);
        }
        EffectUtils.spawnParticles(world, EffectUtils.dustOptions(0x7CB518, 1.2f),
            pos.x, pos.y + 1, pos.z, 24, 0.8, 0.8, 0.8, 0.02);
        Scheduler.schedule(10L, () -> {
            ServerPlayer p = EffectUtils.firstPlayer(world);
            if (p != null && p.isAlive()) {
                teleportNearby(world, p, 25.0, 35);
            }
        });
    }

    /**
     * Tries up to attempts random columns on a ring around the player, placing them on top of the
     * MOTION_BLOCKING heightmap. The player moves to the first column that passes the checks; if
     * every attempt fails, the method returns without moving the player.
     */
    private static void teleportNearby(ServerLevel level, ServerPlayer player,
                                       double maxDistance, int attempts) {
        Vec3 origin = player.position();
        for (int i = 0; i < attempts; i++) {
            double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2.0;
            // Distance is between half and all of maxDistance. With maxDistance 25 the target lies
            // 12.5 to 25 blocks out.
            double dist = maxDistance * (0.5 + EffectUtils.threadRandom().nextDouble() * 0.5);
            double x = origin.x + Math.cos(angle) * dist;
            double z = origin.z + Math.sin(angle) * dist;
            int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(x), (int) Math.floor(z));
            BlockPos pos = BlockPos.containing(x, topY, z);
            BlockState below = level.getBlockState(pos.below());
            // Needs two air blocks for feet and head, and a solid floor that is neither lava nor a
            // magma block.
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()
                || !below.isSolid() || below.is(Blocks.LAVA) || below.is(Blocks.MAGMA_BLOCK)) {
                continue;
            }
            // The view direction is randomized, with yaw anywhere in 0 to 360 and pitch anywhere
            // in -90 to 90.
            float yaw = (float) EffectUtils.randomBetween(0, 360);
            float pitch = (float) EffectUtils.randomBetween(-90, 90);
            player.teleportTo(level, x, topY, z, Set.of(), yaw, pitch, false);
            EffectUtils.playSoundHolderAt(level, player.position(), SoundEvents.NOTE_BLOCK_CHIME, 2.0f, 2.0f);
            return;
        }
    }

    // ── Black hole ───────────────────────────────────────────────────────

    public static void startBlackHole(ServerLevel world, ServerPlayer target,
                                      DonationEvent event) {
        // Snaps the center to the middle of the target's block; for example x 10.7 becomes 10.5.
        // tpepAnchor sits one block higher and is where the displays and particles gather.
        final Vec3 centerPos = new Vec3(
            Math.floor(target.getX()) + 0.5,
            Math.floor(target.getY()) + 0.5,
            Math.floor(target.getZ()) + 0.5);
        final Vec3 tpepAnchor = centerPos.add(0, 1.0, 0);
        ExplosionTracker.detonateCurrent(world, centerPos.x, centerPos.y, centerPos.z,
            "black hole");

        // Holds the player whose movement is frozen right now. unfreeze releases that player and
        // clears the slot, so calling it twice, or with nothing frozen, does nothing.
        final ServerPlayer[] frozen = {null};
        Runnable unfreeze = () -> {
            if (frozen[0] != null) {
                EffectUtils.unfreezeMovement(frozen[0], FREEZE_EFFECT_ID);
                frozen[0] = null;
            }
        };

        // Core sphere displays and the tilted debris ring.
        int sphereCount = 0;
        // Displays that orbit on the sphere. sphereCount is 0, so this list stays empty and
        // arrangeSphere returns at once.
        List<Display.BlockDisplay> sphere = new ArrayList<>();
        for (int i = 0; i < sphereCount; i++) {
            Display.BlockDisplay d = DisplayFx.spawnBlockDisplay(world, tpepAnchor, Blocks.OBSIDIAN.defaultBlockState());
            if (d == null) {
                continue;
            }
            d.setNoGravity(true);
            DisplayFx.applyOptions(d, new DisplayFx.DisplayOptions().setBrightness(new Brightness(0, 0)).setGlowColor(0xFF3B0A5C).setViewRange(4.0f));
            d.setGlowingTag(true);
            sphere.add(d);
        }
        // Tilt of the debris ring's orbit plane.
        double tilt = Math.toRadians(22.0);
        // Fourteen ring displays, each a random block from debrisBlocks; null spawns are dropped,
        // so the ring can have fewer members.
        List<Display.BlockDisplay> ring = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            Block mat = debrisBlocks[EffectUtils.threadRandom().nextInt(debrisBlocks.length)];
            Display.BlockDisplay d = DisplayFx.spawnBlockDisplay(world, tpepAnchor, mat.defaultBlockState());
            if (d == null) {
                continue;
            }
            d.setNoGravity(true);
            DisplayFx.applyOptions(d, new DisplayFx.DisplayOptions().setBrightness(new Brightness(2, 0)).setViewRange(4.0f));
            ring.add(d);
        }

        // Boss bar titled with the donor's name. Its progress runs from 1 down to 0 over the
        // collapse.
        EffectUtils.BossBarHandle bar = EffectUtils.createBossBar(event.user(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        bar.getBossEvent().setDarkenScreen(true);
        bar.getBossEvent().setCreateWorldFog(true);
        bar.addPlayer(target).setProgress(1.0f);

        // Latches so each cleanup runs exactly once.
        boolean[] done = {false};
        // Set when the sphere displays have been handed off, either by removeSphere or by the
        // collapse branch, so they are never unregistered twice.
        boolean[] displaysGone = {false};
        // Unregisters the sphere displays once, guarded by the displaysGone latch.
        Runnable removeSphere = () -> {
            if (!displaysGone[0]) {
                displaysGone[0] = true;
                for (Display.BlockDisplay s : sphere) {
                    DisplayRegistry.unregister(s);
                }
            }
        };
        // Full abort/complete cleanup.
        Runnable endEffect = () -> {
            // The done latch makes endEffect idempotent, so a missing player, the collapse and the
            // catch block can all call it safely.
            if (done[0]) {
                return;
            }
            done[0] = true;
            unfreeze.run();
            bar.close();
            PostEffectController.clearPostEffect();
            for (Display.BlockDisplay r : ring) {
                DisplayRegistry.unregister(r);
            }
            // Leaves the sphere alone when the collapse branch has already claimed it, so the
            // shrink animation can finish before the displays go.
            if (!displaysGone[0]) {
                removeSphere.run();
            }
        };

        // Opening sequence: invulnerability ticks for the target, the post effect, three sounds, a
        // power-5 explosion one block above center, and a shake. After that comes an instant sweep
        // out to radius 8.
        target.setInvulnerableTime(40);
        PostEffectController.applyPostEffect(Identifier.fromNamespaceAndPath("minecontrol", "blackhole"));

        EffectUtils.playSoundAt(world, centerPos, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.4f);
        EffectUtils.playSoundHolderAt(world, centerPos, SoundEvents.GENERIC_EXPLODE, 1.5f, 0.5f);
        EffectUtils.playSoundAt(world, centerPos, SoundEvents.ENDER_DRAGON_GROWL, 0.8f, 0.3f);

        EffectUtils.explode(world, centerPos.x, centerPos.y + 1, centerPos.z, 5.0f, true, true);
        ScreenShake.addShakeFrom(0.3, 20, centerPos, 60.0);

        // A falling cap of 0 means this first sweep only clears blocks and never spawns falling
        // debris.
        sweepBlocks(world, centerPos, 0.0, 8.0, 0);

        BlockParticleOption crumble = new BlockParticleOption(ParticleTypes.BLOCK_CRUMBLE, Blocks.OBSIDIAN.defaultBlockState());
        for (int i = 0; i < 120; i++) {
            Vec3 dir = randomDirection();
            // Places 120 crumble, portal and reverse-portal bursts at random points inside the
            // radius-8 ball.
            Vec3 pos = centerPos.add(dir.scale(EffectUtils.threadRandom().nextDouble() * 8.0));
            EffectUtils.spawnParticlesAt(world, crumble, pos, 4, 0.3, 0.05);
            EffectUtils.spawnParticlesAt(world, ParticleTypes.PORTAL, pos, 6, 0.3, 0.05);
            EffectUtils.spawnParticlesAt(world, ParticleTypes.REVERSE_PORTAL, pos, 8, 0.3, 0.08);
        }

        // Step counter for the repeating task, which runs every 2 ticks. The collapse ends at step
        // 150, that is, 300 ticks after the first step.
        int[] tick = {0};
        // Outer edge of terrain swept so far. It starts at 8 to match the opening sweep.
        double[] radius = {8.0};
        Scheduler.scheduleRepeating(2L, 2L, task -> {
            try {
                // Post-increment: the first step sees t = 0.
                int t = tick[0]++;
                ServerPlayer player = EffectUtils.firstPlayer(world);
                if (player == null) {
                    endEffect.run();
                    task.cancel();
                    return;
                }

                if (t >= 150) {
                    // Collapse finished: shrink the sphere into the core, then
                    // detonate a few ticks later.
                    displaysGone[0] = true;
                    for (Display.BlockDisplay d : sphere) {
                        if (d != null && !d.isRemoved()) {
                            d.setPos(tpepAnchor.x, tpepAnchor.y, tpepAnchor.z);
                            DisplayFx.setTransform(d, DisplayFx.buildTransform(
                                new Vector3f(0.0f, 0.0f, 0.0f), null,
                                new Vector3f(0.02f, 0.02f, 0.02f), null), 6);
                        }
                    }
                    // The player is taken before endEffect runs, because unfreeze inside it sets
                    // frozen[0] to null.
                    ServerPlayer T = frozen[0] != null ? frozen[0] : player;
                    endEffect.run();
                    // Waits 7 ticks, past the 6-tick shrink given to the sphere displays, before
                    // removing them, breaking up the player at the anchor and firing finalBlast.
                    Scheduler.schedule(7L, () -> {
                        for (Display.BlockDisplay d : sphere) {
                            DisplayRegistry.unregister(d);
                        }
                        if (T != null && T.isAlive()) {
                            convergeDisplays(world, T, tpepAnchor);
                        }
                        finalBlast(world, centerPos);
                    });
                    task.cancel();
                    return;
                }

                // Freeze whichever player is current; resistance shrinks as
                // the collapse nears its end.
                if (player != frozen[0] && player.isAlive()) {
                    // Releases any earlier player before freezing the new one, so at most one
                    // player carries the freeze.
                    unfreeze.run();
                    EffectUtils.freezeMovement(player, FREEZE_EFFECT_ID);
                    frozen[0] = player;
                    // The duration (150 - t) * 2 equals the steps left times the 2-tick period.
                    // For example, freezing at t = 30 gives 240 at level 4.
                    EffectUtils.applyEffect(player, MobEffects.RESISTANCE, (150 - t) * 2, 4);
                    bar.addPlayer(player);
                }

                // All radii scale linearly with progress. At t = 75, progress is 0.5, killRadius
                // 7.5, reach 20, pullRadius 40, the bar shows 0.5 and sphereRadius is 0.625.
                double progress = t / 150.0;
                double killRadius = 3.0 + progress * 9.0;
                double reach = 8.0 + progress * 24.0;
                double pullRadius = reach + 20.0;
                bar.setProgress(1.0f - (float) progress);
                // The dark core shrinks from 0.8 to 0.45 blocks. Sixteen dust motes and ink fill
                // it each step.
                double sphereRadius = 0.8 - progress * 0.35;
                for (int i = 0; i < 16; i++) {
                    Vec3 pos = tpepAnchor.add(randomDirection().scale(EffectUtils.threadRandom().nextDouble() * sphereRadius));
                    EffectUtils.spawnParticles(world, EffectUtils.dustOptions(0x050508, 4.0f),
                        pos.x, pos.y, pos.z, 1, 0.02, 0.02, 0.02, 0.0);
                }
                EffectUtils.spawnParticlesAt(world, ParticleTypes.SQUID_INK, tpepAnchor,
                    8, sphereRadius * 0.6, 0.01);
                arrangeSphere(sphere, tpepAnchor, sphereRadius, t);
                // The ring radius grows from 3.5 to 7.0 over the collapse, for example 5.25 at the
                // halfway point.
                arrangeRing(ring, tpepAnchor, 3.5 + progress * 3.5, tilt, t);

                // Strength rises from 1.2 to 3.2 as progress goes from 0 to 1.
                EffectUtils.pushOutward(world, tpepAnchor, pullRadius, 1.2 + progress * 2.0);

                // Nearby items and falling blocks vanish, mobs take damage;
                // living entities in range don't accumulate fall damage.
                for (Entity entity : world.getEntities((Entity) null, boundingBox(centerPos, pullRadius))) {
                    // Skips the current player, whose motion is set below, and armor stands and
                    // all Display entities, including this effect's own ring and sphere displays.
                    if (entity == player || entity instanceof ArmorStand || entity instanceof Display) {
                        continue;
                    }
                    double distance = entity.position().distanceTo(tpepAnchor);
                    // Distance is measured from tpepAnchor, one block above the box center.
                    // Falling blocks launched by sweepBlocks are discarded too once they come
                    // inside killRadius.
                    if (distance <= killRadius) {
                        if (entity instanceof ItemEntity || entity instanceof FallingBlockEntity) {
                            entity.discard();
                            continue;
                        }
                        if (entity instanceof Mob mob) {
                            mob.hurtServer(world, world.damageSources().generic(), 8.0f);
                        }
                    }
                    // The query box is a cube of half-size pullRadius, and this distance check
                    // limits the fall reset to the sphere inside it.
                    if (entity instanceof LivingEntity living && distance <= pullRadius) {
                        living.resetFallDistance();
                    }
                }

                // Pull the player toward the core, snapping back periodically.
                if (player.isAlive()) {
                    // Pulls toward a point 1.5 blocks above centerPos, which is half a block above
                    // tpepAnchor.
                    Vec3 core = centerPos.add(0.0, 1.5, 0.0);
                    Vec3 toCore = core.subtract(player.position());
                    double dist = toCore.length();
                    if (dist > 0.01) {
                        // Speed is 0.15 per block of distance, capped at 0.4. At 2 blocks it is
                        // 0.3, and from about 2.67 blocks on it stays at 0.4.
                        double speed = Math.min(0.4, dist * 0.15);
                        Vec3 pull = toCore.normalize().scale(speed);
                        // Adds 0.08 to the vertical pull. syncVelocity marks the new motion to be
                        // synced.
                        player.setDeltaMovement(pull.x, pull.y + 0.08, pull.z);
                        player.syncVelocity = true;
                    }
                    // Every 10 steps, which is 20 ticks, a player more than one block away is
                    // snapped straight to the core.
                    if (t % 10 == 0 && dist > 1.0) {
                        player.teleportTo(core.x, core.y, core.z);
                    }
                    player.resetFallDistance();
                }

                // Clears only the shell between the last swept radius and the new reach, with up
                // to 18 falling blocks per step. reach grows by 0.16 per step, so each shell is
                // thin.
                sweepBlocks(world, centerPos, radius[0], reach, 18);
                // max keeps the swept radius from ever moving back inward.
                radius[0] = Math.max(radius[0], reach);

                spawnAura(world, centerPos, reach, t);

                // Shake every 20 steps (40 ticks), and a sound every 40 steps starting after step
                // 0.
                if (t % 20 == 0) {
                    ScreenShake.addShakeFrom(0.12 + progress * 0.35, 24, centerPos, 70.0);
                }
                if (t > 0 && t % 40 == 0) {
                    EffectUtils.playSoundAt(world, centerPos, SoundEvents.WARDEN_NEARBY_CLOSE, 0.3f, 0.4f);
                }
            } catch (Throwable err) {
                // Tear the effect down so displays and the boss bar don't leak.
                endEffect.run();
                task.cancel();
            }
        });
    }

    // ── Sphere and debris-ring geometry ──────────────────────────────────

    private static void arrangeSphere(List<Display.BlockDisplay> sphere, Vec3 center, double radius, int tick) {
        // Spreads n displays over a sphere of the given radius and spins the pattern by 0.16 rad
        // per step.
        int n = sphere.size();
        if (n == 0) {
            return;
        }
        // goldenRatio holds the golden angle π(3 − √5), about 2.4 rad. Stepping theta by it keeps
        // neighboring points from lining up.
        double goldenRatio = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < n; i++) {
            Display.BlockDisplay d = sphere.get(i);
            if (d == null || d.isRemoved()) {
                continue;
            }
            // y runs evenly from 1 down to -1 across the indices. The n - 1 == 0 guard keeps a
            // single display from dividing by zero; it sits at y = 1.
            double y = 1.0 - ((double) i / (n - 1 == 0 ? 1 : n - 1)) * 2.0;
            double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double theta = goldenRatio * i + tick * 0.16;
            double x = Math.cos(theta) * r * radius;
            double z = Math.sin(theta) * r * radius;
            d.setPos(center.x + x, center.y + (y * radius), center.z + z);
            // Each display is scaled to 0.3 and shifted by half that, so the block's center sits
            // on the computed point.
            float s = 0.3f;
            DisplayFx.setTransform(d, DisplayFx.buildTransform(
                new Vector3f(-s / 2.0f, -s / 2.0f, -s / 2.0f),
                new Quaternionf().rotateY((float) theta),
                new Vector3f(s, s, s),
                new Quaternionf()), 2);
        }
    }

    /**
     * Places n displays evenly on a circle of the given radius, tilted about the X axis, rotating
     * by 0.22 rad per step.
     */
    private static void arrangeRing(List<Display.BlockDisplay> ring, Vec3 center,
                                    double radius, double tilt, int tick) {
        if (ring.isEmpty()) {
            return;
        }
        int n = ring.size();
        // With tilt 22°, sinT is about 0.375 and cosT about 0.927, so most of each circle's second
        // coordinate goes to z.
        double cosT = Math.cos(tilt);
        double sinT = Math.sin(tilt);
        for (int i = 0; i < n; i++) {
            Display.BlockDisplay d = ring.get(i);
            if (d == null || d.isRemoved()) {
                continue;
            }
            // Index spacing is 2π/n; with 14 displays that is about 0.449 rad apart.
            double angle = (2.0 * Math.PI * i) / n + tick * 0.22;
            double rx = Math.cos(angle) * radius;
            double ry = Math.sin(angle) * radius;
            // Tilt about the X axis: span y/z mixes by the tilt angle.
            Vec3 pos = center.add(rx, ry * sinT, ry * cosT);
            d.setPos(pos.x, pos.y, pos.z);
            // Each block also turns about its own Y axis to face along the orbit, and tumbles
            // about X by 0.1 rad per step.
            Quaternionf rot = new Quaternionf().rotateY((float) angle).rotateX((float) (tick * 0.1));
            DisplayFx.setTransform(d, DisplayFx.buildTransform(
                new Vector3f(0.0f, 0.0f, 0.0f),
                rot,
                new Vector3f(0.45f, 0.45f, 0.45f),
                new Quaternionf()), 2);
        }
    }

    // ── Block sweep ──────────────────────────────────────────────────────

    private static final Block[] debrisBlocks = {
        Blocks.COBBLESTONE, Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK,
        Blocks.SAND, Blocks.GRAVEL, Blocks.DEEPSLATE, Blocks.TUFF,
        Blocks.ANDESITE, Blocks.DIORITE, Blocks.GRANITE,
        Blocks.COBBLED_DEEPSLATE, Blocks.NETHERRACK, Blocks.BASALT,
        Blocks.BLACKSTONE
    };

    /**
     * Clears every non-air, non-bedrock block whose offset from center's block has a squared
     * length between fromRadius² and toRadius², inclusive on both ends.
     */
    private static void sweepBlocks(ServerLevel world, Vec3 center, double fromRadius,
                                    double toRadius, int fallingCap) {
        // Iterates a cube of side 2·ceil(toRadius)+1 and rejects corners by squared distance. For
        // toRadius 8 that is 17³ = 4913 positions.
        int radiusBlocks = (int) Math.ceil(toRadius);
        BlockPos base = BlockPos.containing(center);
        // Squares are compared against integer offsets, with no square root. For fromRadius 8.0
        // and toRadius 8.16 only offsets with a squared length from 64 to 66.59 pass.
        double innerSq = fromRadius * fromRadius;
        double outerSq = toRadius * toRadius;
        // Caps falling debris per call. Only positions farther than 4 blocks (distSq > 16)
        // qualify, each with a 35% chance.
        int[] fallingSpawned = {0};
        for (int x = -radiusBlocks; x <= radiusBlocks; x++) {
            for (int y = -radiusBlocks; y <= radiusBlocks; y++) {
                for (int z = -radiusBlocks; z <= radiusBlocks; z++) {
                    double distSq = (double) x * x + (double) y * y + (double) z * z;
                    // Only the shell between the previous radius and the new one.
                    if (distSq > outerSq || distSq < innerSq) {
                        continue;
                    }
                    BlockPos bp = base.offset(x, y, z);
                    BlockState state = world.getBlockState(bp);
                    // Bedrock survives every sweep.
                    if (state.isAir() || state.is(Blocks.BEDROCK)) {
                        continue;
                    }
                    boolean solid = state.isSolid();
                    // The block is replaced with air first. The state captured above is what the
                    // falling entity carries.
                    world.setBlockAndUpdate(bp, Blocks.AIR.defaultBlockState());
                    // Sparse visible breakoff on solid blocks away from the center.
                    if (solid && fallingSpawned[0] < fallingCap && distSq > 16.0
                            && EffectUtils.threadRandom().nextDouble() < 0.35) {
                        FallingBlockEntity falling = FallingBlockEntity.fall(world, bp, state);
                        // Launches the falling block at 0.45 toward center, plus 0.12 upward. The
                        // length guard skips normalizing a near-zero vector.
                        Vec3 toCenter = center.subtract(new Vec3(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5));
                        if (toCenter.length() > 0.01) {
                            falling.setDeltaMovement(toCenter.normalize().scale(0.45).add(0, 0.12, 0));
                        }
                        // Falling debris from the sweep never drops items.
                        falling.dropItem = false;
                        fallingSpawned[0]++;
                    }
                }
            }
        }
    }

    // ── Particle aura ────────────────────────────────────────────────────

    private static void spawnAura(ServerLevel world, Vec3 center, double radius, int tick) {
        // Tilted dragon-breath halo ring.
        PowerParticleOption breath = PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f);
        // The halo ring sits at 85% of radius, and its height swings by radius·0.85·sin 22°. At
        // radius 20 that is 17 blocks out with about ±6.4 blocks of swing.
        double ringR = radius * 0.85;
        double ringTilt = Math.sin(Math.toRadians(22.0));
        for (int i = 0; i < 10; i++) {
            double angle = (2.0 * Math.PI * i) / 10.0 + tick * 0.14;
            // Ten points, advancing 0.14 rad per step.
            double ringY = Math.sin(angle) * (radius * 0.85 * ringTilt);
            EffectUtils.spawnParticles(world, breath,
                center.x + Math.cos(angle) * ringR, center.y + 1.0 + ringY, center.z + Math.sin(angle) * ringR,
                2, 0.2, 0.2, 0.2, 0.02);
        }

        // Dark shell on the current radius.
        for (int i = 0; i < 20; i++) {
            // Twenty ink and smoke bursts placed exactly on the shell at the current radius.
            Vec3 pos = center.add(randomDirection().scale(radius));
            EffectUtils.spawnParticlesAt(world, ParticleTypes.SQUID_INK, pos, 3, 0.3, 0.02);
            EffectUtils.spawnParticlesAt(world, ParticleTypes.LARGE_SMOKE, pos, 2, 0.3, 0.01);
        }

        // End-rod streams converging on the center.
        int streams = 6;
        for (int s = 0; s < streams; s++) {
            // Each stream starts 8 blocks past the radius and moves a sixth of the way per
            // particle. The last one lands at five sixths, so no particle is placed at the center.
            // For radius 20 that runs from 28 down to about 4.7 blocks.
            Vec3 origin = center.add(randomDirection().scale(radius + 8.0));
            Vec3 toward = center.subtract(origin).scale(1.0 / 6.0);
            Vec3 cursor = origin;
            for (int st = 0; st < 6; st++) {
                EffectUtils.spawnParticlesAt(world, ParticleTypes.END_ROD, cursor, 1, 0.05, 0.0);
                cursor = cursor.add(toward);
            }
        }

        // Periodic flash, and an ambient sound every 40 ticks.
        if (tick % 20 == 0) {
            // tick here is the black hole's step count, so the flash comes every 20 steps and the
            // sound every 40 steps after step 0.
            EffectUtils.spawnParticles(world,
                ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                center.x, center.y + 1.0, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (tick > 0 && tick % 40 == 0) {
            EffectUtils.playSoundAt(world, center, SoundEvents.BEACON_AMBIENT, 0.6f, 0.5f);
        }

        // Portal and smoke motes filling the inner half.
        for (int i = 0; i < 20; i++) {
            // Fills the inner half of the radius with random portal and smoke motes.
            Vec3 pos = center.add(randomDirection().scale(EffectUtils.threadRandom().nextDouble() * radius * 0.5));
            EffectUtils.spawnParticlesAt(world, ParticleTypes.PORTAL, pos, 4, 0.3, 0.05);
            EffectUtils.spawnParticlesAt(world, ParticleTypes.SMOKE, pos, 2, 0.3, 0.02);
        }
    }

    // ── Player break-up: head and body parts fly out, then get pulled into
    // the core and vanish.
    private static void convergeDisplays(ServerLevel world, ServerPlayer T, Vec3 tpepAnchor) {
        // Spawns a head display and five body-part block displays at 1.2 above the player. It
        // throws them outward and, after 8 frames, pulls them into tpepAnchor, where each is
        // removed.
        Vec3 tpepAnchor2 = T.position().add(0, 1.2, 0);
        List<FlyingDisplay> flyers = new ArrayList<>();
        // The player's head.
        Display.ItemDisplay head = DisplayFx.spawnItemDisplay(world, tpepAnchor2, new ItemStack(Items.PLAYER_HEAD));
        if (head != null) {
            DisplayFx.applyOptions(head, new DisplayFx.DisplayOptions()
                .setBrightness(new Brightness(10, 10))
                .setBillboard(Display.BillboardConstraints.FIXED)
                .setViewRange(8.0f));
            DisplayFx.setTransform(head, DisplayFx.uniformTransform(new Vector3f(0, 0, 0), 0.6f), 0);
            // The one-element position and velocity arrays let the per-tick loop update a record
            // whose fields are final.
            flyers.add(new FlyingDisplay(head, new Vec3[]{tpepAnchor2}, new Vec3[]{randomSpread(0.5)}));
        }
        // The player's body parts as block displays.
        float[][] plates = {
            {0.45f, 0.60f, 0.28f}, // chest
            {0.22f, 0.65f, 0.22f}, // left leg
            {0.22f, 0.65f, 0.22f}, // right leg
            {0.24f, 0.70f, 0.24f}, // left arm
            {0.24f, 0.70f, 0.24f}  // right arm
        };
        // Each plate gives a block display's scale, with half of it as a negative translation so
        // the shard is centered on its position.
        for (float[] d : plates) {
            Display.BlockDisplay shard = DisplayFx.spawnBlockDisplay(world, tpepAnchor2, Blocks.NETHER_WART_BLOCK.defaultBlockState());
            if (shard != null) {
                DisplayFx.applyOptions(shard, new DisplayFx.DisplayOptions()
                    .setBrightness(new Brightness(8, 8))
                    .setBillboard(Display.BillboardConstraints.FIXED)
                    .setViewRange(8.0f));
                DisplayFx.setTransform(shard, DisplayFx.buildTransform(
                    new Vector3f(-d[0] / 2f, -d[1] / 2f, -d[2] / 2f), null,
                    new Vector3f(d[0], d[1], d[2]), null), 0);
                flyers.add(new FlyingDisplay(shard, new Vec3[]{tpepAnchor2}, new Vec3[]{randomSpread(0.65)}));
            }
        }
        // If no display could be spawned, the sounds, particles and animation task are skipped.
        if (flyers.isEmpty()) {
            return;
        }
        EffectUtils.playSoundAt(world, tpepAnchor2, SoundEvents.PLAYER_HURT, 1.2f, 0.6f);
        EffectUtils.playSoundHolderAt(world, tpepAnchor2, SoundEvents.GENERIC_EXPLODE, 1.0f, 1.4f);
        BlockParticleOption rip = new BlockParticleOption(
            ParticleTypes.BLOCK_CRUMBLE, Blocks.NETHER_WART_BLOCK.defaultBlockState());
        EffectUtils.spawnParticlesAt(world, rip, tpepAnchor2, 40, 0.5, 0.25);
        EffectUtils.spawnParticlesAt(world, ParticleTypes.CRIT, tpepAnchor2, 25, 0.5, 0.2);

        int[] age = {0};
        // Runs each tick; t is the frame count since the break-up.
        Scheduler.scheduleRepeating(0L, 1L, task -> {
            int t = age[0]++;
            boolean anyAlive = false;
            for (FlyingDisplay f : flyers) {
                if (f.display() == null || f.display().isRemoved()) {
                    continue;
                }
                Vec3 p = f.positions()[0];
                // A downward 0.05 is added each frame as gravity, before any pull.
                Vec3 v = f.velocities()[0].add(0, -0.05, 0);
                if (t > 8) {
                    Vec3 pull = tpepAnchor.subtract(p);
                    // Vanish on arrival at the core, or after a time limit.
                    if (pull.length() < 0.9 || t > 34) {
                        EffectUtils.spawnParticlesAt(world, ParticleTypes.REVERSE_PORTAL, p, 10, 0.2, 0.06);
                        DisplayRegistry.unregister(f.display());
                        continue;
                    }
                    // After frame 8, velocity is damped by 0.86 and pulled toward the anchor with
                    // a strength that grows. At t = 20 the pull is 0.10 + 12·0.014 = 0.268.
                    v = v.scale(0.86).add(pull.normalize().scale(0.10 + (t - 8) * 0.014));
                }
                p = p.add(v);
                f.positions()[0] = p;
                f.velocities()[0] = v;
                f.display().setPos(p.x, p.y, p.z);
                // Crumble particles on every fourth frame (t & 3 == 0).
                if ((t & 3) == 0) {
                    EffectUtils.spawnParticlesAt(world, rip, p, 2, 0.12, 0.03);
                }
                anyAlive = true;
            }
            // Stops once every display is gone or after frame 40, unregistering whatever is left.
            if (!anyAlive || t > 40) {
                for (FlyingDisplay f : flyers) {
                    DisplayRegistry.unregister(f.display());
                }
                task.cancel();
            }
        });
    }

    private record FlyingDisplay(Display display, Vec3[] positions, Vec3[] velocities) {
    }

    /**
     * Horizontal speed is between 0.25 and 0.70 times spread, in a random direction, and upward
     * speed is 0.3 to 0.6. With spread 0.5 the horizontal part is 0.125 to 0.35.
     */
    private static Vec3 randomSpread(double spread) {
        double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2.0;
        double r = (0.25 + EffectUtils.threadRandom().nextDouble() * 0.45) * spread;
        return new Vec3(Math.cos(angle) * r, 0.3 + EffectUtils.threadRandom().nextDouble() * 0.3, Math.sin(angle) * r);
    }

    /**
     * Fires the closing blast at the center: shake, a power-12 explosion 1.5 above center, sounds
     * and flash. Spark rings and debris waves follow on later ticks.
     */
    private static void finalBlast(ServerLevel world, Vec3 centerPos) {
        // Big shake, big blast, ring waves and flung debris.
        ScreenShake.addShakeFrom(0.9, 30, centerPos, 90.0);
        EffectUtils.explode(world, centerPos.x, centerPos.y + 1.5, centerPos.z, 12.0f, true, true);
        EffectUtils.playSoundHolderAt(world, centerPos, SoundEvents.GENERIC_EXPLODE, 2.0f, 0.4f);
        EffectUtils.playSoundAt(world, centerPos, SoundEvents.ENDER_DRAGON_DEATH, 1.0f, 0.5f);

        EffectUtils.spawnParticles(world,
            ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
            centerPos.x, centerPos.y + 1, centerPos.z, 80, 2.0, 2.0, 2.0, 0.0);

        // Expanding spark rings.
        for (int i = 0; i < 8; i++) {
            // Eight rings of 40 crit points at radii 4, 8, …, 32, one ring per tick from 1 to 8
            // ticks later.
            double r = 4 + i * 4;
            Scheduler.schedule(i + 1, () -> {
                for (int a = 0; a < 40; a++) {
                    double ang = (Math.PI * 2 * a) / 40;
                    EffectUtils.spawnParticles(world, ParticleTypes.CRIT,
                        centerPos.x + Math.cos(ang) * r,
                        centerPos.y + 1,
                        centerPos.z + Math.sin(ang) * r,
                        2, 0.2, 0.2, 0.2, 0.05);
                }
            });
        }
        // Radially outward debris waves, removed again after about a second.
        for (int w = 0; w < 5; w++) {
            // Five waves, 1 to 5 ticks after the blast, each with 30 falling blocks: 150 in total.
            Scheduler.schedule(1 + w, () -> {
                List<FallingBlockEntity> wave = new ArrayList<>();
                for (int i = 0; i < 30; i++) {
                    Vec3 dir = randomDirection();
                    // Taking the cube root of a uniform number spreads the start points evenly
                    // through the volume of a ball of radius 14, not bunched at the middle.
                    Vec3 ppos = centerPos.add(dir.scale(14.0 * Math.cbrt(EffectUtils.threadRandom().nextDouble())));
                    FallingBlockEntity fb = FallingBlockEntity.fall(world,
                        BlockPos.containing(ppos),
                        debrisBlocks[EffectUtils.threadRandom().nextInt(debrisBlocks.length)].defaultBlockState());
                    // Moves the entity to the exact random point, off the block grid.
                    fb.setPos(ppos.x, ppos.y, ppos.z);
                    fb.dropItem = false;
                    // These falling blocks can hurt entities they hit, using the values 2.0 and
                    // 40.
                    fb.setHurtsEntities(2.0f, 40);
                    double speed = 1.5 + EffectUtils.threadRandom().nextDouble() * 2.5;
                    fb.setDeltaMovement(dir.x * speed, dir.y * speed + 0.3 + EffectUtils.threadRandom().nextDouble() * 0.5, dir.z * speed);
                    wave.add(fb);
                }
                // Each wave removes its blocks that still exist after 20 to 27 ticks, with a
                // reverse-portal puff.
                Scheduler.schedule(20 + EffectUtils.threadRandom().nextInt(8), () -> {
                    for (FallingBlockEntity fb : wave) {
                        if (!fb.isRemoved()) {
                            EffectUtils.spawnParticlesAt(world, ParticleTypes.REVERSE_PORTAL, fb.position(), 6, 0.2, 0.05);
                            fb.discard();
                        }
                    }
                });
            });
        }
    }

    /**
     * Axis-aligned cube with half-size radius around center.
     */
    private static AABB boundingBox(Vec3 center, double radius) {
        return new AABB(center.x - radius, center.y - radius, center.z - radius,
            center.x + radius, center.y + radius, center.z + radius);
    }

    // Uniformly distributed unit vector.
    private static Vec3 randomDirection() {
        // Taking z uniform in [-1, 1] and the angle uniform around the axis gives directions
        // spread evenly over the sphere.
        double z = EffectUtils.threadRandom().nextDouble() * 2.0 - 1.0;
        double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2.0;
        // rad is the circle radius at height z. The clamp stops rounding from passing a negative
        // value to sqrt.
        double rad = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vec3(rad * Math.cos(angle), z, rad * Math.sin(angle));
    }
}
