/*
 * Freezes the first player and fires homing shards at their eyes; the player defuses them by
 * looking at them. freeze spawns a ring of shards, each drawn as three block displays strung along
 * its heading, then a repeating task steers them, ramps their speed and tests each one against the
 * line of sight and a one-block hit radius. Catching every shard reports success and hands the
 * list to shatter; a hit, a lost shard or the time limit reports failure through explode.
 * endEffect is the one place that unfreezes the player, ends DodgeEffects and clears the static
 * active flag, and every path finishes through it.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;

public final class NeoFreezeEffect {
    private NeoFreezeEffect() {
    }

    /**
     * Speed at tick 0 is 0.10 blocks per tick, 0.20 at tick 160 and 0.30 at MAX_TICKS 320, after
     * which the challenge fails.
     */
    private static final double BASE_SPEED       = 0.10;
    private static final double SPEED_RAMP_TICKS = 160.0;
    private static final int    MAX_TICKS        = 320;
    private static final int    STUCK_TICKS      = 20;

    // ARGB glow colours of the shard displays
    private static final int NETHERITE_TINT = 0xFF3B78FF;
    private static final int GOLD_TINT      = 0xFFFFD84D;
    private static final int FROGLIGHT_TINT = 0xFFFFB13B;

    /**
     * Gap between the core display and its back and front displays along the heading; shatter
     * widens it to SHATTER_OFFSET.
     */
    private static final double SHELL_OFFSET   = 0.16;
    private static final double SHATTER_OFFSET = 0.50;

    private static volatile boolean active = false;

    public static boolean isActive() { return active; }

    /**
     * Per-shard state shared by the steering task, shatter and cleanup; stuckTicks counts
     * consecutive ticks with a blocked view of the eyes.
     */
    static final class FrozenShard {
        Vec3 position;
        Vec3 direction;
        Display.BlockDisplay backDisplay;
        Display.BlockDisplay coreDisplay;
        Display.BlockDisplay frontDisplay;
        boolean collected  = false;
        boolean damaged    = false;
        boolean nearPlayer = false;
        int     stuckTicks = 0;

        /**
         * A shard counts as gone once its core display is missing or removed, whatever state the
         * other two displays are in.
         */
        boolean isGone() {
            return coreDisplay == null || coreDisplay.isRemoved();
        }
    }

    public static void freeze(ServerLevel level, ServerPlayer target,
                              DonationEvent event) {
        int streak = event.streak();

        EffectUtils.playSoundAt(level, target.position(),
                SoundEvents.BEACON_AMBIENT, 1.2f, 0.5f);
        EffectUtils.playSoundAt(level, target.position(),
                SoundEvents.BELL_RESONATE, 0.8f, 0.6f);
        EffectUtils.freezeMovement(target, FREEZE_ID);
        active = true;
        DodgeEffects.resetEffect();

        // Six shards plus one for every two streak, capped at twelve: streak 5 gives 8, and streak
        // 12 or more gives 12.
        int shardCount = Math.min(12, 6 + streak / 2);
        List<FrozenShard> shards = new ArrayList<>();
        Vec3 eye = target.getEyePosition();

        for (int si = 0; si < shardCount; si++) {
            // Shards are spaced evenly around the player with up to 0.3 radians of jitter, 11 to
            // 16 blocks out, and from 2 below to 3 above eye height.
            double angle = 2.0 * Math.PI * si / shardCount
                    + EffectUtils.threadRandom().nextDouble() * 0.3;
            double dist  = 11.0 + EffectUtils.threadRandom().nextDouble() * 5.0;
            double y     = eye.y + (EffectUtils.threadRandom().nextDouble() - 0.4) * 5.0;
            Vec3 spawn   = clipToSurface(level, eye, new Vec3(
                    eye.x + Math.cos(angle) * dist, y,
                    eye.z + Math.sin(angle) * dist));
            // Spawn points are pulled back in front of walls; one that would sit closer than 2.5
            // blocks is dropped, so fewer than shardCount shards may exist.
            if (spawn == null) continue;

            Vec3 dir = eye.subtract(spawn).normalize();

            FrozenShard s    = new FrozenShard();
            s.position       = spawn;
            s.direction      = dir;
            s.backDisplay    = spawnShell(level, spawn, Blocks.NETHERITE_BLOCK.defaultBlockState(), 0.10f, NETHERITE_TINT);
            s.coreDisplay    = spawnShell(level, spawn, Blocks.NETHERITE_BLOCK.defaultBlockState(), 0.13f, NETHERITE_TINT);
            s.frontDisplay   = spawnShell(level, spawn, Blocks.OCHRE_FROGLIGHT.defaultBlockState(),  0.11f, FROGLIGHT_TINT);
            // Without a core display isGone could never track the shard, so its other displays are
            // unregistered and it is skipped.
            if (s.coreDisplay == null) { removeShell(s); continue; }

            placeShell(s, SHELL_OFFSET);
            EffectUtils.spawnParticlesAt(level, ParticleTypes.FIREWORK, spawn, 6, 0.05, 0.12);
            EffectUtils.spawnParticlesAt(level, ParticleTypes.CRIT,     spawn, 10, 0.2, 0.05);
            shards.add(s);
        }

        // With nothing to catch, the effect ends at once rather than leaving the player frozen.
        if (shards.isEmpty()) { endEffect(level); return; }

        // Single-element arrays give the lambda mutable state; resolved makes any call after a
        // result return at once.
        long[]  tick = {0};
        boolean[] resolved = {false};
        Scheduler.scheduleRepeating(16L, 1L, runner -> {
            if (resolved[0]) { runner.cancel(); return; }

            ServerPlayer tgt = EffectUtils.firstPlayer(level);
            if (tgt == null) {
                removeAll(shards);
                endEffect(level);
                runner.cancel();
                return;
            }

            // The freeze is reapplied on every pass to the current first player, who may differ
            // from the original target.
            EffectUtils.freezeMovement(tgt, FREEZE_ID);
            Vec3 eyePos  = tgt.getEyePosition();
            Vec3 lookDir = tgt.getLookAngle();
            double speed = BASE_SPEED * (1.0 + tick[0] / SPEED_RAMP_TICKS);

            boolean anyFlying = false;
            boolean allDone   = true;

            for (FrozenShard s : shards) {
                if (s.isGone()) {
                    // A gone shard that was never collected, one that hit the player or could not
                    // be relocated, keeps allDone false, so any such loss rules out success.
                    if (!s.collected) allDone = false;
                    continue;
                }

                if (!s.collected) {
                    allDone   = false;
                    anyFlying = true;

                    // Home in on the player's eyes
                    Vec3 toPlayer = eyePos.subtract(s.position).normalize();
                    // Each tick the heading keeps 92% of its old direction and turns 8% toward the
                    // eyes, giving a curving approach.
                    s.direction   = s.direction.scale(0.92).add(toPlayer.scale(0.08)).normalize();
                    s.position    = s.position.add(s.direction.scale(speed));

                    // Relocation needs more than 20 consecutive ticks with the view from shard to
                    // eyes blocked; any clear tick resets the count.
                    if (isClear(level, s.position, eyePos)) {
                        s.stuckTicks = 0;
                    } else if (++s.stuckTicks > STUCK_TICKS) {
                        // The shard is re-placed on the ray from the eyes toward it, just short of
                        // the first obstacle, or removed if that point is within 2.5 blocks.
                        Vec3 relocated = clipToSurface(level, eyePos, s.position);
                        if (relocated == null) { removeShell(s); continue; }
                        s.position   = relocated;
                        s.direction  = eyePos.subtract(relocated).normalize();
                        s.stuckTicks = 0;
                        EffectUtils.spawnParticlesAt(level, ParticleTypes.FIREWORK, relocated, 6, 0.05, 0.12);
                    }
                } else {
                    s.position = s.position.add(s.direction.scale(speed * 0.15));
                }

                placeShell(s, SHELL_OFFSET);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD, s.position, 1, 0.02, 0.0);
                if ((tick[0] & 7) == 0)
                    EffectUtils.spawnParticlesAt(level, ParticleTypes.SMOKE, s.position.subtract(s.direction.scale(0.35)), 1, 0.03, 0.0);

                if (!s.collected) {
                    // A shard is caught when it lies close to the player's line of sight
                    Vec3 toShard = s.position.subtract(eyePos);
                    double dot   = toShard.dot(lookDir);
                    if (dot > 0.0 && dot < 30.0) {
                        double lat = toShard.subtract(lookDir.scale(dot)).length();
                        if (lat < 0.90) {
                            s.collected = true;
                            restyleShell(s, Blocks.GOLD_BLOCK.defaultBlockState(), GOLD_TINT, 0.19f);
                            EffectUtils.playSoundAt(level, tgt.position(), SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 1.8f);
                            EffectUtils.playSoundAt(level, tgt.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.7f);
                            EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD,  s.position, 24, 0.35, 0.08);
                            EffectUtils.spawnParticlesAt(level, ParticleTypes.FIREWORK, s.position, 16, 0.30, 0.10);
                            // Skipping the hit test means a shard caught on this tick cannot also
                            // damage the player.
                            continue;
                        }
                    }

                    // A shard within one block of the eyes hurts the player once for 4.0 magic
                    // damage, explodes and is removed, which later counts against success.
                    if (!s.collected && !s.damaged && s.position.distanceToSqr(eyePos) < 1.0) {
                        s.damaged = true;
                        tgt.hurtServer(level, level.damageSources().magic(), 4.0f);
                        EffectUtils.explode(level, s.position.x, s.position.y, s.position.z, 1.8f, false, false);
                        ScreenShake.addShakeFrom(0.55, 14, tgt.position(), 24.0);
                        EffectUtils.playSoundAt(level, tgt.position(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.7f);
                        EffectUtils.spawnParticlesAt(level, ParticleTypes.CRIT, s.position, 20, 0.3, 0.15);
                        removeShell(s);
                    }
                }
            }

            // Success needs every shard collected; otherwise the challenge fails once nothing
            // uncollected is flying or the counter passes MAX_TICKS. The counter only advances in
            // this check, once per pass that reaches it.
            if (allDone) {
                resolved[0] = true;
                runner.cancel();
                EventBridge.reportResult(true, event.user());
                shatter(level, shards);
            } else if (!anyFlying || tick[0]++ > MAX_TICKS) {
                resolved[0] = true;
                runner.cancel();
                EventBridge.reportResult(false, event.user());
                explode(level, shards);
            }
        });
    }

    /**
     * Runs for 51 ticks: each remaining shard flies along its heading at 0.5 blocks per tick with
     * its displays spread by the same gap, then dissolve removes everything and ends the effect.
     */
    private static void shatter(ServerLevel level, List<FrozenShard> shards) {
        DodgeEffects.startDodge(2600L);
        EffectUtils.playSoundAt(level, centroid(shards),
                SoundEvents.BEACON_AMBIENT, 1.5f, 0.7f);
        int[] tick = {0};
        Scheduler.scheduleRepeating(0L, 1L, runner -> {
            ServerPlayer t = EffectUtils.firstPlayer(level);
            for (FrozenShard s : shards) {
                if (s.isGone()) continue;
                s.position = s.position.add(s.direction.scale(SHATTER_OFFSET));
                placeShell(s, SHATTER_OFFSET);
                EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD, s.position, 2, 0.05, 0.01);
                // Each shard fires its sonic boom and sweep sound only once, the first time it
                // comes within about 1.7 blocks (squared distance 3.0) of the first player's eyes.
                if (!s.nearPlayer && t != null
                        && s.position.distanceToSqr(t.getEyePosition()) < 3.0) {
                    s.nearPlayer = true;
                    EffectUtils.spawnParticlesAt(level, ParticleTypes.SONIC_BOOM, s.position, 1, 0.0, 0.0);
                    EffectUtils.playSoundAt(level, s.position,
                            SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f,
                            0.5f + EffectUtils.threadRandom().nextFloat() * 0.4f);
                }
            }
            if (tick[0]++ >= 50) {
                runner.cancel();
                dissolve(level, shards);
            }
        });
    }

    /**
     * Shards are removed at once, but endEffect, and with it the unfreeze, runs only after a
     * 28-tick delay.
     */
    private static void explode(ServerLevel level, List<FrozenShard> shards) {
        removeAll(shards);
        DodgeEffects.startDodgeAlt(1400L);
        ServerPlayer tgt = EffectUtils.firstPlayer(level);
        if (tgt != null) {
            EffectUtils.explode(level, tgt.getX(), tgt.getY() + 1.0, tgt.getZ(),
                    3.5f, false, false);
            EffectUtils.playSoundHolderAt(level, tgt.position(),
                    SoundEvents.GENERIC_EXPLODE, 0.8f, 0.55f);
            EffectUtils.playSoundAt(level, tgt.position(),
                    SoundEvents.BELL_RESONATE, 0.7f, 0.45f);
            EffectUtils.spawnParticlesAt(level, ParticleTypes.CRIT, tgt.getEyePosition(), 30, 0.5, 0.20);
            ScreenShake.addShakeFrom(0.7, 24, tgt.position(), 24.0);
        }
        Scheduler.schedule(28L, () -> {
            removeAll(shards);
            endEffect(level);
        });
    }

    private static void dissolve(ServerLevel level, List<FrozenShard> shards) {
        removeAll(shards);
        endEffect(level);
    }

    /**
     * Unfreezing uses the same FREEZE_ID as every freeze call and reaches only whoever firstPlayer
     * returns at that moment.
     */
    private static void endEffect(ServerLevel level) {
        ServerPlayer t = EffectUtils.firstPlayer(level);
        if (t != null) EffectUtils.unfreezeMovement(t, FREEZE_ID);
        DodgeEffects.endEffect();
        active = false;
    }

    private static boolean isClear(ServerLevel level, Vec3 a, Vec3 b) {
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType()
                == HitResult.Type.MISS;
    }

    // Point half a block short of the first obstacle (or of "to"); null if closer than 2.5 blocks
    private static Vec3 clipToSurface(ServerLevel level, Vec3 from, Vec3 to) {
        HitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        Vec3 end    = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        Vec3 ray    = end.subtract(from);
        double dist = ray.length();
        if (dist < 2.5) return null;
        // A wall 8 blocks along the ray gives a point 7.5 blocks out; an unobstructed 13-block ray
        // gives 12.5.
        return from.add(ray.scale((dist - 0.5) / dist));
    }

    private static Display.BlockDisplay spawnShell(ServerLevel level, Vec3 p,
                                                   BlockState state,
                                                   float size, int color) {
        Display.BlockDisplay display = DisplayFx.spawnBlockDisplay(level, p, state);
        if (display == null) return null;
        DisplayFx.applyOptions(display, new DisplayFx.DisplayOptions()
                .setGlowColor(color)
                .setBrightness(Brightness.FULL_BRIGHT)
                .setBillboard(Display.BillboardConstraints.FIXED)
                .setViewRange(24.0f));
        // Shifting the cube by half its size on each axis centres it on p, so the 0.10, 0.13 and
        // 0.11 displays of one shard share a centre.
        DisplayFx.setTransform(display, DisplayFx.uniformTransform(
                new Vector3f(-size / 2f, -size / 2f, -size / 2f), size), 0);
        return display;
    }

    /**
     * Back and front sit gap blocks behind and ahead of the core along the heading, so the shard
     * reads as a short line pointing where it flies.
     */
    private static void placeShell(FrozenShard s, double gap) {
        moveDisplay(s.coreDisplay,  s.position);
        moveDisplay(s.backDisplay,  s.position.subtract(s.direction.scale(gap)));
        moveDisplay(s.frontDisplay, s.position.add(s.direction.scale(gap)));
    }

    private static void moveDisplay(Display.BlockDisplay d, Vec3 p) {
        if (d != null && !d.isRemoved()) d.setPos(p.x, p.y, p.z);
    }

    /**
     * Back and core switch to the new block and glow, the core is resized, and the front keeps its
     * froglight block but takes the new glow colour.
     */
    private static void restyleShell(FrozenShard s,
                                     BlockState state,
                                     int color, float size) {
        for (Display.BlockDisplay d : new Display.BlockDisplay[]{s.backDisplay, s.coreDisplay}) {
            if (d == null || d.isRemoved()) continue;
            try { d.setBlockState(state); } catch (Throwable ignored) {}
            DisplayFx.applyOptions(d, new DisplayFx.DisplayOptions()
                    .setGlowColor(color).setBrightness(Brightness.FULL_BRIGHT)
                    .setBillboard(Display.BillboardConstraints.FIXED).setViewRange(24.0f));
        }
        if (s.coreDisplay != null && !s.coreDisplay.isRemoved())
            DisplayFx.setTransform(s.coreDisplay, DisplayFx.uniformTransform(
                    new Vector3f(-size / 2f, -size / 2f, -size / 2f), size), 2);
        if (s.frontDisplay != null && !s.frontDisplay.isRemoved())
            DisplayFx.applyOptions(s.frontDisplay, new DisplayFx.DisplayOptions()
                    .setGlowColor(color).setBrightness(Brightness.FULL_BRIGHT)
                    .setBillboard(Display.BillboardConstraints.FIXED).setViewRange(24.0f));
    }

    /**
     * The FrozenShard keeps its display references after unregistering, so later passes test
     * isGone rather than null.
     */
    private static void removeShell(FrozenShard s) {
        if (s.backDisplay  != null) DisplayRegistry.unregister(s.backDisplay);
        if (s.coreDisplay  != null) DisplayRegistry.unregister(s.coreDisplay);
        if (s.frontDisplay != null) DisplayRegistry.unregister(s.frontDisplay);
    }

    private static void removeAll(List<FrozenShard> shards) {
        for (FrozenShard s : shards) removeShell(s);
    }

    /**
     * Average position of the shards still present, used as the sound position when shatter
     * starts; Vec3.ZERO when none remain.
     */
    private static Vec3 centroid(List<FrozenShard> shards) {
        Vec3 sum = Vec3.ZERO;
        int count = 0;
        for (FrozenShard s : shards) {
            if (s.isGone()) continue;
            sum = sum.add(s.position);
            count++;
        }
        return count == 0 ? Vec3.ZERO : sum.scale(1.0 / count);
    }

    /**
     * One key for every freezeMovement and unfreezeMovement call, so the unfreeze in endEffect
     * matches the freezes applied earlier.
     */
    private static final Identifier FREEZE_ID = Identifier.fromNamespaceAndPath("minecontrol",
            "neo_freeze");
}
