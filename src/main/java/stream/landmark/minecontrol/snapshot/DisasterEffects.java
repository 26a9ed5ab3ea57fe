/*
 * Server-side disaster effects started by a donation event: an earthquake, a volcano and a
 * tornado. Each public entry point reads the donation streak to set size or duration, then hands
 * its work to delayed or repeating Scheduler tasks, so terrain edits, falling blocks, particles,
 * sounds and screen shake are spread over many ticks instead of landing at once. State that must
 * survive between ticks lives in final one-element arrays and lists that the lambdas capture,
 * because a lambda cannot reassign a local. The earthquake's finale cracks fill a shared position
 * list that later branch and aftershock tasks read. The volcano builds a cone layer by layer and
 * then runs an eruption loop, and the tornado moves a funnel toward a player every tick.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import stream.landmark.minecontrol.MineControl;

/**
 * Holds only static entry points and helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class DisasterEffects {

    private static final double S = 0.805;
    /**
     * Multiplied into the aftershock debris counts, and its square root into the crater radius: 11
     * * sqrt(0.875) is about 10.29.
     */
    private static final double S2 = 0.875;
    /**
     * Scales the chance that an aftershock pick from the crack pool throws rubble: 0.45 * 1.05 =
     * 0.4725.
     */
    private static final double S3 = 1.05;
    private static final double S4 = 1.2;

    private DisasterEffects() {}

    // ===================== Earthquake =====================

    /** Earthquake: a rumbling build-up, five shocks along the player's side line that carve
     *  wandering cracks (the fourth one with flank cracks and a crater), branch cracks off the
     *  recorded centerline, and five decaying aftershocks with flying debris. */
    public static void earthquake(final ServerLevel level, final ServerPlayer context, final DonationEvent donation) {
        // The streak sets the crack length here and the number of branch cracks later.
        final int streak = donation.streak();
        // Crack length in steps, one block per step; streak 0 gives 117 steps and streak 3 gives
        // 150. Flank cracks use half of this, with integer division, so 117 becomes 58.
        final int trail = 117 + streak * 11;
        final Vec3 epi = context.position();
        // carveTrail steps by (cos, sin) of this angle, and cos(yaw + pi/2), sin(yaw + pi/2)
        // equals (-sin yaw, cos yaw). The centerline cracks therefore run along the same
        // horizontal line as the side vector below that places the shocks.
        final double heading = Math.toRadians(context.getYRot()) + Math.PI / 2;
        // Shared by the finale shock, the branch task and the aftershocks. Only the finale's
        // trails pass it to carveSegment, which adds the centre surface column of every narrow
        // step. By tick 96 the finale (tick 76) has run for about 20 ticks at four steps per trail
        // per tick, so the pool is normally filled. Picks later draw from it at random, with
        // repeats.
        final List<BlockPos> flyPool = new ArrayList<>();
        // ~2s fade-in: low rumble + light shake so the first shock lands on a wave, not in silence
        final int[] rumble = {0};
        Scheduler.scheduleRepeating(0, 2, t -> {
            rumble[0] += 2;
            if (rumble[0] > 40) { t.cancel(); return; }
            // Five random points within 22 blocks each run; a column whose top block reads as air
            // gets no dust.
            for (int i = 0; i < 5; i++) {
                final Vec3 p = EffectUtils.randomPointInDisc(epi, 22);
                // The heightmap gives the first free y above the top motion-blocking block, so gy
                // - 1 is the block that is standing there.
                final int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) p.x, (int) p.z);
                final BlockState gs = level.getBlockState(new BlockPos((int) p.x, gy - 1, (int) p.z));
                if (gs.isAir()) continue;
                EffectUtils.spawnParticles(level, new BlockParticleOption(ParticleTypes.BLOCK, gs),
                    p.x, gy + 0.4, p.z, 12, 0.8, 0.6, 0.8, 0.15);
            }
            // The explosion plays when the counter hits 10, 20, 30 and 40, four times in all. The
            // deepslate break on the next line plays at 8, 16, 24, 32 and 40.
            if (rumble[0] % 10 == 0) EffectUtils.playSoundHolderAt(level, epi, SoundEvents.GENERIC_EXPLODE, 0.7f, 0.25f);
            if (rumble[0] % 8 == 0) EffectUtils.playSoundAt(level, EffectUtils.randomPointInDisc(epi, 14), SoundEvents.DEEPSLATE_BREAK, 1.2f, 0.5f);
            // Shake strength rises linearly with the counter: 0.11 + 0.45 * (2/40) = 0.1325 on the
            // first run, up to 0.56 on the last.
            ScreenShake.addShakeFrom(0.11 + 0.45 * (rumble[0] / 40.0), 6, epi, 60);
        });
        // shocks along the line to the player's side: {tick, offset along the side, magnitude, finale}
        final Vec3 side = new Vec3(-Math.sin(Math.toRadians(context.getYRot())), 0, Math.cos(Math.toRadians(context.getYRot())));
        // Each row is {tick, offset along the side vector, magnitude, finale flag}. Shocks come
        // every 10 to 12 ticks, and the negative offset in the last row puts that shock behind the
        // epicentre. Only the fourth row (tick 76, 5 blocks out, magnitude 1.0) has the flag set,
        // so exactly one shock carves flanks and a crater.
        final double[][] P = {{40, 42, 0.75, 0}, {52, 28, 0.85, 0}, {64, 15, 0.95, 0}, {76, 5, 1.0, 1}, {86, -16, 0.9, 0}};
        for (final double[] pk : P) {
            final long dt = (long) pk[0];
            final Vec3 pos = epi.add(side.scale(pk[1]));
            final double mag = pk[2];
            // The flag sits in the double table, so it is read with a threshold rather than an
            // equality test.
            final boolean finale = pk[3] > 0.5;
            // Every shock is scheduled on its own; pos, mag and finale are fresh finals for each
            // iteration, so each lambda keeps its own row's values.
            Scheduler.schedule(dt, () -> {
                EffectUtils.playSoundAt(level, pos, SoundEvents.LIGHTNING_BOLT_THUNDER, finale ? 2.2f : 1.9f, 0.35f);
                EffectUtils.playSoundHolderAt(level, pos, SoundEvents.GENERIC_EXPLODE, finale ? 1.8f : 1.5f, 0.2f);
                EffectUtils.playSoundAt(level, pos, SoundEvents.DEEPSLATE_BREAK, finale ? 2.0f : 1.7f, 0.4f);
                // Strength is 0.9 times the magnitude, for example 0.675 for the first shock. The
                // finale shakes for 36 instead of 20.
                ScreenShake.addShakeFrom(0.9 * mag, finale ? 36 : 20, pos, 90);
                if (finale) {
                    // A 64 by 28 by 64 box around the finale point; every living entity in it
                    // takes 9 generic damage and is thrown up by 1.1 with up to 0.6 random
                    // sideways.
                    final AABB paddock = new AABB(pos.x - 32, pos.y - 14, pos.z - 32, pos.x + 32, pos.y + 14, pos.z + 32);
                    for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, paddock, x -> !x.isRemoved())) {
                        e.hurtServer(level, level.damageSources().generic(), 9f);
                        e.addDeltaMovement(new Vec3((EffectUtils.threadRandom().nextDouble() - 0.5) * 1.2, 1.1, (EffectUtils.threadRandom().nextDouble() - 0.5) * 1.2));
                        e.syncVelocity = true;
                    }
                    // Flank cracks go at right angles to the centerline on both sides, half the
                    // length, narrower (4.347) and shallower (27). They feed the debris pool too.
                    carveTrail(level, pos, heading + Math.PI / 2, trail / 2, 4.347, 27, flyPool); // near flank
                    carveTrail(level, pos, heading - Math.PI / 2, trail / 2, 4.347, 27, flyPool); // far flank
                    // The crater starts 14 ticks after the finale, so it opens after the trails
                    // have begun; its radius is about 10.29 and its deepest point 36.
                    Scheduler.schedule(14, () -> digCrater(level, pos, 11 * Math.sqrt(S2), 36));
                }
                // Every shock carves two centerline cracks in opposite directions from its own
                // point. Only the finale passes the pool, so the other four shocks record nothing.
                carveTrail(level, pos, heading, trail, 6.5205, 41, finale ? flyPool : null); // centerline
                carveTrail(level, pos, heading + Math.PI, trail, 6.5205, 41, finale ? flyPool : null); // counter dir
            });
        }
        // secondary branches off the recorded centerline
        Scheduler.schedule(96, () -> {
            // Between 6 and 11 branches: streak 0 gives 6, streak 2 gives 8, and any streak of 5
            // or more gives 11.
            final int branches = 6 + Math.min(5, streak);
            // Stops early when the pool is empty, since get on an empty list would throw.
            for (int b = 0; b < branches && !flyPool.isEmpty(); b++) {
                final BlockPos at = flyPool.get(EffectUtils.threadRandom().nextInt(flyPool.size()));
                // A branch leaves at a right angle to the main heading, on a random side, plus up
                // to 0.4 rad of random tilt.
                final double h = heading + (EffectUtils.threadRandom().nextBoolean() ? 1 : -1) * (Math.PI / 2)
                    + (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.8;
                // Branches are 40 to 63 steps long, half-width 3.22 and depth 23. They pass null,
                // so they never add to the pool they pick from.
                carveTrail(level, Vec3.atCenterOf(at), h, 40 + EffectUtils.threadRandom().nextInt(24), 3.22, 23, null);
            }
        });
        // 5 aftershocks, decaying, with flying debris
        final long[] afterAt = {130, 165, 205, 250, 300};
        final double[] afterMag = {0.9, 0.75, 0.6, 0.5, 0.4};
        for (int a = 0; a < afterAt.length; a++) {
            final double mag = afterMag[a];
            // Copied into a final so the lambda can scale its debris counts by the aftershock's
            // index.
            final int idx = a;
            Scheduler.schedule(afterAt[a], () -> {
                ScreenShake.addShakeFrom(0.9 * mag, 22, epi, 80);
                EffectUtils.playSoundHolderAt(level, epi, SoundEvents.GENERIC_EXPLODE, 1.6f, 0.2f);
                EffectUtils.playSoundAt(level, epi, SoundEvents.STONE_BREAK, 2.0f, 0.4f);
                EffectUtils.playSoundAt(level, epi, SoundEvents.DEEPSLATE_BREAK, 2.0f, 0.35f);
                // Up to 40 random pool entries, with repeats allowed, each get a smoke puff and a
                // 0.4725 chance of rubble.
                for (int k = 0; k < 40 && !flyPool.isEmpty(); k++) {
                    final BlockPos at = flyPool.get(EffectUtils.threadRandom().nextInt(flyPool.size()));
                    EffectUtils.spawnParticles(level, ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        at.getX() + 0.5, at.getY() + 1.5, at.getZ() + 0.5, 4, 1.6, 0.8, 1.6, 0.03);
                    if (EffectUtils.threadRandom().nextDouble() < 0.45 * S3) scatterDebris(level, at);
                }
                // Tries fall by index: round(140 * 0.875) = round(122.5) = 123 for the first,
                // round(68 * 0.875) = 60 for the last. The cap is round(90 * 0.875) = 79 every
                // time.
                dropDebris(level, epi, 34, (int) Math.round((140 - idx * 18) * S2), (int) Math.round(90 * S2)); // loosened blocks
                // Boulder count round((26 - 3 * idx) * 0.875): 23 for the first aftershock, 12 for
                // the last.
                rainDebris(level, epi, 30, (int) Math.round((26 - idx * 3) * S2));                              // surface boulder rain
                final AABB range = new AABB(epi.x - 34, epi.y - 20, epi.z - 34, epi.x + 34, epi.y + 20, epi.z + 34);
                for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, range, x -> !x.isRemoved())) {
                    // Damage grows with magnitude: 2.7 + 2.7 * 0.9 = 5.13 for the first
                    // aftershock, 3.78 for the last.
                    e.hurtServer(level, level.damageSources().generic(), (float) (2.7 + 2.7 * mag));
                    // The upward push is 0.35 + 0.4 * mag, so 0.71 down to 0.51, plus up to 0.4
                    // sideways in each axis.
                    e.addDeltaMovement(new Vec3((EffectUtils.threadRandom().nextDouble() - 0.5) * 0.8, 0.35 + 0.4 * mag, (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.8));
                    e.syncVelocity = true;
                }
            });
        }
    }

    /** Expanding circular crater: one ring per tick, deepest at the center with a lava floor
     *  there, and blocks just outside the ring thrown inward. */
    private static void digCrater(final ServerLevel level, final Vec3 center, final double radius, final int maxDepth) {
        // The ring index starts at 0 and grows by one each tick. It stops once it exceeds
        // ceil(radius); with radius 10.29 rings 0 to 11 are dug and the 13th run cancels.
        final int[] ring = {0};
        Scheduler.scheduleRepeating(0, 1, t -> {
            final int rr = ring[0]++;
            if (rr > Math.ceil(radius)) { t.cancel(); return; }
            // The whole square is scanned each tick, but the distance test below keeps only the
            // cells of the current ring.
            for (int dx = -rr; dx <= rr; dx++) for (int dz = -rr; dz <= rr; dz++) {
                final double dist = Math.sqrt(dx * dx + dz * dz);
                // Keeps cells with rr - 1 < dist <= rr, so every column falls in exactly one ring
                // and is dug once. Ring 0 keeps only the centre, where dist is 0.
                if (dist > rr || dist <= rr - 1) continue;
                final double norm = dist / radius;
                // Depth falls off with distance: at the centre the factor is 1, giving maxDepth
                // (36). Halfway out, (1 - 0.25)^0.7 is about 0.818, giving 29. At or beyond the
                // radius it is 0 and the column is skipped, which drops the outer cells of ring
                // 11.
                final double falloff = Math.pow(Math.max(0, 1.0 - norm * norm), 0.7);
                final int dd = (int) Math.round(maxDepth * falloff);
                if (dd <= 0) continue;
                final int x = (int) Math.floor(center.x) + dx, z = (int) Math.floor(center.z) + dz;
                // The top standing block of the column, read just before digging, so earlier rings
                // or cracks that lowered the ground are taken into account.
                final int surf = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                // Digs dd blocks down from the surface. Air and bedrock are skipped, so bedrock
                // stays in place, and a skipped bottom cell gets no floor block.
                for (int y = surf; y > surf - dd; y--) {
                    final BlockPos p = new BlockPos(x, y, z);
                    final BlockState bs = level.getBlockState(p);
                    if (bs.isAir() || bs.is(Blocks.BEDROCK)) continue;
                    // Bottom is the lowest cell of this column's dig range.
                    final boolean bottom = y == (surf - dd + 1);
                    // lava floor in the inner part of the crater
                    if (bottom && norm < 0.45) level.setBlockAndUpdate(p, Blocks.LAVA.defaultBlockState());
                    else if (bottom && EffectUtils.threadRandom().nextDouble() < 0.3) level.setBlockAndUpdate(p, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
                    else level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                }
            }
            // Six throw attempts per ring, each kept with probability 0.875.
            for (int s = 0; s < 6; s++) {
                if (EffectUtils.threadRandom().nextDouble() >= 0.875) continue;
                final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                // Source blocks are picked 1.5 blocks beyond the current ring, just outside the
                // hole.
                final int x = (int) Math.floor(center.x + Math.cos(ang) * (rr + 1.5));
                final int z = (int) Math.floor(center.z + Math.sin(ang) * (rr + 1.5));
                final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                final BlockPos p = new BlockPos(x, y, z);
                final BlockState bs = level.getBlockState(p);
                // Only solid blocks other than bedrock are thrown, so fluids, plants and air are
                // left alone.
                if (bs.isAir() || bs.is(Blocks.BEDROCK) || !bs.isSolid()) continue;
                final FallingBlockEntity f = FallingBlockEntity.fall(level, p, bs);
                f.dropItem = false;
                f.setHurtsEntities(4f, 40);
                // Horizontal speed is 0.06 per block of distance toward the centre: a block about
                // 6.5 away at ring 5 moves inward at about 0.39, with a lift of 0.5 to 1.0.
                f.setDeltaMovement((center.x - x) * 0.06, 0.5 + EffectUtils.threadRandom().nextDouble() * 0.5, (center.z - z) * 0.06);
            }
            final int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) center.x, (int) center.z);
            // The smoke spread grows with the ring, 0.6 per ring, so the cloud widens as the
            // crater does.
            EffectUtils.spawnParticles(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, center.x, gy + 1, center.z, 30, rr * 0.6, 1.5, rr * 0.6, 0.05);
            // The explosion sound plays on rings 0, 3, 6 and 9; deepslate break and shake happen
            // every ring.
            if (rr % 3 == 0) EffectUtils.playSoundHolderAt(level, center, SoundEvents.GENERIC_EXPLODE, 1.4f, 0.2f);
            EffectUtils.playSoundAt(level, center, SoundEvents.DEEPSLATE_BREAK, 1.6f, 0.3f);
            ScreenShake.addShakeFrom(0.9, 10, center, 70);
        });
    }

    /** Loosens solid blocks in the top 22 layers of random columns in a disc: overhanging
     *  blocks drop, some blocks near the surface get tossed up, at most {@code max} in total. */
    private static void dropDebris(final ServerLevel level, final Vec3 c, final double r,
                                   final int tries, final int max) {
        // Counts launched blocks across all columns; the outer loop stops once the cap is reached.
        int placed = 0;
        for (int i = 0; i < tries && placed < max; i++) {
            final Vec3 p = EffectUtils.randomPointInDisc(c, r);
            final int x = (int) Math.floor(p.x), z = (int) Math.floor(p.z);
            final int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            // Scans at most 22 blocks down from the top, and never to the world's minimum y or
            // below.
            for (int y = top; y > top - 22 && y > level.getMinY(); y--) {
                final BlockPos bp = new BlockPos(x, y, z);
                final BlockState bs = level.getBlockState(bp);
                // Only solid blocks other than bedrock can be loosened.
                if (bs.isAir() || bs.is(Blocks.BEDROCK) || !bs.isSolid()) continue;
                // A block with nothing solid below it counts as overhanging and always drops.
                final boolean hang = !level.getBlockState(bp.below()).isSolid();
                // Blocks within 8 of the surface get an 18% chance to be tossed even when
                // supported; deeper supported blocks stay put.
                final boolean surface = top - y < 8 && EffectUtils.threadRandom().nextDouble() < 0.18;
                if (!hang && !surface) continue;
                final FallingBlockEntity f = FallingBlockEntity.fall(level, bp, bs);
                f.dropItem = false;
                f.setHurtsEntities(3f, 30);
                // Overhanging blocks start falling at -0.1; surface blocks are tossed up at 0.3 to
                // 0.7. Both drift up to 0.25 sideways.
                f.setDeltaMovement((EffectUtils.threadRandom().nextDouble() - 0.5) * 0.5, hang ? -0.1 : 0.3 + EffectUtils.threadRandom().nextDouble() * 0.4, (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.5);
                placed++;
                // One break sound for every eighth launched block, picked at random between stone
                // and wood.
                if (placed % 8 == 0) EffectUtils.playSoundAt(level, p, EffectUtils.threadRandom().nextBoolean() ? SoundEvents.STONE_BREAK : SoundEvents.WOOD_BREAK, 1.3f, 0.6f);
            }
        }
    }

    /** Throws the top block of random spots in a disc high into the air. */
    private static void rainDebris(final ServerLevel level, final Vec3 c, final double r, final int count) {
        // Spots whose top block is air, bedrock or not solid are skipped, so fewer than count
        // blocks may fly.
        for (int i = 0; i < count; i++) {
            final Vec3 p = EffectUtils.randomPointInDisc(c, r);
            final int x = (int) Math.floor(p.x), z = (int) Math.floor(p.z);
            final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            final BlockPos bp = new BlockPos(x, y, z);
            final BlockState bs = level.getBlockState(bp);
            if (bs.isAir() || bs.is(Blocks.BEDROCK) || !bs.isSolid()) continue;
            final FallingBlockEntity f = FallingBlockEntity.fall(level, bp, bs);
            f.dropItem = false;
            f.setHurtsEntities(4f, 40);
            // An upward speed of 0.9 to 1.8 and up to 0.45 sideways sends these much higher than
            // the loosened blocks.
            f.setDeltaMovement((EffectUtils.threadRandom().nextDouble() - 0.5) * 0.9, 0.9 + EffectUtils.threadRandom().nextDouble() * 0.9, (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.9);
        }
    }

    /** One tremor line: a crack that wanders along the heading, carved narrow first and at full
     *  width 8 ticks later; the centerline of the narrow pass goes into the debris pool. */
    private static void carveTrail(final ServerLevel level, final Vec3 origin, final double heading,
                                   final int length, final double maxHalf, final int maxDepth, final List<BlockPos> debris) {
        // four steps per tick; each step is carved again at full size 8 ticks later
        final double[] px = {origin.x}, pz = {origin.z}, ang = {heading};
        // Steps taken so far; it doubles as the distance travelled, since each step is one block.
        final double[] pass = {0};
        // A random value whose remainders shift the two wander sines, so each crack bends in its
        // own way. Java's remainder keeps the sign of a negative value, giving shifts between -99
        // and 99.
        final long phase = EffectUtils.threadRandom().nextLong();
        // Steps are queued in order with due ticks that never go down, so the head is always the
        // next one due.
        final ArrayDeque<double[]> front = new ArrayDeque<>(); // {x, z, angle, pass, atTick}
        final long[] elapsed = {0};
        Scheduler.scheduleRepeating(0, 1, t -> {
            final long ticks = elapsed[0]++;
            // Up to four steps per tick: a 117-step crack takes 30 ticks to lay its narrow pass.
            for (int s = 0; s < 4 && pass[0] < length; s++) {
                // u is 0 on the first step and (length - 1) / length on the last; carveSegment
                // uses it to make the crack widest and deepest in the middle.
                final double u = pass[0] / length; // 0..1 along the rift
                // wandering heading: two low-frequency sines keep it from looking laser-straight
                ang[0] += Math.sin(pass[0] * 0.13 + phase % 100) * 0.05 + Math.sin(pass[0] * 0.041 + phase % 37) * 0.03;
                // A unit step along the current angle.
                px[0] += Math.cos(ang[0]); pz[0] += Math.sin(ang[0]);
                // The narrow pass uses 40% of the half-width, at least 0.966, and 35% of the
                // depth, at least 4. For the main cracks that is about 2.61 and 14; for branches
                // about 1.29 and 8.
                carveSegment(level, px[0], pz[0], ang[0], u, Math.max(0.966, maxHalf * 0.4), Math.max(4, (int) (maxDepth * 0.35)), debris); // pass 1: narrow
                // Queued with a due tick 8 later, so the full-size cut follows the narrow one by 8
                // ticks.
                front.addLast(new double[]{px[0], pz[0], ang[0], u, ticks + 8});             // pass 2 lands 8 ticks behind
                pass[0]++;
            }
            // pass 2: full-size cross-sections on the trailing steps
            while (!front.isEmpty() && front.peekFirst()[4] <= ticks) {
                final double[] old = front.pollFirst();
                carveSegment(level, old[0], old[1], old[2], old[3], maxHalf, maxDepth, null);
                if (EffectUtils.threadRandom().nextDouble() < 0.30) {
                    final int rx = (int) Math.floor(old[0]), rz = (int) Math.floor(old[1]);
                    final int ry = level.getHeight(Heightmap.Types.MOTION_BLOCKING, rx, rz);
                    EffectUtils.playSoundAt(level, new Vec3(rx, ry, rz), SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.35f);
                }
            }
            // block dust at the front
            final int gx = (int) Math.floor(px[0]), gz = (int) Math.floor(pz[0]);
            final int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz);
            // The block under the first free cell gives the dust its texture.
            final BlockState cover = level.getBlockState(new BlockPos(gx, gy - 1, gz));
            if (!cover.isAir()) EffectUtils.spawnParticles(level,
                new BlockParticleOption(ParticleTypes.BLOCK, cover), gx + 0.5, gy + 0.5, gz + 0.5, 24, 2.4, 1.2, 2.4, 0.14);
            // falling rubble around the front
            if (EffectUtils.threadRandom().nextDouble() < 0.875) scatterDebris(level, new BlockPos(gx, gy, gz));
            if (EffectUtils.threadRandom().nextDouble() < 0.875) scatterDebris(level, new BlockPos(gx, gy, gz));
            // terrain chunks flying off near the front
            final int bursts = 6 + EffectUtils.threadRandom().nextInt(4);
            for (int fb = 0; fb < bursts; fb++) {
                final int fx = gx + EffectUtils.threadRandom().nextInt(7) - 3;
                final int fz = gz + EffectUtils.threadRandom().nextInt(7) - 3;
                if (EffectUtils.threadRandom().nextDouble() >= 0.875) continue;
                final int fy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, fx, fz) - 1;
                final BlockPos fp = new BlockPos(fx, fy, fz);
                final BlockState fbs = level.getBlockState(fp);
                if (fbs.isAir() || fbs.is(Blocks.BEDROCK) || !fbs.isSolid()) continue;
                final FallingBlockEntity f = FallingBlockEntity.fall(level, fp, fbs);
                f.dropItem = false;
                f.setHurtsEntities(5f, 40);
                f.setDeltaMovement((EffectUtils.threadRandom().nextDouble() - 0.5) * 1.1, 1.0 + EffectUtils.threadRandom().nextDouble() * 0.9, (EffectUtils.threadRandom().nextDouble() - 0.5) * 1.1);
            }
            // entities caught near the front get hurt and pulled toward it
            final AABB near = new AABB(gx - 6, gy - 8, gz - 6, gx + 6, gy + 5, gz + 6);
            for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, near, x -> !x.isRemoved())) {
                e.hurtServer(level, level.damageSources().generic(), 6f);
                // Despite its name, this vector points from the entity to the front column, so the
                // push draws entities toward the crack. Entities within 0.1 blocks are not pushed,
                // which avoids normalising a zero vector.
                final Vec3 out = new Vec3(gx + 0.5 - e.getX(), 0, gz + 0.5 - e.getZ());
                if (out.lengthSqr() > 0.01) e.addDeltaMovement(out.normalize().scale(0.35));
                e.syncVelocity = true;
            }
            // The step count grows by 4 each tick, so pass / 4 changes every tick and the break
            // sound plays every other tick. The explosion on the next line plays on one tick pair
            // out of three.
            if (((int) pass[0] / 4) % 2 == 0) EffectUtils.playSoundAt(level, new Vec3(gx, gy, gz),
                EffectUtils.threadRandom().nextBoolean() ? SoundEvents.DEEPSLATE_BREAK : SoundEvents.STONE_BREAK, 1.1f, 0.45f);
            if (((int) pass[0] / 8) % 3 == 0) EffectUtils.playSoundHolderAt(level, new Vec3(gx, gy, gz), SoundEvents.GENERIC_EXPLODE, 0.55f, 0.3f);
            ScreenShake.addShakeFrom(0.3, 6, new Vec3(gx, gy, gz), 50);
            // A gentle random nudge to everything within 24 blocks of the front, every tick.
            pushEntities(level, new Vec3(px[0], gy, pz[0]), 24);
            // The task ends only when all steps are laid and every queued full-size cut is done,
            // which is about 8 ticks after the last narrow step.
            if (pass[0] >= length && front.isEmpty()) {
                EffectUtils.playSoundHolderAt(level, new Vec3(gx, gy, gz), SoundEvents.GENERIC_EXPLODE, 1.2f, 0.25f);
                t.cancel();
            }
        });
    }

    /** Rounded cross-section perpendicular to travel, with lava and deepslate rubble
     *  on the floor and in the outer walls. */
    private static void carveSegment(final ServerLevel level, final double cx, final double cz,
                                     final double ang, final double u, final double maxHalf, final int maxDepth,
                                     final List<BlockPos> debris) {
        // half-width and depth both peak in the middle of the rift
        final double halfW = 0.966 + (maxHalf - 0.966) * Math.sin(Math.PI * u);
        // Depth runs from 5 at the ends to maxDepth in the middle. For 41 at u = 0.25, 0.707^0.8
        // is about 0.758, giving about 32.3. A maxDepth below 5 would make the middle shallower
        // than the ends.
        final double halfD = 5 + (maxDepth - 5) * Math.pow(Math.sin(Math.PI * u), 0.8);
        // A unit vector at right angles to the direction of travel (cos ang, sin ang); offsets
        // along it span the cross-section.
        final double ux = -Math.sin(ang), uz = Math.cos(ang); // perpendicular to travel
        final int reach = (int) Math.ceil(halfW);
        for (int off = -reach; off <= reach; off++) {
            final double a = Math.abs(off);
            // Integer offsets up to ceil(halfW) are tried, and any beyond the real half-width are
            // dropped.
            if (a > halfW) continue;
            final double rr = a / Math.max(0.001, halfW);
            // A parabolic profile: depth is halfD at the centre and falls to 0 at the edge. With
            // halfD 32.3 and rr 0.5 it is round(24.2) = 24.
            final int depth = (int) Math.round(halfD * (1 - rr * rr));
            // Edge columns whose depth rounds to 0 are left untouched.
            if (depth <= 0) continue;
            final int x = (int) Math.floor(cx + ux * off);
            final int z = (int) Math.floor(cz + uz * off);
            // Read before digging, so a second cut at the same spot starts from the already
            // lowered surface and goes deeper.
            final int surf = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            for (int y = surf; y > surf - depth; y--) {
                final BlockPos p = new BlockPos(x, y, z);
                final BlockState bs = level.getBlockState(p);
                if (bs.isAir() || bs.is(Blocks.BEDROCK)) continue;
                final boolean bottom = y == surf - depth + 1;
                // Lava is possible only on the floor of columns deeper than 14 (8%). Otherwise the
                // floor gets 15% cobbled deepslate, and the outer 40% of the wall gets 5%
                // deepslate.
                if (bottom && depth > 14 && EffectUtils.threadRandom().nextDouble() < 0.08) {
                    level.setBlockAndUpdate(p, Blocks.LAVA.defaultBlockState());
                } else if (bottom && EffectUtils.threadRandom().nextDouble() < 0.15) {
                    level.setBlockAndUpdate(p, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
                } else if (!bottom && rr > 0.6 && EffectUtils.threadRandom().nextDouble() < 0.05) {
                    level.setBlockAndUpdate(p, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
                } else {
                    level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                }
            }
            // Only the centre column is recorded, at its surface height before this cut, so the
            // pool holds points along the crack's middle.
            if (off == 0 && debris != null) debris.add(new BlockPos(x, surf, z));
        }
    }

    /**
     * Throws one or two surface blocks from 2 to 4 blocks away inward toward the given position.
     * The x and z offsets each draw their own radius, so the sources lie in a rough ring rather
     * than on a circle. These blocks have no entity damage set.
     */
    private static void scatterDebris(final ServerLevel level, final BlockPos at) {
        for (int i = 0, n = 1 + EffectUtils.threadRandom().nextInt(2); i < n; i++) {
            final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
            final int x = at.getX() + (int) Math.round(Math.cos(ang) * (2 + EffectUtils.threadRandom().nextInt(3)));
            final int z = at.getZ() + (int) Math.round(Math.sin(ang) * (2 + EffectUtils.threadRandom().nextInt(3)));
            final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            final BlockPos p = new BlockPos(x, y, z);
            final BlockState bs = level.getBlockState(p);
            if (bs.isAir() || bs.is(Blocks.BEDROCK) || !bs.isSolid()) continue;
            final FallingBlockEntity f = FallingBlockEntity.fall(level, p, bs);
            f.dropItem = false;
            // Inward speed is 0.12 per block of offset, for example 0.36 from 3 blocks away, with
            // a fixed lift of 0.25.
            f.setDeltaMovement((at.getX() - x) * 0.12, 0.25, (at.getZ() - z) * 0.12);
        }
    }

    /**
     * Adds a small random sideways push and a 0.12 lift to every living entity in a box that
     * reaches 24 blocks out and 24 up and down.
     */
    private static void pushEntities(final ServerLevel level, final Vec3 c, final double range) {
        final AABB box = new AABB(c.x - range, c.y - 24, c.z - range, c.x + range, c.y + 24, c.z + range);
        for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, x -> !x.isRemoved())) {
            e.addDeltaMovement(new Vec3((EffectUtils.threadRandom().nextDouble() - 0.5) * 0.3, 0.12, (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.3));
            e.syncVelocity = true;
        }
    }

    // ===================== Volcano =====================

    /** Volcano: a cone grows ~65 blocks from the player, one layer every two ticks, then gets
     *  a lava crater on top and erupts. */
    public static void volcano(final ServerLevel level, final ServerPlayer context, final DonationEvent donation) {
        final int streak = donation.streak();
        // Base radius is 36 + streak, capped at 42 from streak 6 on.
        final int baseRadius = Math.min(42, 36 + streak);
        // Cone height is 56 + 2 * streak, capped at 66 from streak 5 on; at one layer every 2
        // ticks, 56 layers take 112 ticks.
        final int coneHeight = Math.min(66, 56 + streak * 2);
        final double ang0 = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
        // The cone centre is 65 blocks from the player in a random direction.
        final int gx = (int) Math.floor(context.getX() + Math.cos(ang0) * 65);
        final int gz = (int) Math.floor(context.getZ() + Math.sin(ang0) * 65);
        // The median ground height, so a single tree or pit under the centre does not set the
        // base.
        final int baseY = surfaceMedianHeight(level, gx, gz, baseRadius);
        final BlockPos center = new BlockPos(gx, baseY, gz);
        ExplosionTracker.detonateCurrent(level, gx + 0.5, baseY, gz + 0.5, "volcano cone");
        EffectUtils.playSoundHolderAt(level, context.position(), SoundEvents.GENERIC_EXPLODE, 1.2f, 0.25f);
        ScreenShake.addShakeFrom(0.5, 16, Vec3.atCenterOf(center), 110);
        final int[] layer = {0};
        // One seed drives the jagged edges of both the cone and the crater, so every run has its
        // own shape.
        final long ringPhase = EffectUtils.threadRandom().nextLong();
        Scheduler.scheduleRepeating(0, 2, t -> {
            // The layer count is checked before building, so layers 0 to coneHeight - 1 are built.
            // The run after that lays the crater and starts the eruption in the same tick, then
            // cancels.
            if (layer[0] >= coneHeight) {
                layLavaCrater(level, center, coneHeight, 7, 9, ringPhase);
                erupt(level, center, coneHeight, baseRadius, 7, streak);
                t.cancel();
                return;
            }
            growVolcanoCone(level, center, layer[0], baseRadius, coneHeight, 7, ringPhase);
            // The basalt break sound marks every tenth layer at the height being built.
            if (layer[0] % 10 == 0) EffectUtils.playSoundAt(level, Vec3.atCenterOf(center.above(layer[0])), SoundEvents.BASALT_BREAK, 1.4f, 0.4f);
            EffectUtils.spawnParticles(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, center.getX() + 0.5, center.getY() + layer[0] + 1, center.getZ() + 0.5, 10, baseRadius * 0.4, 1.0, baseRadius * 0.4, 0.03);
            layer[0]++;
        });
    }

    /** Base height for the cone: median of the center and 16 points on a ring around it. */
    private static int surfaceMedianHeight(final ServerLevel level, final int x, final int z, final int radius) {
        // Seventeen samples: the centre and 16 points on a ring at 0.6 of the radius, which is
        // 21.6 blocks for radius 36.
        final List<Integer> hs = new ArrayList<>();
        hs.add(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
        for (int k = 0; k < 16; k++) {
            final double ang = k * (Math.PI * 2 / 16);
            hs.add(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + (int) Math.round(Math.cos(ang) * radius * 0.6), z + (int) Math.round(Math.sin(ang) * radius * 0.6)));
        }
        final int[] sorted = hs.stream().mapToInt(Integer::intValue).sorted().toArray();
        // Index 8 of 17 sorted values is the true median. Subtracting 1 turns the heightmap's
        // first free y into the top block's y, so layer 0 replaces that surface.
        return sorted[sorted.length / 2] - 1;
    }

    /**
     * Here baseRadius is the bottom width and r0 the width at the top. With 36, 7 and height 56:
     * layer 0 gives 36, layer 28 gives 7 + 29 * 0.5^1.35, about 18.4, and layer 55 about 7.1.
     */
    private static double interpolateRadius(final int layer, final int baseRadius, final int totalHeight, final int r0) {
        return r0 + (baseRadius - r0) * Math.pow(1.0 - layer / (double) totalHeight, 1.35); // fuller midsection, tapered cap
    }

    private static void growVolcanoCone(final ServerLevel level, final BlockPos center, final int layer,
                                        final int r0, final int totalHeight, final int craterR, final long ringPhase) {
        // growVolcanoCone's r0 is the base radius and craterR the top width, passed in the order
        // interpolateRadius expects.
        double radius = interpolateRadius(layer, r0, totalHeight, craterR);
        // hollow shell: only the outer 4 blocks are filled (7 on the lowest layers)
        final double inner = Math.max(0.0, radius - (layer < 3 ? 7.0 : 4.0));
        // The square scanned reaches 1.5 beyond the smooth radius.
        final int extent = (int) Math.ceil(radius + 1.5);
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                final double dist = Math.sqrt(dx * dx + dz * dz);
                // jagged low-frequency shards so the slope reads as rock, not a plastic cone
                final double ragged = radius + (1.6 * Math.sin(Math.atan2(dz, dx) * 3 + ringPhase % 61)
                    * Math.sin(layer * 0.35 + ringPhase % 17) + 0.9 * Math.sin(Math.atan2(dz, dx) * 7 + ringPhase % 23));
                if (dist > ragged || dist < inner) continue;
                final BlockPos p = center.offset(dx, layer, dz);
                // Bedrock is never replaced.
                if (level.getBlockState(p).is(Blocks.BEDROCK)) continue;
                level.setBlockAndUpdate(p, pickVolcanoBlock(layer, totalHeight).defaultBlockState());
                // fill the gap below down to solid ground (at most 28 blocks)
                BlockPos under = p.below();
                for (int col = 0; col < 28; col++) {
                    final BlockState below = level.getBlockState(under);
                    if (below.is(Blocks.BEDROCK) || (!below.isAir() && below.isSolid())) break;
                    level.setBlockAndUpdate(under, pickVolcanoBlock(Math.max(0, layer - 1), totalHeight).defaultBlockState());
                    under = under.below();
                }
            }
        }
    }

    /**
     * Picks the block for one cell at random by relative height. Above 80% of the height it is 40%
     * blackstone, 30% basalt, 18% netherrack and 12% magma; below, 50% netherrack, 28% blackstone,
     * 15% basalt and 7% magma. For height 56 the upper mix starts at layer 45.
     */
    private static Block pickVolcanoBlock(final int layer, final int totalHeight) {
        final double h = (double) layer / totalHeight;
        final double roll = EffectUtils.threadRandom().nextDouble();
        if (h > 0.8) return roll < 0.4 ? Blocks.BLACKSTONE : roll < 0.7 ? Blocks.BASALT : roll < 0.88 ? Blocks.NETHERRACK : Blocks.MAGMA_BLOCK;
        return roll < 0.5 ? Blocks.NETHERRACK : roll < 0.78 ? Blocks.BLACKSTONE : roll < 0.93 ? Blocks.BASALT : Blocks.MAGMA_BLOCK;
    }

    /** Final crater: a bowl carved into the summit with a magma/blackstone lining and a lava
     *  pool in its two lowest layers. */
    private static void layLavaCrater(final ServerLevel level, final BlockPos center, final int i,
                                      final int craterR, final int craterH, final long ringPhase) {
        // Passed coneHeight, the summit is one block above the top built layer, so depth 0 is a
        // rim laid on top of the cone.
        final BlockPos summit = center.above(i);
        for (int depth = 0; depth <= craterH; depth++) {
            // The bowl narrows with depth: radius 8 at the rim (craterR 7 plus 1), about 5.69 at
            // depth 4 and 2.8 at the bottom (depth 9).
            final double half = (craterR + 1) * (1 - 0.65 * ((double) depth / craterH));
            final int extent = (int) Math.ceil(half + 1.5);
            for (int dx = -extent; dx <= extent; dx++) for (int dz = -extent; dz <= extent; dz++) {
                final double dist = Math.sqrt(dx * dx + dz * dz);
                // Only the rim layer is jagged, by up to 1.1 blocks.
                final double ragged = half + (depth == 0 ? 1.1 * Math.sin(Math.atan2(dz, dx) * 5 + ringPhase % 43) : 0.0);
                if (dist > ragged) continue;
                final BlockPos p = summit.offset(dx, -depth, dz);
                // Cells more than 1.3 inside the edge are cleared, except on the bottom layer. The
                // outer band and the whole bottom become 35% magma and 65% blackstone.
                if (dist <= half - 1.3 && depth != craterH) { // hollow the bowl, line walls and floor
                    level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                } else {
                    level.setBlockAndUpdate(p, EffectUtils.threadRandom().nextDouble() < 0.35 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState());
                }
            }
        }
        // The two layers above the floor get lava discs one block narrower than the bowl: about
        // 2.96 at depth 7 and 2.38 at depth 8. Since the hollow stops 1.3 in, the lava also takes
        // a thin edge of the lining.
        for (int depth = craterH - 2; depth < craterH; depth++) {
            final double half = (craterR + 1) * (1 - 0.65 * ((double) depth / craterH)) - 1.0;
            final int extent = (int) Math.ceil(half);
            for (int dx = -extent; dx <= extent; dx++) for (int dz = -extent; dz <= extent; dz++) {
                if (dx * dx + dz * dz <= half * half) level.setBlockAndUpdate(summit.offset(dx, -depth, dz), Blocks.LAVA.defaultBlockState());
            }
        }
    }

    /** The eruption: an opening blast, then for a while lava and smoke plumes, rising ash
     *  clouds, volcanic bombs, flying lava blobs, magma shots that turn into lava where they land,
     *  lava spots down the slope, periodic big bursts and lightning over the vent. */
    private static void erupt(final ServerLevel level, final BlockPos center, final int height,
                              final int baseRadius, final int craterR, final int streak) {
        // One block below the crater's top layer, which lies in the cleared part of the bowl, so
        // the vent starts in open air.
        final BlockPos vent = center.above(height - 1);
        final Vec3 ventPos = Vec3.atCenterOf(vent);
        EffectUtils.playSoundHolderAt(level, ventPos, SoundEvents.GENERIC_EXPLODE, 2.6f, 0.2f);
        EffectUtils.playSoundAt(level, ventPos, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4f, 0.4f);
        ScreenShake.addShakeFrom(0.9, 36, ventPos, 130);
        final List<BlockPos> lipLava = new ArrayList<>();
        // Eight lava sources around the rim, about 45 degrees apart with up to 0.3 rad jitter, at
        // distance craterR + 1 on the rim layer; they replace whatever is there.
        for (int k = 0; k < 8; k++) {
            final double ang = k * (Math.PI / 4) + EffectUtils.threadRandom().nextDouble() * 0.3;
            final BlockPos p = vent.offset((int) Math.round(Math.cos(ang) * (craterR + 1)), 1,
                (int) Math.round(Math.sin(ang) * (craterR + 1)));
            level.setBlockAndUpdate(p, Blocks.LAVA.defaultBlockState());
            lipLava.add(p);
        }
        EffectUtils.spawnParticles(level, ParticleTypes.LAVA, ventPos.x, ventPos.y + 2.0, ventPos.z, 250, 2.5, 3.0, 2.5, 1.2);
        EffectUtils.spawnParticles(level, ParticleTypes.EXPLOSION, ventPos.x, ventPos.y + 2.0, ventPos.z, 8, 2.0, 2.0, 2.0, 0.1);
        // An opening volley of 36 tries from 2 to 5 blocks above the vent; occupied cells are
        // skipped. The mix is 60% magma, 25% netherrack and 15% blackstone, launched at 1.8 to 3.0
        // upward.
        for (int k = 0; k < 36; k++) {
            final BlockPos p = vent.above(2 + EffectUtils.threadRandom().nextInt(4));
            if (!level.getBlockState(p).isAir()) continue;
            final double roll = EffectUtils.threadRandom().nextDouble();
            final FallingBlockEntity f = FallingBlockEntity.fall(level, p,
                (roll < 0.6 ? Blocks.MAGMA_BLOCK : roll < 0.85 ? Blocks.NETHERRACK : Blocks.BLACKSTONE).defaultBlockState());
            f.dropItem = false;
            f.setHurtsEntities(4f, 60);
            final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
            final double speed = 0.4 + EffectUtils.threadRandom().nextDouble() * 1.2;
            f.setDeltaMovement(Math.cos(ang) * speed, 1.8 + EffectUtils.threadRandom().nextDouble() * 1.2, Math.sin(ang) * speed);
        }
        // Eruption length in ticks: 500 + 40 * streak, so 620 for streak 3.
        final int duration = 500 + streak * 40;
        final int[] tick = {0};
        // Tick of the first big burst; each burst sets the next one.
        final int[] nextBurst = {30};
        // Each of these pairs of lists is index-aligned: entry k of the displays or shots belongs
        // to entry k of its motion or position list, so adding and removing must always happen in
        // both together.
        final List<Display.BlockDisplay> ashClouds = new ArrayList<>();
        final List<double[]> ashMotion = new ArrayList<>();            // {x, y, z, vx, vz, age, size}
        final List<FallingBlockEntity> magmaShots = new ArrayList<>();
        final List<Vec3> magmaLastPos = new ArrayList<>();
        // Once a falling-lava throw fails, this stays set for the rest of the eruption.
        final boolean[] lavaRejected = {false};
        final List<Display.BlockDisplay> lavaBlobs = new ArrayList<>();
        final List<double[]> lavaBlobMotion = new ArrayList<>();       // {x, y, z, vx, vy, vz}
        Scheduler.scheduleRepeating(0, 1, t -> {
            // The whole tick runs in a try block, so an exception logs a warning and skips only
            // the rest of that tick; the task runs again next tick.
            try {
                final int now = tick[0]++;
                // At the end, ash clouds and lava blobs are discarded. Magma shots still in flight
                // are dropped from tracking and land without turning into lava.
                if (now >= duration) {
                    for (final Display.BlockDisplay display : ashClouds) {
                        DisplayRegistry.unregister(display);
                    }
                    ashClouds.clear();
                    for (final Display.BlockDisplay display : lavaBlobs) {
                        DisplayRegistry.unregister(display);
                    }
                    lavaBlobs.clear();
                    lavaBlobMotion.clear();
                    EffectUtils.spawnParticles(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, ventPos.x, ventPos.y + 3.0, ventPos.z, 40, 3.0, 6.0, 3.0, 0.01);
                    t.cancel();
                    return;
                }
                EffectUtils.spawnParticles(level, ParticleTypes.LAVA, ventPos.x, ventPos.y + 1.0, ventPos.z, 110, 1.6, 1.2, 1.6, 0.9);
                EffectUtils.spawnParticles(level, ParticleTypes.FLAME, ventPos.x, ventPos.y + 3.0, ventPos.z, 45, 1.2, 4.0, 1.2, 0.45);
                EffectUtils.spawnParticles(level, ParticleTypes.DRIPPING_LAVA, ventPos.x, ventPos.y + 5.0, ventPos.z, 25, 2.5, 3.0, 2.5, 0.1);
                if (now % 3 == 0) {
                    // Smoke heights cycle with the tick, 6 to 35 and 12 to 51 above the vent, so
                    // the plume looks taller than one spawn point.
                    EffectUtils.spawnParticles(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, ventPos.x, ventPos.y + 6.0 + now % 30, ventPos.z, 10, 2.0, 8.0, 2.0, 0.02);
                    EffectUtils.spawnParticles(level, ParticleTypes.LARGE_SMOKE, ventPos.x, ventPos.y + 12.0 + now % 40, ventPos.z, 8, 4.0, 5.0, 4.0, 0.01);
                }
                // rising ash clouds made of concrete block displays
                if (now % 3 == 0 && ashClouds.size() < 36) {
                    final Block block = EffectUtils.threadRandom().nextDouble() < 0.6 ? Blocks.CONCRETE.gray() : Blocks.CONCRETE.black();
                    final Display.BlockDisplay display = DisplayFx.spawnBlockDisplay(level,
                        ventPos.add((EffectUtils.threadRandom().nextDouble() - 0.5) * 2.0, 1.0, (EffectUtils.threadRandom().nextDouble() - 0.5) * 2.0),
                        block.defaultBlockState());
                    // Only a display that spawned gets motion state, which keeps the two lists
                    // aligned.
                    if (display != null) {
                        DisplayFx.applyOptions(display, new DisplayFx.DisplayOptions()
                            .setBrightness(new Brightness(4, 10))
                            .setBillboard(Display.BillboardConstraints.FIXED)
                            .setViewRange(24.0f));
                        ashClouds.add(display);
                        // The motion starts with the spawn position, a sideways drift of up to
                        // 0.07 per tick in x and z, age 0 and a base size of 1.0 to 1.6.
                        ashMotion.add(new double[]{display.getX(), display.getY(), display.getZ(),
                            (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.14, (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.14, 0.0,
                            1.0 + EffectUtils.threadRandom().nextDouble() * 0.6});
                    }
                }
                // Walks backward so removing entry k does not skip the next one.
                for (int k = ashClouds.size() - 1; k >= 0; k--) {
                    final Display.BlockDisplay display = ashClouds.get(k);
                    final double[] m = ashMotion.get(k);
                    if (!display.isRemoved()) {
                        final double age = m[5];
                        m[5] = age + 1.0;
                        // The age goes up before it is used, so a cloud moves for 140 ticks after
                        // its first. It rises 0.32 - 0.0012 * age per tick, about 0.319 at first
                        // and 0.152 at the end, about 33 blocks in all.
                        if (age <= 140.0) {
                            m[0] += m[3];
                            m[1] += 0.32 - m[5] * 0.0012;
                            m[2] += m[4];
                            display.setPos(m[0], m[1], m[2]);
                            // The size grows by age / 55: at age 110 a cloud is three times its
                            // base size.
                            final float size = (float) (m[6] * (1.0 + m[5] / 55.0));
                            // The negative half-size offset keeps the scaled block centred on the
                            // entity position.
                            DisplayFx.setTransform(display, DisplayFx.uniformTransform(new Vector3f(-size / 2.0F, -size / 2.0F, -size / 2.0F), size), 3);
                            continue;
                        }
                    }
                    // Reached when the display was removed elsewhere or has aged out; both cases
                    // drop it from both lists.
                    DisplayRegistry.unregister(display);
                    ashClouds.remove(k);
                    ashMotion.remove(k);
                }
                final Vec3 mouth = Vec3.atCenterOf(vent.above(1));
                EffectUtils.spawnParticles(level, ParticleTypes.LAVA, mouth.x, mouth.y, mouth.z, 70, 1.3, 2.6, 1.3, 0.7);
                EffectUtils.spawnParticles(level, ParticleTypes.FLAME, mouth.x, mouth.y, mouth.z, 45, 1.0, 2.2, 1.0, 0.5);
                EffectUtils.spawnParticles(level, ParticleTypes.LARGE_SMOKE, mouth.x, mouth.y + 1.5, mouth.z, 26, 1.1, 2.0, 1.1, 0.18);
                EffectUtils.spawnParticles(level, ParticleTypes.DRIPPING_LAVA, mouth.x, mouth.y, mouth.z, 30, 1.6, 1.4, 1.6, 0.3);
                // volcanic bombs
                final int bombs = 16 + EffectUtils.threadRandom().nextInt(8);
                for (int k = 0; k < bombs; k++) {
                    final BlockPos p = vent.above(2 + EffectUtils.threadRandom().nextInt(3));
                    if (!level.getBlockState(p).isAir()) continue;
                    final double roll = EffectUtils.threadRandom().nextDouble();
                    final FallingBlockEntity f = FallingBlockEntity.fall(level, p,
                        (roll < 0.6 ? Blocks.MAGMA_BLOCK : roll < 0.85 ? Blocks.NETHERRACK : Blocks.BLACKSTONE).defaultBlockState());
                    f.dropItem = false;
                    f.setHurtsEntities(3f, 40);
                    final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                    final double speed = 0.4 + EffectUtils.threadRandom().nextDouble() * 1.3;
                    f.setDeltaMovement(Math.cos(ang) * speed, 2.8 + EffectUtils.threadRandom().nextDouble() * 1.4, Math.sin(ang) * speed);
                }
                // flying lava blobs as block displays
                final int blobs = 3 + EffectUtils.threadRandom().nextInt(3);
                // At most 48 lava blobs in flight at once.
                for (int k = 0; k < blobs && lavaBlobs.size() < 48; k++) {
                    final Display.BlockDisplay display = DisplayFx.spawnBlockDisplay(level,
                        ventPos.add((EffectUtils.threadRandom().nextDouble() - 0.5) * 1.5, 1.5, (EffectUtils.threadRandom().nextDouble() - 0.5) * 1.5),
                        Blocks.LAVA.defaultBlockState());
                    if (display == null) continue;
                    final float size = 0.5F + EffectUtils.threadRandom().nextFloat() * 0.8F;
                    DisplayFx.applyOptions(display, new DisplayFx.DisplayOptions()
                        .setBrightness(new Brightness(15, 15))
                        .setBillboard(Display.BillboardConstraints.FIXED)
                        .setViewRange(48.0f));
                    DisplayFx.setTransform(display, DisplayFx.uniformTransform(new Vector3f(-size / 2.0F, -size / 2.0F, -size / 2.0F), size), 1);
                    final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                    final double speed = 0.35 + EffectUtils.threadRandom().nextDouble() * 1.1;
                    lavaBlobs.add(display);
                    // {x, y, z, vx, vy, vz}: horizontal speed 0.35 to 1.45 in a random direction
                    // and upward speed 1.2 to 2.1.
                    lavaBlobMotion.add(new double[]{display.getX(), display.getY(), display.getZ(), Math.cos(ang) * speed,
                        1.2 + EffectUtils.threadRandom().nextDouble() * 0.9, Math.sin(ang) * speed});
                }
                // magma shots that turn into lava where they land
                final int shots = 7 + EffectUtils.threadRandom().nextInt(5);
                // 7 to 11 magma shots per tick while fewer than 90 are tracked. They are tracked
                // so their landing spot can turn to lava.
                for (int k = 0; k < shots && magmaShots.size() < 90; k++) {
                    final BlockPos p = vent.above(3 + EffectUtils.threadRandom().nextInt(3));
                    if (!level.getBlockState(p).isAir()) continue;
                    final FallingBlockEntity f = FallingBlockEntity.fall(level, p, Blocks.MAGMA_BLOCK.defaultBlockState());
                    f.dropItem = false;
                    final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                    final double speed = 0.6 + EffectUtils.threadRandom().nextDouble() * 1.5;
                    f.setDeltaMovement(Math.cos(ang) * speed, 2.4 + EffectUtils.threadRandom().nextDouble() * 1.4, Math.sin(ang) * speed);
                    magmaShots.add(f);
                    magmaLastPos.add(f.position());
                }
                // falling lava, switched off for good once the game rejects it
                if (!lavaRejected[0]) {
                    // Two or three falling lava blocks per tick.
                    final int drops = 2 + EffectUtils.threadRandom().nextInt(2);
                    for (int k = 0; k < drops; k++) {
                        final BlockPos p = vent.above(3 + EffectUtils.threadRandom().nextInt(3));
                        if (!level.getBlockState(p).isAir()) continue;
                        try {
                            final FallingBlockEntity f = FallingBlockEntity.fall(level, p, Blocks.LAVA.defaultBlockState());
                            f.dropItem = false;
                            final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                            final double speed = 0.5 + EffectUtils.threadRandom().nextDouble() * 1.2;
                            f.setDeltaMovement(Math.cos(ang) * speed, 1.5 + EffectUtils.threadRandom().nextDouble() * 1.0, Math.sin(ang) * speed);
                        } catch (final Throwable e) {
                            // The flag stops all later lava throws; magma shots and lava blobs
                            // still carry lava to the ground.
                            lavaRejected[0] = true;
                            MineControl.LOGGER.warn("volcano: falling LAVA rejected by this MC version ({}) \u2014 magma-convert shots carry the lava rain",
                                e.toString());
                            break;
                        }
                    }
                }
                for (int k = magmaShots.size() - 1; k >= 0; k--) {
                    final FallingBlockEntity shot = magmaShots.get(k);
                    // A removed shot is treated as landed. Its last recorded position, and the
                    // cells just below and above it, are checked, and the first one holding magma
                    // becomes lava. If none does, the shot is only dropped from tracking.
                    if (shot.isRemoved()) {
                        final BlockPos landed = BlockPos.containing(magmaLastPos.get(k));
                        for (final BlockPos p : new BlockPos[]{landed, landed.below(), landed.above()}) {
                            if (level.getBlockState(p).is(Blocks.MAGMA_BLOCK)) {
                                level.setBlockAndUpdate(p, Blocks.LAVA.defaultBlockState());
                                break;
                            }
                        }
                        magmaShots.remove(k);
                        magmaLastPos.remove(k);
                    } else {
                        final Vec3 at = shot.position();
                        // Updated every tick, so after removal the stored spot is at most one tick
                        // old.
                        magmaLastPos.set(k, at);
                        EffectUtils.spawnParticles(level, ParticleTypes.LAVA, at.x, at.y + 0.4, at.z, 3, 0.15, 0.15, 0.15, 0.05);
                        EffectUtils.spawnParticles(level, ParticleTypes.FLAME, at.x, at.y + 0.4, at.z, 2, 0.1, 0.1, 0.1, 0.02);
                        // The counter has already gone up this tick, so this parity is that of now
                        // + 1; drips appear every other tick.
                        if ((tick[0] & 1) == 0) {
                            EffectUtils.spawnParticles(level, ParticleTypes.DRIPPING_LAVA, at.x, at.y + 0.3, at.z, 2, 0.2, 0.2, 0.2, 0.0);
                        }
                    }
                }
                for (int k = lavaBlobs.size() - 1; k >= 0; k--) {
                    final Display.BlockDisplay display = lavaBlobs.get(k);
                    final double[] m = lavaBlobMotion.get(k);
                    // Blob motion is integrated by hand: position moves by velocity, then gravity
                    // takes 0.08 per tick off the upward speed.
                    m[0] += m[3];
                    m[1] += m[4];
                    m[2] += m[5];
                    m[4] -= 0.08;
                    final BlockPos at = BlockPos.containing(m[0], m[1], m[2]);
                    // A blob lands only while falling and once it is inside a non-air cell; below
                    // the world's minimum y plus 1 it is discarded as well.
                    final boolean landed = m[4] < 0.0 && !level.getBlockState(at).isAir();
                    if (!landed && !(m[1] < level.getMinY() + 1)) {
                        display.teleportTo(m[0], m[1], m[2]);
                        EffectUtils.spawnParticles(level, ParticleTypes.DRIPPING_LAVA, m[0], m[1], m[2], 2, 0.15, 0.15, 0.15, 0.0);
                        if ((tick[0] & 1) == 0) {
                            EffectUtils.spawnParticles(level, ParticleTypes.FLAME, m[0], m[1], m[2], 1, 0.1, 0.1, 0.1, 0.01);
                        }
                    } else {
                        DisplayRegistry.unregister(display);
                        lavaBlobs.remove(k);
                        lavaBlobMotion.remove(k);
                        // Lava goes into the cell above the hit, and only if that cell is air.
                        final BlockPos above = at.above();
                        if (level.getBlockState(above).isAir()) {
                            level.setBlockAndUpdate(above, Blocks.LAVA.defaultBlockState());
                        }
                        EffectUtils.spawnParticles(level, ParticleTypes.LAVA, m[0], m[1] + 0.5, m[2], 22, 0.8, 0.5, 0.8, 0.25);
                        EffectUtils.spawnParticles(level, ParticleTypes.LARGE_SMOKE, m[0], m[1] + 0.6, m[2], 6, 0.5, 0.4, 0.5, 0.03);
                        EffectUtils.playSoundAt(level, new Vec3(m[0], m[1], m[2]), SoundEvents.LAVA_EXTINGUISH, 0.7f,
                            0.7f + EffectUtils.threadRandom().nextFloat() * 0.4f);
                    }
                }
                // lava spots down the slope
                if (now % 20 == 5) {
                    for (int k = 0; k < 3; k++) {
                        final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                        final double dist = craterR + 2 + EffectUtils.threadRandom().nextDouble() * (baseRadius * 1.4);
                        final int x = (int) Math.round(center.getX() + Math.cos(ang) * dist);
                        final int z = (int) Math.round(center.getZ() + Math.sin(ang) * dist);
                        final BlockPos p = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                        if (level.getBlockState(p).isAir()) {
                            level.setBlockAndUpdate(p, Blocks.LAVA.defaultBlockState());
                        }
                    }
                }
                // big burst every 60-109 ticks
                if (now == nextBurst[0]) {
                    // The next burst comes 60 to 109 ticks later.
                    nextBurst[0] = now + 60 + EffectUtils.threadRandom().nextInt(50);
                    EffectUtils.playSoundHolderAt(level, ventPos, SoundEvents.GENERIC_EXPLODE, 2.2f, 0.25f);
                    EffectUtils.spawnParticles(level, ParticleTypes.LAVA, ventPos.x, ventPos.y + 2.0, ventPos.z, 200, 2.5, 2.5, 2.5, 1.1);
                    EffectUtils.spawnParticles(level, ParticleTypes.FLAME, ventPos.x, ventPos.y + 4.0, ventPos.z, 80, 2.5, 5.0, 2.5, 0.55);
                    final int count = 30 + EffectUtils.threadRandom().nextInt(15);
                    for (int k = 0; k < count; k++) {
                        final BlockPos p = vent.above(2 + EffectUtils.threadRandom().nextInt(4));
                        if (!level.getBlockState(p).isAir()) continue;
                        final double roll = EffectUtils.threadRandom().nextDouble();
                        // Any roll below 0.35 is also below 0.65, so a tracked block is always
                        // magma; tracking stops adding once 60 shots are tracked.
                        final boolean tracked = roll < 0.35 && magmaShots.size() < 60;
                        final Block block = roll < 0.65 ? Blocks.MAGMA_BLOCK : roll < 0.88 ? Blocks.NETHERRACK : Blocks.BLACKSTONE;
                        final FallingBlockEntity f = FallingBlockEntity.fall(level, p, block.defaultBlockState());
                        f.dropItem = false;
                        f.setHurtsEntities(4f, 60);
                        final double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                        final double speed = 0.4 + EffectUtils.threadRandom().nextDouble() * 1.2;
                        f.setDeltaMovement(Math.cos(ang) * speed, 2.2 + EffectUtils.threadRandom().nextDouble() * 1.2, Math.sin(ang) * speed);
                        if (tracked && block == Blocks.MAGMA_BLOCK) {
                            magmaShots.add(f);
                            magmaLastPos.add(f.position());
                        }
                    }
                }
                // visual-only lightning in the plume
                if (now % 80 == 20) {
                    final LightningBolt bolt = EffectUtils.spawnTagged(level, EntityTypes.LIGHTNING_BOLT,
                        ventPos.x + (EffectUtils.threadRandom().nextDouble() - 0.5) * 12.0,
                        ventPos.y + 8.0 + EffectUtils.threadRandom().nextDouble() * 8.0,
                        ventPos.z + (EffectUtils.threadRandom().nextDouble() - 0.5) * 12.0);
                    if (bolt != null) {
                        // Visual-only bolts show and sound but do not set fire or deal damage.
                        bolt.setVisualOnly(true);
                    }
                }
            } catch (final Throwable e) {
                MineControl.LOGGER.warn("volcano tick failed: {}", e.toString());
            }
        });
    }

    // ===================== Tornado =====================

    private static final int DEBRIS_PERIOD = (int) Math.round(15 * 1.0);
    /**
     * These round to 15 and 60. The tornado throws wall blocks on ticks that leave remainder 7 by
     * DEBRIS_PERIOD, and surface blocks on ticks that leave remainder 1 by GUST_PERIOD.
     */
    private static final int GUST_PERIOD = (int) Math.round(60 * 1.0);

    /** Tornado: forms ~70 blocks from the player and follows a player, drawn as a particle
     *  funnel with orbiting block displays; it rips up surface blocks and turns rain and thunder
     *  on while it lasts (and off afterwards if it turned them on). For the last 120 ticks it
     *  wanders off. */
    public static void tornado(final ServerLevel level, final ServerPlayer context, final DonationEvent donation) {
        // Lifetime in ticks: 600 + 60 * streak.
        final int duration = 600 + donation.streak() * 60;
        final double startAng = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
        // The core starts 70 blocks from the player in a random direction; these arrays hold its
        // moving position between ticks.
        final double[] fx = {context.getX() + Math.cos(startAng) * 70};
        final double[] fz = {context.getZ() + Math.sin(startAng) * 70};
        ExplosionTracker.detonateCurrent(level, fx[0], context.getY(), fz[0], "tornado forms");
        // A heading that drifts by up to 0.1 rad each tick and adds a random sway to the movement.
        final double[] wander = {EffectUtils.threadRandom().nextDouble() * Math.PI * 2};
        EffectUtils.playSoundAt(level, new Vec3(fx[0], context.getY(), fz[0]), SoundEvents.BREEZE_WHIRL, 1.2f, 0.55f);
        // Records whether this call turned the storm on, so the cleanup clears only weather it
        // started.
        final boolean[] startedStorm = {false};
        try {
            final WeatherData weather = level.getWeatherData();
            // Only clear weather is changed. Rain and thunder are set for duration + 60 ticks so
            // they outlast the funnel.
            if (!weather.isRaining()) {
                startedStorm[0] = true;
                weather.setClearWeatherTime(0);
                weather.setRaining(true);
                weather.setRainTime(duration + 60);
                weather.setThundering(true);
                weather.setThunderTime(duration + 60);
            }
        } catch (final Throwable ignored) {}

        // orbiting block displays: angle, height, radius factor and size per display
        final List<Display.BlockDisplay> debris = new ArrayList<>();
        // Index k across these lists describes one display: its angle offset, height above the
        // floor, radius factor and size.
        final List<Double> debrisAngle = new ArrayList<>();
        final List<Double> debrisHeight = new ArrayList<>();
        final List<Double> debrisRadius = new ArrayList<>();
        final List<Float> debrisSize = new ArrayList<>();
        Block[] tornadoBlockPool = {Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.COBBLESTONE, Blocks.OAK_PLANKS, Blocks.HAY_BLOCK, Blocks.COARSE_DIRT};
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(fx[0]), (int) Math.floor(fz[0]));
        // Fourteen displays start 4 above the ground at the spawn point. Failed spawns are skipped
        // before anything is added, so the lists stay aligned. Heights are 2 to 28, radius factors
        // 0.45 to 0.95 and sizes 0.5 to 1.1.
        for (int i = 0; i < 14; i++) {
            final Display.BlockDisplay display = DisplayFx.spawnBlockDisplay(level, new Vec3(fx[0], groundY + 4, fz[0]),
                tornadoBlockPool[EffectUtils.threadRandom().nextInt(tornadoBlockPool.length)].defaultBlockState());
            if (display != null) {
                DisplayFx.applyOptions(display, new DisplayFx.DisplayOptions()
                    .setBrightness(new Brightness(6, 8))
                    .setBillboard(Display.BillboardConstraints.FIXED)
                    .setViewRange(4.0f));
                debris.add(display);
                debrisAngle.add(EffectUtils.threadRandom().nextDouble() * Math.PI * 2);
                debrisHeight.add(2.0 + EffectUtils.threadRandom().nextDouble() * 26.0);
                debrisRadius.add(0.45 + EffectUtils.threadRandom().nextDouble() * 0.5);
                debrisSize.add(0.5F + EffectUtils.threadRandom().nextFloat() * 0.6F);
            }
        }

        final int[] ticks = {0};
        Scheduler.scheduleRepeating(0, 1, task -> {
            final int t = ticks[0]++;
            // At the end the displays are discarded, a cloud puff marks the last position, and a
            // storm this call started is cleared with 6000 ticks of clear weather.
            if (t >= duration) {
                for (final Display.BlockDisplay display : debris) {
                    DisplayRegistry.unregister(display);
                }
                final int endY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(fx[0]), (int) Math.floor(fz[0]));
                EffectUtils.spawnParticles(level, ParticleTypes.CLOUD, fx[0], endY + 2, fz[0], 60, 4.0, 4.0, 4.0, 0.1);
                if (startedStorm[0]) {
                    try {
                        final WeatherData weather = level.getWeatherData();
                        weather.setRaining(false);
                        weather.setRainTime(0);
                        weather.setThundering(false);
                        weather.setThunderTime(0);
                        weather.setClearWeatherTime(6000);
                    } catch (final Throwable ignored) {}
                }
                task.cancel();
                return;
            }

            // The funnel turns 0.38 rad per tick.
            final double spin = t * 0.38;
            // steer toward the player
            final ServerPlayer tp = EffectUtils.firstPlayer(level);
            final double tx = tp != null ? tp.getX() : fx[0];
            final double tz = tp != null ? tp.getZ() : fz[0];
            // The distance is clamped to 0.01 so the division by it never divides by zero.
            double dx = tx - fx[0], dz = tz - fz[0], dist = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));

            wander[0] += (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.2;

            // The test is strict, so the wander-off covers the last 119 ticks, t from duration -
            // 119 to duration - 1, at 0.5 per tick along the wander heading.
            if (t > duration - 120) {
                // wander off at the end
                fx[0] += Math.cos(wander[0]) * 0.5;
                fz[0] += Math.sin(wander[0]) * 0.5;
            } else if (dist > 10) {
                fx[0] += dx / dist * 0.5 + Math.cos(wander[0]) * 0.08;
                fz[0] += dz / dist * 0.5 + Math.sin(wander[0]) * 0.08;
            } else {
                fx[0] += dx / dist * 0.12 + Math.cos(wander[0]) * 0.3;
                fz[0] += dz / dist * 0.12 + Math.sin(wander[0]) * 0.3;
            }

            final int gx = (int) Math.floor(fx[0]), gz = (int) Math.floor(fz[0]);
            // The ground under the core sets the base for every particle and display this tick.
            final double floor = level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz);

            // funnel: rings widening with height, alternating dark dust and smoke
            for (int h = 0; h < 30; h += 2) {
                final double ringR = 1.1 + h * 0.4;
                final int sides = 7 + h / 4;
                for (int s = 0; s < sides; s++) {
                    final double a = Math.PI * 2 * s / sides + spin + h * 0.2;
                    final double px = fx[0] + Math.cos(a) * ringR;
                    final double pz = fz[0] + Math.sin(a) * ringR;
                    final double py = floor + h + Math.sin(spin + s) * 0.4;
                    // Which rings get dust or smoke shifts every tick, so the bands seem to climb
                    // the funnel.
                    if ((h + t) % 3 == 0) {
                        EffectUtils.spawnParticles(level, EffectUtils.dustOptions(0x3A3A44, 2.6F), px, py, pz, 1, 0.05, 0.05, 0.05, 0.0);
                    } else {
                        EffectUtils.spawnParticles(level, ParticleTypes.LARGE_SMOKE, px, py, pz, 1, 0.08, 0.08, 0.08, 0.01);
                    }
                }
            }
            EffectUtils.spawnParticles(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()), fx[0], floor + 0.7,
                fz[0], 16, 2.8, 0.5, 2.8, 0.12);
            EffectUtils.spawnParticles(level, ParticleTypes.CLOUD, fx[0], floor + 1.2, fz[0], 4, 3.2, 0.4, 3.2, 0.04);
            for (int k = 0; k < 3; k++) {
                final double h = EffectUtils.threadRandom().nextDouble() * 30.0;
                // Gust radii use the funnel profile times 0.9 to 1.4, so some sit just outside the
                // wall.
                final double r = (1.1 + h * 0.4) * (0.9 + EffectUtils.threadRandom().nextDouble() * 0.5);
                final double a = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                EffectUtils.spawnParticles(level, ParticleTypes.SMALL_GUST, fx[0] + Math.cos(a) * r, floor + h, fz[0] + Math.sin(a) * r, 1,
                    0.3, 0.3, 0.3, 0.06);
            }
            if (t % 5 == 0) {
                EffectUtils.spawnParticles(level, ParticleTypes.GUST, fx[0], floor + 1.5, fz[0], 2, 2.6, 1.0, 2.6, 0.02);
            }
            // clouds moving tangentially around the funnel (count 0 = directional)
            for (int k = 0; k < 4; k++) {
                final double h = EffectUtils.threadRandom().nextDouble() * 30.0;
                final double r = 1.1 + h * 0.4;
                final double a = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                final double px = fx[0] + Math.cos(a) * r;
                final double pz = fz[0] + Math.sin(a) * r;
                // With count 0 the offset is taken as a direction. (-sin a, 0.06, cos a) is
                // tangent to the ring at angle a, with a slight lift, so these clouds swirl around
                // the funnel at 0.45 to 0.75.
                EffectUtils.spawnParticles(level, ParticleTypes.CLOUD, px, floor + h, pz, 0, -Math.sin(a), 0.06, Math.cos(a),
                    0.45 + EffectUtils.threadRandom().nextDouble() * 0.3);
            }
            for (int k = 0; k < debris.size(); k++) {
                final Display.BlockDisplay display = debris.get(k);
                if (display == null || display.isRemoved()) continue;
                // Height wobbles by at most 0.1 per tick and is kept within 2 to 28, inside the
                // funnel's span.
                final double h = Math.max(2.0, Math.min(28.0, debrisHeight.get(k) + Math.sin(spin * 0.3 + debrisAngle.get(k)) * 0.1));
                debrisHeight.set(k, h);
                // Each display orbits inside the wall at its own fraction (0.45 to 0.95) of the
                // funnel radius at its height. All share the spin, so they turn together.
                final double r = (1.1 + h * 0.4) * debrisRadius.get(k);
                final double a = debrisAngle.get(k) + spin;
                final float size = debrisSize.get(k);
                display.setPos(fx[0] + Math.cos(a) * r, floor + h, fz[0] + Math.sin(a) * r);
                DisplayFx.setTransform(display,
                    DisplayFx.buildTransform(new Vector3f(-size / 2.0F, -size / 2.0F, -size / 2.0F),
                        new Quaternionf().rotationXYZ((float) spin, (float) spin * 0.6F, 0.0F),
                        new Vector3f(size, size, size), null), 2);
            }

            // rip up surface blocks near the core
            if (t % 3 == 0 || t % GUST_PERIOD == 1) {
                double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                double r = EffectUtils.threadRandom().nextDouble() * 4;
                int cx = (int) Math.floor(fx[0] + Math.cos(ang) * r), cz = (int) Math.floor(fz[0] + Math.sin(ang) * r);
                int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;
                BlockPos p = new BlockPos(cx, topY, cz);
                BlockState bs = level.getBlockState(p);
                if (!bs.isAir() && !bs.is(Blocks.BEDROCK) && bs.getBlock().getExplosionResistance() < 100) {
                    // The cell is cleared first, and the falling copy starts one block higher. Its
                    // push is at right angles to the pick angle, so it flies around the core.
                    level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                    FallingBlockEntity fb = FallingBlockEntity.fall(level, p.above(), bs);
                    fb.dropItem = false;
                    fb.setDeltaMovement(Math.cos(ang + Math.PI / 2) * 0.5, 0.9 + EffectUtils.threadRandom().nextDouble() * 0.5,
                        Math.sin(ang + Math.PI / 2) * 0.5);
                }
            }

            // pull an exposed block out of a wall rising above the funnel floor
            if (t % DEBRIS_PERIOD == 7) {
                double ang = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
                double r = 1.5 + EffectUtils.threadRandom().nextDouble() * 4.5;
                int cx = (int) Math.floor(fx[0] + Math.cos(ang) * r), cz = (int) Math.floor(fz[0] + Math.sin(ang) * r);
                int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;
                int baseY = Math.max(level.getMinY(), (int) Math.floor(floor));
                if (topY > baseY) {
                    // Since topY > baseY the bound is positive; y lands between baseY + 1 and
                    // topY, inside the raised part.
                    int y = baseY + 1 + EffectUtils.threadRandom().nextInt(topY - baseY);
                    BlockPos p = new BlockPos(cx, y, cz);
                    BlockState bs = level.getBlockState(p);
                    boolean exposed = false;
                    // A block counts as exposed when any of its four horizontal neighbours is air;
                    // embedded blocks are left alone.
                    for (final Direction direction : Direction.Plane.HORIZONTAL) {
                        if (level.getBlockState(p.relative(direction)).isAir()) {
                            exposed = true;
                            break;
                        }
                    }
                    if (exposed && !bs.isAir() && !bs.is(Blocks.BEDROCK) && bs.getBlock().getExplosionResistance() < 100) {
                        level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                        FallingBlockEntity fb = FallingBlockEntity.fall(level, p, bs);
                        fb.dropItem = false;
                        fb.setDeltaMovement(Math.cos(ang + Math.PI / 2) * 0.5,
                            0.7 + EffectUtils.threadRandom().nextDouble() * 0.5, Math.sin(ang + Math.PI / 2) * 0.5);
                    }
                }
            }

            EffectUtils.shockwave(level, new Vec3(fx[0], floor + 1.0, fz[0]), 16.0, 0.34, 0.07, 0.16);

            // Idle sounds stop once the wander-off begins; the whirl plays only while the core is
            // within 20 blocks of its target.
            if (t < duration - 120) {
                if (t % 45 == 0) EffectUtils.playSoundAt(level, new Vec3(fx[0], floor + 4, fz[0]), SoundEvents.BREEZE_IDLE_AIR, 0.9f, 0.55f + EffectUtils.threadRandom().nextFloat() * 0.15f);
                if (t % 90 == 30 && dist < 20.0) EffectUtils.playSoundAt(level, new Vec3(fx[0], floor + 2, fz[0]), SoundEvents.BREEZE_WHIRL, 0.7f, 0.5f);
            }
            // A light shake every 20 ticks from a point 2 above the floor under the core.
            if (t % 20 == 0) ScreenShake.addShakeFrom(0.14, 6, new Vec3(fx[0], floor + 2, fz[0]), 30);
        });
    }

}
