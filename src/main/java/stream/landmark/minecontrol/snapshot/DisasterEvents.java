/*
 * Runs donation-triggered disasters on the server: furnace rain, queued strikes, a homing meteor
 * shower, a tsunami, a nuclear strike with a mushroom cloud, and chunk regeneration. Each public
 * entry point scales its numbers from the donation streak, then hands the work to Scheduler tasks.
 * Those task lambdas keep their state in one-element arrays and collections created at the start
 * of the call. Large block edits go through forEachInSphere, which walks a sphere a slice per tick
 * and chains later phases through its after callback. Most ticking effects fetch the first player
 * again on each run and stop when there is none; REPAIRED_AT and PENDING_REPAIR are the only state
 * kept between calls.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Brightness;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DisasterEvents {

	/** Tag added to every falling furnace spawned by the furnace rain. */
	public static final String FURNACE_RAIN_TAG = "minecontrol_furnace_rain";
	/** Chance that a meteor aims straight at the player instead of a nearby offset. */
	private static final double DIRECT_HIT_CHANCE = 0.35;
	/** Largest heading change (radians) a meteor makes per tick while homing. */
	private static final double MAX_TURN_ANGLE = 0.05;
	/** Distance at which a meteor stops homing. */
	private static final double LOCK_ON_DISTANCE = 14.0;

	private DisasterEvents() {
	}

	/** Rains falling furnaces around the player; furnaces that land nearby are blown up. */
	public static void startFurnaceRain(ServerLevel level, ServerPlayer player, DonationEvent donation) {
		// Counts waves, not furnaces, because each wave drops perWave furnaces. A streak of 5
		// gives 20 + 15 = 35 waves of ceil(1 + 1.0) = 2, so 70 furnaces; a streak of 0 gives 20
		// waves of one.
		final int totalFurnaces = 20 + donation.streak() * 3;
		final int perWave = (int) Math.ceil(1.0 + donation.streak() * 0.2);
		// The wave counter is kept in an array so the lambda can change it.
		final int[] spawned = {0};
		// Maps each airborne furnace to its last known block position. The watcher refreshes this
		// every tick, so the spot is still known once the entity is gone; insertion order follows
		// spawn order.
		final Map<FallingBlockEntity, BlockPos> missiles = new LinkedHashMap<>();
		// Holds placed furnaces waiting to be blown up. It is shared by the spawner, the watcher
		// and the burnFurnaces tasks, which remove each position when they handle it.
		final Set<BlockPos> landed = new LinkedHashSet<>();

		// Runs one wave every 10 ticks. Its cancellation is the watcher's signal that no more
		// furnaces will come.
		Scheduler.Task spawner = Scheduler.scheduleRepeating(0L, 10L, task -> {
			ServerPlayer p = EffectUtils.firstPlayer(level);
			if (p == null) {
				task.cancel();
				return;
			}
			// Because of the post-increment, exactly totalFurnaces waves run; the run that sees
			// spawned equal to totalFurnaces ends the task.
			if (spawned[0]++ >= totalFurnaces) {
				task.cancel();
				return;
			}

			Vec3 target = p.position();
			// The counter has already been incremented here, so the door sound plays on waves 4,
			// 8, 12 and so on.
			if (spawned[0] % 4 == 0) EffectUtils.playSoundAt(level, target, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 0.5f, 0.6f);

			for (int i = 0; i < perWave; i++) {
				Vec3 origin = findDropSpot(level, p);
				FallingBlockEntity furnace = FallingBlockEntity.fall(level, BlockPos.containing(origin),
						Blocks.FURNACE.defaultBlockState());
				furnace.setPos(origin.x, origin.y, origin.z);
				furnace.dropItem = false;
				// Gives only a 0.1-block push toward the player's position at wave time, plus an
				// extra 0.2 downward, so furnaces drift in rather than fly straight at the target.
				Vec3 dir = target.subtract(origin).normalize().scale(0.1);
				furnace.setDeltaMovement(dir.x, -0.2 + dir.y, dir.z);
				furnace.addTag(FURNACE_RAIN_TAG);
				furnace.needsSync = true;
				// Seeds the map with the spawn block, so an entity removed before the next watcher
				// tick still has a position.
				missiles.put(furnace, furnace.blockPosition());
				EffectUtils.spawnParticlesAt(level, ParticleTypes.LARGE_SMOKE, origin, 4, 0.4, 0.02);
			}

			// On every second wave, scans a 31 × 7 × 31 box around the player (6,727 blocks) for
			// any furnace, blast furnace or smoker, whether or not the rain placed it, and queues
			// each one for burning.
			if (spawned[0] % 2 == 0) {
				BlockPos c = p.blockPosition();
				Set<BlockPos> found = new LinkedHashSet<>();
				for (int x = -15; x <= 15; x++) {
					for (int y = -3; y <= 3; y++) {
						for (int z = -15; z <= 15; z++) {
							BlockPos pos = c.offset(x, y, z);
							if (isFurnace(level.getBlockState(pos))) found.add(pos);
						}
					}
				}
				// Adds landed furnaces that lie outside the scanned box.
				found.addAll(landed);
				// Passes a copy because the scheduled burns remove entries from landed.
				burnFurnaces(level, new ArrayList<>(found), landed);
			}
		});

		// The watcher runs every tick and turns removed falling furnaces into placed ones. It ends
		// only after the spawner has stopped and no furnace is still airborne.
		Scheduler.scheduleRepeating(0L, 1L, task -> {
			Iterator<Map.Entry<FallingBlockEntity, BlockPos>> it = missiles.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<FallingBlockEntity, BlockPos> entry = it.next();
				FallingBlockEntity missile = entry.getKey();
				// While the entity lives, its newest position is kept, so the entry holds where it
				// was on its last tick.
				if (!missile.isRemoved()) {
					entry.setValue(missile.blockPosition());
					continue;
				}
				it.remove();
				// placeFurnace returns null when it finds or places nothing, so such furnaces are
				// simply dropped.
				BlockPos dropped = placeFurnace(level, entry.getValue());
				if (dropped != null) landed.add(dropped);
			}
			// Final sweep: every furnace still listed in landed is blown up, including those the
			// periodic scans missed.
			if (missiles.isEmpty() && spawner.isCancelled()) {
				task.cancel();
				burnFurnaces(level, new ArrayList<>(landed), landed);
			}
		});
	}

	/**
	 * Matches the three furnace-type blocks; the scan, the burn check and placeFurnace all rely on
	 * it.
	 */
	private static boolean isFurnace(BlockState state) {
		return state.is(Blocks.FURNACE) || state.is(Blocks.BLAST_FURNACE) || state.is(Blocks.SMOKER);
	}

	/** Blows up each furnace that is still standing, two ticks apart. */
	private static void burnFurnaces(ServerLevel level, List<BlockPos> positions, Set<BlockPos> registry) {
		// The i-th position fires 2·i ticks later, so five positions go off at ticks 0, 2, 4, 6
		// and 8. A position queued twice is handled once, because the later task finds air and
		// returns.
		for (int i = 0; i < positions.size(); i++) {
			BlockPos pos = positions.get(i);
			Scheduler.schedule(i * 2L, () -> {
				// Removal comes first so the entry leaves the registry even when the chunk is
				// unloaded or the furnace is already gone.
				registry.remove(pos);
				if (!level.isLoaded(pos) || !isFurnace(level.getBlockState(pos))) return;
				level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
				EffectUtils.explode(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2.0f, true, true);
				EffectUtils.spawnParticles(level, ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.4, 0.4, 0.4, 0.1);
			});
		}
	}

	/** Picks a spot up to 20 blocks above an open column near the player; the last try uses the player's own column. */
	private static Vec3 findDropSpot(ServerLevel level, ServerPlayer p) {
		Vec3 playerPos = p.position();
		int playerY = p.blockPosition().getY();
		// Tries up to six columns. Each of the first five picks a random offset of up to 4 blocks
		// and needs air one block above the player's feet. It then looks upward for the first
		// non-air block within 20 blocks and takes the block below it. For example, a ceiling at
		// playerY + 6 gives dropY = playerY + 5, which passes the three-block headroom test. The
		// sixth try uses the player's own column and is accepted whatever it finds.
		for (int attempt = 0; attempt < 6; attempt++) {
			boolean lastAttempt = attempt == 5;
			int x = (int) Math.floor(playerPos.x + (lastAttempt ? 0.0 : EffectUtils.randomBetween(-4.0, 4.0)));
			int z = (int) Math.floor(playerPos.z + (lastAttempt ? 0.0 : EffectUtils.randomBetween(-4.0, 4.0)));
			if (!lastAttempt && !level.getBlockState(new BlockPos(x, playerY + 1, z)).isAir()) continue;
			int dropY = playerY + 20;
			// With no ceiling in range, the drop height stays at playerY + 20.
			for (int y = playerY + 1; y <= playerY + 20; y++) {
				if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
					dropY = y - 1;
					break;
				}
			}
			if (lastAttempt || (dropY - playerY >= 3)) return new Vec3(x + 0.5, dropY, z + 0.5);
		}
		return new Vec3(playerPos.x, playerPos.y + 20, playerPos.z);
	}

	/** Finds where a fallen furnace came to rest, looking down through up to four air blocks, and places a furnace there. */
	private static BlockPos placeFurnace(ServerLevel level, BlockPos start) {
		// Walks down from the last tracked position, passing at most four air blocks. A falling
		// block usually places its own furnace on landing, so the walk normally stops on that
		// furnace and returns it. A non-solid or replaceable block is overwritten with a furnace.
		// A solid block that can't be replaced, or running out of steps, gives null.
		BlockPos pos = start;
		int sunk = 0;
		while (sunk < 4 && pos.getY() >= level.getMinY()) {
			BlockState current = level.getBlockState(pos);
			if (current.isAir()) {
				sunk++;
				pos = pos.below();
				continue;
			}
			if (isFurnace(current)) return pos.immutable();
			if (current.isSolid() && !current.canBeReplaced()) {
				return null;
			}
			level.setBlockAndUpdate(pos, Blocks.FURNACE.defaultBlockState());
			return pos.immutable();
		}
		return null;
	}

	/** Queues one strike, or two with a chance that grows with the streak. */
	public static void applyStrikeCount(ServerLevel level, ServerPlayer p, DonationEvent donation, BlastQueue queue) {
		// The chance of a second strike is streak / 625: a streak of 25 gives 4%, and from 625 up
		// the second strike is certain.
		double jackpot = EffectUtils.threadRandom().nextDouble();
		boolean twoStrikes = jackpot < donation.streak() / 625.0;
		queue.enqueue(1 + (twoStrikes ? 1 : 0));
	}

	/** Stagger heavyweight meteors in an angled salvo from a random direction, homing in on the player. */
	public static void meteorShower(ServerLevel level, ServerPlayer p, DonationEvent donation) {
		// A streak of 3 gives 9 meteors with base size 5, since integer division of 3 by 2 gives
		// 1.
		final int streak = donation.streak();
		final int amount = 6 + streak;
		final int baseSize = 4 + streak / 2;
		EffectUtils.playSoundAt(level, p.position(), SoundEvents.ENDER_DRAGON_GROWL, 2.0f, 0.5f);

		// One angle serves the whole shower, so every meteor comes in from the same side.
		final double baseAngle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
		// Captured once here and passed to every meteor; it may be null, which launchMeteor checks
		// before use.
		final ExplosionTracker.BlastEvent shower = ExplosionTracker.current();
		for (int i = 0; i < amount; i++) {
			// Launches are 40 ticks apart. Each one looks up the player again at launch time, so a
			// meteor is skipped when nobody is there.
			Scheduler.schedule(i * 40L, () -> {
				ServerPlayer target = EffectUtils.firstPlayer(level);
				if (target != null) launchMeteor(level, target, streak, baseSize, baseAngle, shower);
			});
		}
	}

	/** Launches one meteor from the shower's direction; it homes in, lands, ploughs on and leaves a crater. */
	private static void launchMeteor(ServerLevel level, ServerPlayer p, int streak, int baseSize, double baseAngle, ExplosionTracker.BlastEvent shower) {
		Vec3 center = p.position();
		// Size adds a random 0 to streak, inclusive, to the base: base 5 with streak 3 gives 5 to
		// 8.
		int size = baseSize + EffectUtils.threadRandom().nextInt(streak + 1);
		// Each meteor deviates up to ±0.3 radians from the shower angle.
		double angle = baseAngle + (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.6;
		double horizontalDistance = 30 + EffectUtils.threadRandom().nextDouble() * 15;

		// Starts 30 to 45 blocks out horizontally and 45 to 60 blocks above the player.
		Vec3 start = new Vec3(
				center.x + Math.cos(angle) * horizontalDistance,
				center.y + 45 + EffectUtils.threadRandom().nextDouble() * 15,
				center.z + Math.sin(angle) * horizontalDistance
		);

		Vec3 offsetVec;
		// 35% of meteors aim at the player's position; the rest aim at a point 3 to 7 blocks away
		// in a random horizontal direction. The offset is reused while homing, so the aim point
		// moves with the player.
		if (EffectUtils.threadRandom().nextDouble() < DIRECT_HIT_CHANCE) {
			offsetVec = Vec3.ZERO;
		} else {
			double targetAngle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
			double targetDist = 3 + EffectUtils.threadRandom().nextDouble() * 4;
			offsetVec = new Vec3(Math.cos(targetAngle) * targetDist, 0, Math.sin(targetAngle) * targetDist);
		}

		Vec3 playerEyePos = center.add(offsetVec);

		EffectUtils.playSoundAt(level, start, SoundEvents.FIREWORK_ROCKET_LAUNCH, 5.0f, 0.5f);
		flashSky(6);

		// Display scale grows with size: size 5 gives 2.6 + 1.25 = 3.85.
		float scale = 2.6f + size * 0.25f;
		Display.BlockDisplay field = DisplayFx.spawnBlockDisplay(level, start, Blocks.OBSIDIAN.defaultBlockState());
		if (field != null) {
			DisplayFx.applyOptions(field, new DisplayFx.DisplayOptions()
					.setGlowColor(0xFFFF6A00)
					.setBrightness(Brightness.FULL_BRIGHT)
					.setBillboard(Display.BillboardConstraints.FIXED)
					.setViewRange(4.0f)
			);
			// Shifting by half the scale on each axis centers the cube on the display's position.
			DisplayFx.setTransform(field, DisplayFx.uniformTransform(new Vector3f(-scale / 2, -scale / 2, -scale / 2), scale), 0);
		}
		// Rock fragments around the core; on impact they are thrown off as falling blackstone.
		final List<Display.BlockDisplay> rockParts = new ArrayList<>();
		final List<Vector3f> rockOffsets = new ArrayList<>();
		final List<Float> rockScales = new ArrayList<>();
		int rocks = 0;
		for (int i = 0; i < rocks; i++) {
			Display.BlockDisplay part = DisplayFx.spawnBlockDisplay(level, start,
					EffectUtils.threadRandom().nextBoolean() ? Blocks.BLACKSTONE.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState());
			if (part == null) continue;
			DisplayFx.applyOptions(part, new DisplayFx.DisplayOptions()
					.setBrightness(new Brightness(9, 6))
					.setBillboard(Display.BillboardConstraints.FIXED)
					.setViewRange(4.0f));
			float partScale = 0.5f + EffectUtils.threadRandom().nextFloat() * (scale * 0.55f);
			Vector3f offset = new Vector3f(
					(EffectUtils.threadRandom().nextFloat() - 0.5f) * scale * 1.5f,
					(EffectUtils.threadRandom().nextFloat() - 0.5f) * scale * 1.5f,
					(EffectUtils.threadRandom().nextFloat() - 0.5f) * scale * 1.5f);
			rockParts.add(part);
			rockOffsets.add(offset);
			rockScales.add(partScale);
		}

		// Speed stays at 0.5 blocks per tick throughout; steering and the ground phase only change
		// direction.
		final double travelSpeed = 0.5;
		final Vec3 fireball = start;
		final Vec3 estimatedGoal = playerEyePos;
		// Sets how many ground ticks pass before the crater detonates: size 5 and streak 3 give 50
		// + 50 + 15 = 115.
		final double maxTick = 50 + size * 10 + streak * 5;
		// Radius of the hole carved after impact, clamped to 2..8.
		final int craterRadius = Math.min(Math.max(2, size), 8);

		final double startY = fireball.y;
		// Vertical drop from the start to the aim point, at least 1 so the pitch fraction below
		// never divides by zero.
		double initialTotalDist = Math.max(1.0, startY - estimatedGoal.y);

		// Per-meteor state lives in one-element arrays so the tick lambda can update it. This
		// covers position, velocity, whether homing has locked, whether the meteor has hit the
		// ground, and the counters.
		Vec3[] pos = new Vec3[]{fireball};
		Vec3 initialDir = estimatedGoal.subtract(fireball).normalize();
		Vec3[] vel = new Vec3[]{initialDir.scale(travelSpeed)};
		boolean[] reachedGoal = new boolean[]{false};
		boolean[] landed = new boolean[]{false};
		double[] tick = new double[]{0};
		double[] groundTicks = new double[]{0};
		boolean[] clearFlip = new boolean[]{false};
		long[] phase = new long[]{0};
		float[] roll = new float[]{0.0f};

		// Runs one task per meteor, every tick. Before impact it moves the display, draws the
		// trail and steers. After impact it keeps moving through the ground and carving, until
		// maxTick ground ticks pass or 1000 ticks in all.
		Scheduler.scheduleRepeating(0L, 1L, task -> {
			long t = phase[0]++;
			Vec3 rawCenter = pos[0];
			Vec3 heading = vel[0].normalize();

			if (!landed[0]) {
				// field is null when the display could not be spawned; the effects still run
				// without it.
				if (field != null && !field.isRemoved()) {
					field.setPos(rawCenter.x, rawCenter.y, rawCenter.z);
				}

				// Forced particles keep the meteor visible to a player more than 30 blocks away.
				ServerPlayer viewer = EffectUtils.firstPlayer(level);
				if (viewer != null && viewer.level() == level && viewer.position().distanceToSqr(rawCenter) > 30.0 * 30.0) {
					EffectUtils.spawnParticlesForced(level, ParticleTypes.FLAME, rawCenter, 18, size * 0.5, 0.06);
					EffectUtils.spawnParticlesForced(level, ParticleTypes.LAVA, rawCenter, 4, size * 0.6, 0.1);
					EffectUtils.spawnParticlesForced(level, ParticleTypes.LARGE_SMOKE, rawCenter.subtract(heading.scale(3.0)), 6, size * 0.8, 0.01);
				}
				EffectUtils.spawnParticlesAt(level, ParticleTypes.FLAME, rawCenter, 55, size * 0.55, 0.08);
				EffectUtils.spawnParticlesAt(level, ParticleTypes.SMALL_FLAME, rawCenter, 30, size * 0.4, 0.05);
				EffectUtils.spawnParticlesAt(level, ParticleTypes.LAVA, rawCenter, 14, size * 0.7, 0.1);
				EffectUtils.spawnParticles(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()), rawCenter.x, rawCenter.y, rawCenter.z, 10, size * 0.5, 0.4, size * 0.5, 0.12);
				EffectUtils.spawnParticles(level, new BlockParticleOption(ParticleTypes.BLOCK_MARKER, Blocks.OBSIDIAN.defaultBlockState()), rawCenter.x, rawCenter.y, rawCenter.z, 6, size * 0.45, size * 0.45, size * 0.45, 0.0);

				for (int i = 0; i < 12; i++) {
					Vec3 o = rawCenter.add(
							(EffectUtils.threadRandom().nextDouble() - 0.5) * size * 0.8,
							(EffectUtils.threadRandom().nextDouble() - 0.5) * size * 0.8,
							(EffectUtils.threadRandom().nextDouble() - 0.5) * size * 0.8);
					EffectUtils.spawnParticles(level, ParticleTypes.FLAME, o.x, o.y, o.z, 0, -heading.x, -heading.y + 0.05, -heading.z, 0.35 + EffectUtils.threadRandom().nextDouble() * 0.25);
				}
				EffectUtils.spawnParticlesAt(level, ParticleTypes.LARGE_SMOKE, rawCenter.subtract(heading.scale(2.5)), 8, size * 0.9, 0.01);
				EffectUtils.spawnParticlesAt(level, ParticleTypes.LARGE_SMOKE, rawCenter.subtract(heading.scale(5.0)), 5, size * 1.1, 0.005);

				// Every fifth tick, eight crit particles mark a ring of radius size, 2.5 blocks
				// ahead of the meteor.
				if (t % 5 == 0) {
					Vec3 ahead = rawCenter.add(heading.scale(2.5));
					int points = 8;
					for (int i = 0; i < points; i++) {
						double a = i / (double) points * Math.PI * 2.0;
						double sx = ahead.x + Math.cos(a) * size;
						double sy = ahead.y;
						double sz = ahead.z + Math.sin(a) * size;
						EffectUtils.spawnParticles(level, ParticleTypes.CRIT, sx, sy, sz, 1, 0.05, 0.05, 0.05, 0.0);
					}
				}

				// Every 15 ticks, the rocket sound's pitch tracks the remaining height: 0.6 plus
				// the fraction of the drop still left, clamped to 0..1. Halfway down gives 1.1; at
				// or below the aim height it stays at 0.6.
				if (t % 15 == 0) {
					double height = rawCenter.y;
					double totalDist = initialTotalDist;
					double frac = (height - estimatedGoal.y) / totalDist;
					double base = 0.6;
					double variance = Math.max(0.0, Math.min(1.0, frac));
					EffectUtils.playSoundAt(level, rawCenter, SoundEvents.FIREWORK_ROCKET_LAUNCH, 4.0f, (float)(base + variance));
				}

				// Steer gradually toward the target until it is close enough.
				if (!reachedGoal[0]) {
					ServerPlayer homingTarget = EffectUtils.firstPlayer(level);
					if (homingTarget != null && homingTarget.level() == level && homingTarget.isAlive()) {
						Vec3 toTarget = homingTarget.position().add(offsetVec).subtract(rawCenter);
						double distance = toTarget.length();
						// Inside 14 blocks, homing switches off for good; beyond 160 blocks the
						// meteor does not steer this tick.
						if (distance < LOCK_ON_DISTANCE) {
							reachedGoal[0] = true;
						} else if (distance < 160.0) {
							Vec3 current = vel[0].normalize();
							Vec3 desired = toTarget.scale(1.0 / distance);
							// The dot product is clamped before acos so rounding just past ±1
							// can't yield NaN.
							double turnAngle = Math.acos(Math.max(-1.0, Math.min(1.0, current.dot(desired))));
							// Turns that fit within 0.05 radians are taken in full. Larger ones
							// move only MAX_TURN_ANGLE / turnAngle of the way along the chord: a
							// 0.5-radian gap gives blend 0.1.
							double blend = turnAngle <= MAX_TURN_ANGLE ? 1.0 : MAX_TURN_ANGLE / turnAngle;
							Vec3 steered = current.add(desired.subtract(current).scale(blend));
							// Skips the update when the blend nearly cancels out, as when the
							// target lies straight behind, so a near-zero vector is never
							// normalized.
							if (steered.lengthSqr() > 1e-06) {
								vel[0] = steered.normalize().scale(travelSpeed);
							}
						}
					}
				}
			} else {
				// After impact, every 10 ticks, sends smoke and lava up from the surface of the
				// column above the meteor's current position.
				if (t % 10 == 0) {
					int gx = (int) Math.floor(rawCenter.x);
					int gz = (int) Math.floor(rawCenter.z);
					int surf = level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz);
					EffectUtils.spawnParticles(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, gx + 0.5, surf + 0.5, gz + 0.5, 12, 0.6, 2.5, 0.6, 0.02);
					EffectUtils.spawnParticles(level, ParticleTypes.LAVA, gx + 0.5, surf + 1.0, gz + 0.5, 3, 0.4, 0.8, 0.4, 0.05);
				}
			}

			// Advance along the current heading.
			pos[0] = rawCenter.add(vel[0]);

			// Hard stop after 1000 ticks in either phase, removing the displays in case impact
			// never happened.
			tick[0] += 1.0;
			if (tick[0] > 1000) {
				DisplayRegistry.unregister(field);
				for (Display.BlockDisplay r : rockParts) DisplayRegistry.unregister(r);
				task.cancel();
				return;
			}

			BlockPos blockPos = BlockPos.containing(pos[0]);
			if (!landed[0]) {
				BlockState blockState = level.getBlockState(blockPos);
				// Impact is the first tick whose new position lies inside a solid block.
				if (blockState.isSolid()) {
					landed[0] = true;
					// Reports the impact point to the BlastEvent captured when the shower started.
					if (shower != null) shower.detonate(level, pos[0].x, pos[0].y, pos[0].z, "first meteor lands");
					// destroy visual entities
					DisplayRegistry.unregister(field);
					for (int i = 0; i < rockParts.size(); i++) {
						DisplayRegistry.unregister(rockParts.get(i));
						BlockPos restingPos = BlockPos.containing(pos[0].add(rockOffsets.get(i).x, rockOffsets.get(i).y + 1.0F, rockOffsets.get(i).z));
						if (level.getBlockState(restingPos).isAir()) {
							FallingBlockEntity fragment = FallingBlockEntity.fall(level, restingPos, Blocks.BLACKSTONE.defaultBlockState());
							fragment.dropItem = false;
							Vec3 kick = new Vec3(rockOffsets.get(i).x, 0.6 + EffectUtils.threadRandom().nextDouble() * 0.5, rockOffsets.get(i).z).normalize()
									.scale(0.4 + EffectUtils.threadRandom().nextDouble() * 0.5);
							fragment.setDeltaMovement(kick.x, kick.y, kick.z);
						}
					}
					ScreenShake.addShakeFrom(1.0, 20, pos[0], 90.0);

					EffectUtils.spawnParticlesAt(level, ParticleTypes.FLAME, pos[0], 180, size + 2.0, 0.25);
					EffectUtils.spawnParticlesAt(level, ParticleTypes.LAVA, pos[0], 60, size + 1.0, 0.3);
					EffectUtils.spawnParticles(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()), pos[0].x, pos[0].y, pos[0].z, 130, size + 1.0, 0.8, size + 1.0, 0.35);

					// Sets fire on about 35% of the columns in a disc of radius size + 3. Size 5
					// gives radius 8, about 200 columns and some 70 fires.
					int scorchRadius = size + 3;
					BlockPos groundBase = BlockPos.containing(pos[0]);
					for (int sx = -scorchRadius; sx <= scorchRadius; sx++) {
						for (int sz = -scorchRadius; sz <= scorchRadius; sz++) {
							if (sx * sx + sz * sz > scorchRadius * scorchRadius) continue;
							if (EffectUtils.threadRandom().nextDouble() > 0.35) continue;
							int gx = groundBase.getX() + sx;
							int gz = groundBase.getZ() + sz;
							// The heightmap value is the first free block above the top, so fire
							// goes there only when that block is air over a solid one.
							int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz);
							BlockPos scorched = new BlockPos(gx, gy, gz);
							if (level.getBlockState(scorched).isAir() && level.getBlockState(scorched.below()).isSolid()) {
								level.setBlockAndUpdate(scorched, Blocks.FIRE.defaultBlockState());
							}
						}
					}

					fireChargeRing(level, pos[0]);

					// Impact radius grows with the meteor's size and the streak: a flash and
					// blast-wave ring, a gradual sphere clear, then the explosion.
					double radius = (size + 2) + streak;
					// Size 5 and streak 3 give radius 10. That means a 15-block particle ring, a
					// sphere cleared over three ticks (21³ = 9,261 positions at 4,000 per tick)
					// and an explosion of power 13.
					EffectUtils.spawnParticlesAt(level, ColorParticleOption.create(ParticleTypes.FLASH, 1, 1, 1), pos[0], 1, 0, 0);
					blastWave(level, blockPos, blockState, radius * 1.5);
					forEachInSphere(level, blockPos, radius, 4000, b -> clearBlock(level, b), null);
					EffectUtils.explode(level, pos[0].x, pos[0].y, pos[0].z, size * 2 + streak, true, true);
					EffectUtils.spawnParticlesAt(level, ParticleTypes.EXPLOSION, pos[0], 20, radius * 0.5, 0.1);
					EffectUtils.spawnParticlesAt(level, ParticleTypes.LAVA, pos[0], 50, radius * 0.5, 0.2);
					EffectUtils.playSoundHolderAt(level, pos[0], SoundEvents.GENERIC_EXPLODE, 3.0f, 0.5f);
				}
			} else {
				// Carves a hole of craterRadius around the current block, on every second tick
				// only.
				clearFlip[0] = !clearFlip[0];
				if (clearFlip[0]) clearSphere(level, blockPos, craterRadius);

				groundTicks[0] += 1.0;
				// Lowers the vertical component by 0.005 and renormalizes to 0.5, so the path
				// bends steadily downward at constant speed.
				vel[0] = new Vec3(vel[0].x, vel[0].y - 0.005, vel[0].z).normalize().scale(travelSpeed);
				// The displays were already removed at impact, so only the crater remains.
				if (groundTicks[0] > maxTick) {
					detonateCrater(level, blockPos, size, streak);
					task.cancel();
				}
			}
		});
	}

	/** Expanding ring of block particles scaled to the blast radius. */
	private static void blastWave(ServerLevel level, BlockPos center, BlockState blockState, double maxRadius) {
		// Ten steps two ticks apart, so the ring grows linearly to maxRadius over 20 ticks.
		final int waveTicks = 10;
		final BlockParticleOption wave = new BlockParticleOption(ParticleTypes.BLOCK, blockState);
		final int[] step = new int[]{0};
		Scheduler.scheduleRepeating(0L, 2L, task -> {
			int k = ++step[0];
			if (k > waveTicks) {
				task.cancel();
				return;
			}
			double r = maxRadius * k / (double) waveTicks;
			// Uses about one particle point per 1.5 blocks of circumference, never fewer than 12;
			// radius 7.5 gives 31 points.
			int count = Math.max(12, (int) (2 * Math.PI * r / 1.5));
			for (int i = 0; i < count; i++) {
				double a = i / (double) count * Math.PI * 2.0;
				double x = center.getX() + 0.5 + Math.cos(a) * r;
				double z = center.getZ() + 0.5 + Math.sin(a) * r;
				// Each point sits at the surface height of its column, so the ring follows the
				// terrain.
				int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
				EffectUtils.spawnParticles(level, wave, x, y + 0.3, z, 2, 0.2, 0.3, 0.2, 0.05);
			}
		});
	}

	/** Final crater: a magma core in an obsidian shell, then the dome above is cleared and explodes. */
	private static void detonateCrater(ServerLevel level, BlockPos center, int size, int streak) {
		// Radius of the second pass; size 5 and streak 3 give 13.
		int craterRadius = size * 2 + streak;
		// First pass, of radius size. Distances under size - 1 become magma, and size - 1 to size
		// - 0.5 becomes a shell of ancient debris (streak 3 or more) or a random diamond and
		// netherrack mix. Everything further out becomes obsidian. For size 5: under 4 is magma, 4
		// to 4.5 the shell, above 4.5 obsidian. Bedrock is never overwritten.
		forEachInSphere(level, center, size, 4000, b -> {
			if (level.getBlockState(b).is(Blocks.BEDROCK)) return;
			double distFromCenter = Math.sqrt(b.distSqr(center));
			BlockState fill;
			if (distFromCenter < size - 1) {
				fill = Blocks.MAGMA_BLOCK.defaultBlockState();
			} else if (distFromCenter <= size - 0.5) {
				if (streak >= 3) fill = Blocks.ANCIENT_DEBRIS.defaultBlockState();
				else fill = EffectUtils.threadRandom().nextBoolean() ? Blocks.DIAMOND_BLOCK.defaultBlockState() : Blocks.NETHERRACK.defaultBlockState();
			} else {
				fill = Blocks.OBSIDIAN.defaultBlockState();
			}
			level.setBlockAndUpdate(b, fill);
		}, () -> forEachInSphere(level, center, craterRadius, 4000, b -> {
			// Second pass, which starts only after the first completes. In the upper half of a
			// craterRadius sphere, each block not made of crater material becomes air 70% of the
			// time and magma otherwise.
			if (b.getY() < center.getY()) return; // only the upper half; keep the floor the crater walls just solidified
			BlockState state = level.getBlockState(b);
			// Skipping crater materials keeps the shell just built from being cleared by this
			// pass.
			if (state.isAir() || state.is(Blocks.BEDROCK) || state.is(Blocks.OBSIDIAN) || state.is(Blocks.ANCIENT_DEBRIS) || state.is(Blocks.DIAMOND_BLOCK) || state.is(Blocks.NETHERRACK) || state.is(Blocks.MAGMA_BLOCK)) return;
			level.setBlockAndUpdate(b, EffectUtils.threadRandom().nextDouble() < 0.7 ? Blocks.AIR.defaultBlockState() : Blocks.MAGMA_BLOCK.defaultBlockState());
		}, () -> {
			// Runs last, once the dome is cleared: an explosion of power craterRadius, sounds,
			// particles, and a floating magma display craterRadius + 2 blocks above the center.
			Vec3 ctr = new Vec3(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
			EffectUtils.explode(level, ctr.x, ctr.y, ctr.z, craterRadius, false, false);

			EffectUtils.spawnParticlesAt(level, ParticleTypes.EXPLOSION, ctr, 50, craterRadius * 0.5, 0.1);
			EffectUtils.spawnParticlesAt(level, ParticleTypes.LAVA, ctr, 100, craterRadius * 0.5, 0.2);

			EffectUtils.playSoundHolderAt(level, ctr, SoundEvents.GENERIC_EXPLODE, 3.0f, 0.3f);
			EffectUtils.playSoundAt(level, ctr, SoundEvents.ENDER_DRAGON_GROWL, 2.0f, 0.5f);
			magmaDrop(level, new Vec3(ctr.x, center.getY() + craterRadius + 2, ctr.z));
		}));
	}

	/** A short burst of fire-charge embers flung outward when the meteor strikes. */
	private static void fireChargeRing(ServerLevel level, Vec3 origin) {
		// Places eight embers at 45° steps. Each starts at the origin with scale 0.6, then gets a
		// target 4 blocks out, 6 up and scale 1.8, with 15 as the last argument. At tick 15 a
		// second target moves it 1.3 times farther out and shrinks it to 0.01, with 8. Removal
		// comes at tick 26, three ticks after 15 + 8.
		int embers = 8;
		for (int i = 0; i < embers; i++) {
			double angle = (i / (double) embers) * Math.PI * 2;
			Display.ItemDisplay ember = DisplayFx.spawnItemDisplay(level, origin.add(0, 0.5, 0), new ItemStack(Items.FIRE_CHARGE));
			if (ember == null) continue;
			DisplayFx.applyOptions(ember, new DisplayFx.DisplayOptions()
					.setGlowColor(0xFFFF8C00)
					.setBrightness(Brightness.FULL_BRIGHT)
					.setBillboard(Display.BillboardConstraints.CENTER)
					.setViewRange(3.0f));
			DisplayFx.setTransform(ember, DisplayFx.uniformTransform(new Vector3f(0, 0, 0), 0.6f), 0);
			float dx = (float) (Math.cos(angle) * 4.0);
			float dz = (float) (Math.sin(angle) * 4.0);
			DisplayFx.setTransform(ember, DisplayFx.uniformTransform(new Vector3f(dx, 6.0f, dz), 1.8f), 15);
			Display.ItemDisplay finalEmber = ember;
			Scheduler.schedule(15L, () -> DisplayFx.setTransform(finalEmber, DisplayFx.uniformTransform(new Vector3f(dx * 1.3f, 8.0f, dz * 1.3f), 0.01f), 8));
			Scheduler.schedule(15L + 8 + 3, () -> DisplayRegistry.unregister(finalEmber));
		}
	}

	/** A glowing magma block that spins and bobs above the crater for a while. */
	private static void magmaDrop(ServerLevel level, Vec3 ctr) {
		Display.ItemDisplay drop = DisplayFx.spawnItemDisplay(level, ctr, new ItemStack(Items.MAGMA_BLOCK));
		// Without a display, only an end-rod burst is shown.
		if (drop == null) {
			EffectUtils.spawnParticlesAt(level, ParticleTypes.END_ROD, ctr, 30, 0.6, 0.05);
			return;
		}
		DisplayFx.applyOptions(drop, new DisplayFx.DisplayOptions()
				.setGlowColor(0xFFFF6A00)
				.setBrightness(Brightness.FULL_BRIGHT)
				.setBillboard(Display.BillboardConstraints.FIXED)
				.setViewRange(6.0f));

		final Vec3 anchor = ctr;
		final long fall = 100; // number of animation steps
		long[] t = new long[]{0};
		float[] spin = new float[]{0};
		// Runs every 2 ticks for 100 steps (200 ticks), or stops early once the display is
		// removed; either way it unregisters the display.
		Scheduler.scheduleRepeating(0L, 2L, scheduledTask -> {
			if (t[0]++ >= fall || drop.isRemoved()) {
				DisplayRegistry.unregister(drop);
				scheduledTask.cancel();
				return;
			}
			// Spins 0.16 radians per step. The vertical bob swings ±0.4 blocks, and the -0.75
			// offsets center the 1.5-scale model.
			spin[0] += 0.16f;
			double wobble = Math.sin(t[0] * 0.12) * 0.4;
			Quaternionf q = new Quaternionf().rotationY(spin[0]);
			DisplayFx.setTransform(drop, DisplayFx.buildTransform(new Vector3f(-0.75f, (float) wobble - 0.75f, -0.75f), q, new Vector3f(1.5f, 1.5f, 1.5f), null), 3);
			EffectUtils.spawnParticles(level, ParticleTypes.END_ROD, anchor.x, anchor.y + wobble, anchor.z, 3, 0.4, 0.4, 0.4, 0.02);
		});
	}

	/** A wall of water racing toward the player from beyond the view — temporary water, particles and drowning. */
	public static void tsunami(ServerLevel level, ServerPlayer p, DonationEvent donation) {
		// A streak of 2 gives a 120-block run, 60 wide and up to 24 high, with 12 damage, an
		// upward launch of 3, and water that lasts 80 ticks.
		int streak = donation.streak();
		int length = 100 + streak * 10;
		int width = 50 + streak * 5;
		int height = 20 + streak * 2;
		float damage = 8.0f + streak * 2.0f;
		double launch = 2.0 + streak * 0.5;
		int waterTtl = 60 + streak * 10;

		Vec3 origin = p.position();
		EffectUtils.playSoundAt(level, origin, SoundEvents.AMBIENT_UNDERWATER_ENTER, 4.0f, 0.5f);

		// Five splash bursts, spaced 10 blocks apart on the +Z side from length - 5 back toward
		// the player, announce the wave.
		for (int i = 0; i < 5; i++) {
			EffectUtils.spawnParticles(level, ParticleTypes.SPLASH, origin.x, origin.y + 1 + i, origin.z + length - 5 - (i * 10), 500, width / 2.0, 2.0, 2.0, 0.1);
		}

		final int[] tick = new int[]{0};
		// Starts after 20 ticks and runs every tick. Because tick grows by 2 per run, a 120-block
		// wave runs 60 times.
		Scheduler.scheduleRepeating(20L, 1L, task -> {
			ServerPlayer target = EffectUtils.firstPlayer(level);
			if (target == null || tick[0] >= length) {
				task.cancel();
				return;
			}
			Vec3 base = target.position();
			// The front is always length - tick blocks on the +Z side of the player's current
			// position. It closes in 2 blocks per run and follows the player as they move.
			double currentZ = base.z + (length - tick[0]);

			// Height follows half a sine over the run: 0 at the start, full height halfway, and
			// back toward 0 at the end.
			double waterHeight = Math.sin(((double) tick[0] / length) * Math.PI) * height;
			double halfWidth = width / 2.0;
			int stamped = 0;
			// Caps water at 3,000 blocks per run across all columns. Once the budget is spent,
			// later columns get no water but still get foam particles.
			final int stampBudget = 3000;
			for (int dx = -width / 2; dx < width / 2; dx++) {
				if (stamped >= stampBudget) break;
				double nx = dx / halfWidth;
				// Bends the front so its edges lie up to 3.5 blocks nearer the player than its
				// middle.
				double lateral = -3.5 * nx * nx;

				// Two travelling sines ripple the crest by up to ±26%, and the edges are lowered
				// by up to 22%.
				double profile = waterHeight
						* (1.0
						+ 0.18 * Math.sin(dx * 0.5 + tick[0] * 0.25)
						+ 0.08 * Math.sin(dx * 1.6 - tick[0] * 0.4))
						* (1.0 - 0.22 * nx * nx);
				// Every column gets at least one block of water.
				double localHeight = Math.max(1.0, profile);
				double waveZ = currentZ + lateral;

				for (int dy = 0; dy < height; dy++) {
					if (stamped >= stampBudget) break;
					if (dy > localHeight) break;
					BlockPos column = BlockPos.containing(base.x + dx, base.y + dy, waveZ);
					if (level.getBlockState(column).isAir()) {
						EffectUtils.placeTemporaryBlock(level, column, Blocks.WATER.defaultBlockState(), waterTtl);
						stamped++;
					}
					// The lower half of each column is doubled one block behind the front.
					if (dy <= localHeight * 0.5 && stamped < stampBudget) {
						BlockPos backfill = BlockPos.containing(base.x + dx, base.y + dy, waveZ - 1);
						if (level.getBlockState(backfill).isAir()) {
							EffectUtils.placeTemporaryBlock(level, backfill, Blocks.WATER.defaultBlockState(), waterTtl);
							stamped++;
						}
					}
				}

				// dx & 1 also works for negative dx in two's complement. Foam goes on every second
				// column, and the extra dust and cloud on every fourth.
				if ((dx & 1) == 0) {
					double foam = base.y + localHeight + 1.0;
					EffectUtils.spawnParticles(level, ParticleTypes.FALLING_WATER, base.x + dx, foam, waveZ, 16, 0.8, 1.2, 0.8, 0.1);
					EffectUtils.spawnParticles(level, ParticleTypes.SPLASH, base.x + dx, foam + 0.4, waveZ - 1.0, 8, 0.8, 0.6, 0.8, 0.12);

					if ((dx & 3) == 0) {
						EffectUtils.spawnParticles(level, EffectUtils.dustOptions(0xF4FBFF, 1.3f), base.x + dx, foam + 0.5, waveZ, 4, 1.2, 0.6, 0.6, 0.0);
						EffectUtils.spawnParticles(level, ParticleTypes.CLOUD, base.x + dx, base.y + 0.5, waveZ - 2.0, 3, 0.6, 0.3, 0.6, 0.04);
					}
				}
			}

			double crestY = base.y + waterHeight + 1.0;
			EffectUtils.playSoundAt(level, new Vec3(base.x, base.y, currentZ), SoundEvents.WEATHER_RAIN, 2.0f, 0.5f);
			if (tick[0] % 10 == 0) {
				EffectUtils.playSoundAt(level, new Vec3(base.x, crestY, currentZ), SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 0.8f);
			}

			Vec3 currentWavePos = new Vec3(base.x, base.y, currentZ);
			// Hits only when the front is within 10 blocks. Since the front is measured from the
			// player, this means length - tick < 10; for length 120, that is the runs at ticks
			// 112, 114, 116 and 118.
			if (target.position().distanceToSqr(currentWavePos) < 100.0) {
				target.hurtServer(level, level.damageSources().drown(), damage);
				target.setDeltaMovement(target.getDeltaMovement().add(0, launch, 0));
				target.syncVelocity = true;
				EffectUtils.spawnParticlesAt(level, ParticleTypes.SPLASH, target.position(), 50, 1.0, 0.2);
				EffectUtils.playSoundAt(level, target.position(), SoundEvents.PLAYER_HURT_DROWN, 1.0f, 1.0f);
				ScreenShake.addShakeFrom(0.3, 6, target.position(), 24.0);
			}
			tick[0] += 2;
		});
	}

	// Nuclear Strike
	// Flash and title, then 400 ticks of flung debris, a flame ring and a shock push;
	// afterwards the crater is cleared gradually and the surface scorched. A mushroom
	// cloud builds and settles meanwhile, and radiation starts after 100 ticks.

	/** Strikes the ground 55 blocks ahead of the player. */
	public static void nuclearStrikeAtPlayer(ServerLevel level, ServerPlayer p, DonationEvent donation) {
		Vec3 pPos = p.position();
		nuclearStrike(level, p, pPos);
	}

	/** Strikes the ground 55 blocks ahead of {@code origin} in the player's facing direction. */
	public static void nuclearStrike(ServerLevel level, ServerPlayer target, Vec3 origin) {
		// Determine strike target: 55 blocks in player's facing direction
		Direction facing = (target != null) ? target.getDirection() : Direction.NORTH;
		// getDirection is horizontal, so the strike lands 55 blocks along one axis; with no target
		// it defaults to north.
		double atx = origin.x + facing.getStepX() * 55;
		double atz = origin.z + facing.getStepZ() * 55;
		// The height is the first free block above the column's top.
		double sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(atx), (int) Math.floor(atz));
		Vec3 nuke = new Vec3(atx, sy, atz);

		BlockPos groundLevel = BlockPos.containing(nuke);

		ExplosionTracker.detonateCurrent(level, nuke.x, nuke.y, nuke.z, "ground zero");

		// Blocks placed by the mushroom cloud; the crater pass leaves them alone.
		Set<BlockPos> permanentMounds = new HashSet<>();

		// Blast radius shared by the height cache, the debris, the crater sweep and the scorch.
		final int BLAST_R = 25;

		// Pre-compute surface heights inside the blast radius for the flame ring.
		Map<Long, Integer> craterHeights = new HashMap<>();
		// About 1,961 columns lie in the 25-block disc. Columns outside it fall back to a live
		// heightmap lookup in the flame ring.
		for (int dx = -BLAST_R; dx <= BLAST_R; dx++) {
			for (int dz = -BLAST_R; dz <= BLAST_R; dz++) {
				if (dx * dx + dz * dz > BLAST_R * BLAST_R) continue;
				int cx = (int) Math.floor(nuke.x) + dx;
				int cz = (int) Math.floor(nuke.z) + dz;
				craterHeights.put(packChunkXZ(cx, cz), level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz));
			}
		}

		// Every player in the level gets the flash, the sounds and 2400 ticks of night vision,
		// whatever their distance.
		for (ServerPlayer pl : level.players()) {
			EffectUtils.applyEffect(pl, MobEffects.NIGHT_VISION, 2400, 1);
			EffectUtils.playSoundHolderAt(level, pl.position(), SoundEvents.GENERIC_EXPLODE, 1.0f, 0.5f);
			EffectUtils.playSoundAt(level, pl.position(), SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 0.5f);
			EffectUtils.spawnParticlesAt(level, ColorParticleOption.create(ParticleTypes.FLASH, 1, 1, 1), pl.position(), 50, 10, 0);
		}
		EffectUtils.spawnParticlesAt(level, ParticleTypes.FLAME, nuke, 20, 10, 0);
		EffectUtils.showTitle("NUCLEAR STRIKE", "", ChatFormatting.DARK_RED);

		final List<FallingBlockEntity> falling = new ArrayList<>();
		final long dur = 400; // ticks
		final long[] tick = new long[]{0};
		// The 400-tick phase runs debris, the flame ring and the shock push on every tick.
		Scheduler.scheduleRepeating(0L, 1L, task -> {
			long t = tick[0]++;
			if (t >= dur) { task.cancel(); return; }

			// Fling surface blocks outward as falling blocks.
			falling.removeIf(f -> f == null || !f.isAlive());
			// Adds at most 125 new blocks per tick and keeps at most 600 alive: with 550 alive
			// only 50 are added, and none once 600 are up.
			int batch = Math.min(125, 600 - falling.size());
			for (int i = 0; i < batch; i++) {
				double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
				// Sources lie up to 37.5 blocks out, beyond the blast radius.
				double dist = EffectUtils.threadRandom().nextDouble() * BLAST_R * 1.5;
				int fx = (int) Math.floor(nuke.x + Math.cos(angle) * dist);
				int fz = (int) Math.floor(nuke.z + Math.sin(angle) * dist);
				int fy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, fx, fz) - 1;
				if (fy <= level.getMinY()) continue;
				BlockPos fbp = new BlockPos(fx, fy, fz);
				BlockState fbs = level.getBlockState(fbp);
				// Skips non-solid blocks and those with an explosion resistance of 1000 or more.
				if (!fbs.isSolid() || fbs.getBlock().getExplosionResistance() >= 1000f) continue;
				FallingBlockEntity fb = FallingBlockEntity.fall(level, fbp, fbs);
				fb.dropItem = false;
				fb.setHurtsEntities(2.0f, 40);
				double force = 1.0 + EffectUtils.threadRandom().nextDouble();
				fb.setDeltaMovement(Math.cos(angle) * force, 1.0 + EffectUtils.threadRandom().nextDouble(), Math.sin(angle) * force);
				falling.add(fb);
			}

			// Expanding ring of flames.
			double frac = t / (double) dur;
			// The ring radius grows from 2 to 50 blocks over the 400 ticks; at tick 200 it is 26.
			double ringR = 2 + frac * 48.0;
			for (int i = 0; i < 36; i++) {
				double ang = (i / 36.0) * Math.PI * 2;
				int cx = (int) Math.floor(nuke.x + Math.cos(ang) * ringR);
				int cz = (int) Math.floor(nuke.z + Math.sin(ang) * ringR);
				Integer ch = craterHeights.get(packChunkXZ(cx, cz));
				int cy = ch != null ? ch : level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz);
				EffectUtils.spawnParticles(level, ParticleTypes.FLAME, cx + 0.5, cy + 0.5, cz + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
			}

			// Heat wave / concussive push.
			for (ServerPlayer pl : level.players()) {
				// Pushes players within 100 blocks each tick by 2 - d/50: 2 at ground zero, 1 at
				// 50 blocks, 0 at 100.
				double d = pl.position().distanceTo(nuke);
				if (d > 100) continue;
				Vec3 away = pl.position().subtract(nuke);
				// The fallback direction avoids normalizing a zero vector for a player at ground
				// zero.
				Vec3 dir = away.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : away.normalize();
				double push = 2.0 - (d / 50.0);
				pl.push(dir.x * push, dir.y * push, dir.z * push);
				pl.syncVelocity = true;
				EffectUtils.applyEffect(pl, MobEffects.NAUSEA, 200, 0);
				// Each player has a 5% chance per tick of a one-second blindness flash.
				boolean dazzle = EffectUtils.threadRandom().nextDouble() < 0.05;
				if (dazzle) EffectUtils.applyEffect(pl, MobEffects.BLINDNESS, 20, 0);
			}
		});

		// After the debris phase, hollow out the crater: air above ground level, blackstone or magma below.
		Scheduler.schedule(dur, () -> {
			// Sweeps a 25-block sphere at 3,000 positions per tick (51³ = 132,651, so 45 ticks).
			// Cloud blocks, whether still registered or just concrete or snow, are left alone.
			// Other blocks at or above ground level become air; below it, 20% become magma and 80%
			// blackstone.
			forEachInSphere(level, groundLevel, BLAST_R, 3000, b -> {
				if (permanentMounds.contains(b)) return;
				BlockState bs = level.getBlockState(b);
				if (bs.isAir() || bs.is(Blocks.BEDROCK)) return;
				if (isClearable(bs)) return;
				if (b.getY() >= groundLevel.getY()) {
					level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
				} else {
					BlockState bl = EffectUtils.threadRandom().nextDouble() < 0.2 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
					level.setBlockAndUpdate(b, bl);
				}
			}, () -> {
				// Sparse surface scorch.
				scorchSurface(level, groundLevel, BLAST_R, permanentMounds);
				// Smoke and flames across the crater.
				burnSurroundings(level, nuke, BLAST_R, permanentMounds);
			});
		});

		// Mushroom cloud of concrete and snow that later settles and clears away.
		mushroomCloud(level, nuke, permanentMounds);

		// Radiation.
		Scheduler.schedule(100L, () -> {
			// Radiation runs for 400 ticks from tick 100. Players within 100 blocks get Wither II
			// and nausea refreshed to 60 ticks. Each tick, 50 random columns in a 75-block square
			// smoke, each with a 20% chance of fire when its surface spot is air.
			int[] rt = new int[]{0};
			Scheduler.scheduleRepeating(0L, 1L, task -> {
				if (rt[0]++ >= 400) { task.cancel(); return; }
				int armageddonR = 100;
				for (ServerPlayer pl : level.players()) {
					if (pl.position().distanceTo(nuke) > armageddonR) continue;
					EffectUtils.applyEffect(pl, MobEffects.WITHER, 60, 1);
					EffectUtils.applyEffect(pl, MobEffects.NAUSEA, 60, 0);
				}
				// Ambient: wisp of smoke particles + occasional fire block ignition.
				for (int i = 0; i < 50; i++) {
					int fx = (int) Math.floor(nuke.x + (EffectUtils.threadRandom().nextDouble() - 0.5) * 75.0);
					int fz = (int) Math.floor(nuke.z + (EffectUtils.threadRandom().nextDouble() - 0.5) * 75.0);
					int fy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, fx, fz);
					BlockPos fbp = new BlockPos(fx, fy, fz);
					if (level.getBlockState(fbp).isAir() && EffectUtils.threadRandom().nextDouble() < 0.2) {
						level.setBlockAndUpdate(fbp, Blocks.FIRE.defaultBlockState());
					}
					EffectUtils.spawnParticles(level, ParticleTypes.LARGE_SMOKE, fx + 0.5, fy + 0.5, fz + 0.5, 5, 0.5, 0.5, 0.5, 0.02);
				}
			});
		});
	}

	/** Surface height of a column, looking past blocks placed by the mushroom cloud. */
	private static int surfaceHeight(ServerLevel level, int x, int z, Set<BlockPos> permanentMounds) {
		// If the block under the heightmap top was placed by the cloud, scans down up to 200
		// blocks for the first solid block not in permanentMounds and returns the Y above it. For
		// example, cloud blocks at 70 to 90 over stone at 69 give a heightmap of 91 and a result
		// of 70. If no such block is found, the heightmap value is kept.
		int motionBlock = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		BlockPos under = new BlockPos(x, motionBlock - 1, z);
		if (!permanentMounds.contains(under)) return motionBlock;
		int m = motionBlock - 2;
		while (m > level.getMinY() && motionBlock - m < 200) {
			BlockPos pb = new BlockPos(x, m, z);
			if (!permanentMounds.contains(pb) && level.getBlockState(pb).isSolid()) return m + 1;
			m--;
		}
		return motionBlock;
	}

	/** Sparse surface scorch: 50% fire on top / 30% magma / 20% untouched. */
	private static void scorchSurface(ServerLevel level, BlockPos groundLevel, int r, Set<BlockPos> permanentMounds) {
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				if (dx * dx + dz * dz > r * r) continue;
				int gx = groundLevel.getX() + dx;
				int gz = groundLevel.getZ() + dz;
				// surfY is the top block itself, one below the first free block.
				int surfY = surfaceHeight(level, gx, gz, permanentMounds) - 1;
				BlockPos surfBlock = new BlockPos(gx, surfY, gz);
				BlockState state = level.getBlockState(surfBlock);
				if (!state.isSolid()) continue;
				if (state.is(Blocks.BEDROCK)) continue;
				if (isClearable(state)) continue;
				// Half the columns get fire above, 30% turn their top block to magma, and 20% stay
				// as they are.
				double roll = EffectUtils.threadRandom().nextDouble();
				if (roll < 0.5) {
					BlockPos aboveSurf = surfBlock.above();
					if (level.getBlockState(aboveSurf).isAir()) level.setBlockAndUpdate(aboveSurf, Blocks.FIRE.defaultBlockState());
				} else if (roll < 0.8) {
					level.setBlockAndUpdate(surfBlock, Blocks.MAGMA_BLOCK.defaultBlockState());
				}
			}
		}
	}

	/** Ash and snowflakes drifting down over the blast area, with the odd falling snow block. */
	private static void ashFall(ServerLevel level, Vec3 center, int radius) {
		int[] step = new int[]{0};
		Scheduler.scheduleRepeating(20L, 2L, task -> {
			if (step[0]++ >= 140) { task.cancel(); return; }
			for (int i = 0; i < 14; i++) {
				double angle = EffectUtils.threadRandom().nextDouble() * Math.PI * 2;
				double dist = EffectUtils.threadRandom().nextDouble() * radius * 2.5;
				double x = center.x + Math.cos(angle) * dist;
				double z = center.z + Math.sin(angle) * dist;
				double y = center.y + 30.0 + EffectUtils.threadRandom().nextDouble() * 45.0;
				EffectUtils.spawnParticles(level, ParticleTypes.ASH, x, y, z, 5, 2.0, 3.0, 2.0, 0.02);
				EffectUtils.spawnParticles(level, ParticleTypes.SNOWFLAKE, x, y - 6.0, z, 2, 2.0, 3.0, 2.0, 0.01);
				if (EffectUtils.threadRandom().nextDouble() < 0.04) {
					BlockPos pos = BlockPos.containing(x, y, z);
					if (level.getBlockState(pos).isAir()) {
						FallingBlockEntity flake = FallingBlockEntity.fall(level, pos, Blocks.SNOW_BLOCK.defaultBlockState());
						flake.dropItem = false;
						flake.setDeltaMovement((EffectUtils.threadRandom().nextDouble() - 0.5) * 0.08,
								-0.35 - EffectUtils.threadRandom().nextDouble() * 0.25, (EffectUtils.threadRandom().nextDouble() - 0.5) * 0.08);
					}
				}
			}
		});
	}

	/** Smoke and smoldering flames at random spots across the crater. */
	private static void burnSurroundings(ServerLevel level, Vec3 nuc, int r, Set<BlockPos> permanentMounds) {
		int[] st = new int[]{0};
		// Runs for 200 ticks, with six random points in the disc each tick, placed on the surface
		// below any cloud blocks.
		Scheduler.scheduleRepeating(0L, 1L, task -> {
			if (st[0]++ >= 200) { task.cancel(); return; }
			for (int b = 0; b < 6; b++) {
				Vec3 p = EffectUtils.randomPointInDisc(nuc, r);
				int by = surfaceHeight(level, (int) Math.floor(p.x), (int) Math.floor(p.z), permanentMounds);
				EffectUtils.spawnParticles(level, ParticleTypes.LARGE_SMOKE, p.x, by + 0.5, p.z, 3, 0.5, 1.5, 0.5, 0.02);
				EffectUtils.spawnParticles(level, ParticleTypes.FLAME, p.x, by + 0.3, p.z, 2, 0.4, 0.6, 0.4, 0.02);
			}
		});
	}

	/**
	 * Packs x into the high 32 bits and z into the low 32; masking z keeps a negative z from
	 * filling the high bits. x = 1, z = -1 gives 0x00000001FFFFFFFF.
	 */
	private static long packChunkXZ(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

	/** Expanding ring of block particles with some smoke. */
	private static void expandingRing(ServerLevel level, BlockPos g, BlockState state, double maxR) {
		int rings = 18;
		final BlockParticleOption ring = new BlockParticleOption(ParticleTypes.BLOCK, state);
		final int[] r = new int[]{0};
		Scheduler.scheduleRepeating(0L, 2L, task -> {
			int k = ++r[0];
			if (k > rings) {
				task.cancel();
				return;
			}
			double rr = 2.0 + (maxR - 2.0) * k / rings;
			int count = Math.max(16, (int) (2 * Math.PI * rr / 1.4));
			for (int i = 0; i < count; i++) {
				double a = (i / (double) count) * Math.PI * 2.0;
				double x = g.getX() + 0.5 + Math.cos(a) * rr;
				double z = g.getZ() + 0.5 + Math.sin(a) * rr;
				int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
				EffectUtils.spawnParticles(level, ring, x, y + 0.3, z, 2, 0.25, 0.35, 0.25, 0.06);
				if ((i & 3) == 0) {
					EffectUtils.spawnParticles(level, ParticleTypes.LARGE_SMOKE, x, y + 0.5, z, 1, 0.2, 0.2, 0.2, 0.01);
				}
			}
		});
	}

	/**
	 * Drives the cloud from one tick counter. Ticks 0 to 59 grow it, 60 to 179 churn it, and tick
	 * 180 sorts it. From tick 180 on, each block is taken down and restacked on the ground beneath
	 * it, and afterwards anything still in permanentMounds is removed. permanentMounds is shared
	 * with the caller, so its crater pass and scorch leave cloud blocks alone.
	 */
	private static void mushroomCloud(ServerLevel level, Vec3 nuc, Set<BlockPos> permanentMounds) {
		final int gx = (int) Math.floor(nuc.x);
		final int gy = (int) Math.floor(nuc.y);
		final int gz = (int) Math.floor(nuc.z);

		// Every block placed by the cloud, in placement order; the later phases walk this list by index.
		final List<BlockPos> mounds = new ArrayList<>(96_000);

		// Dome settling state: per-column top Y of the settled stack.
		final Map<Long, Integer> colTop = new HashMap<>();
		// Next index in mounds to settle.
		final int[] dismantleIdx = new int[]{0};
		// Positions that received a settled block on top of a cloud block still listed further on;
		// the walk skips them so the settled block isn't moved again.
		final Set<BlockPos> dismantleSynth = new HashSet<>();

		// The cloud grows over the first 60 ticks.
		final int[] phase = new int[]{0};
		Scheduler.scheduleRepeating(0L, 1L, task -> {
			int p = phase[0]++;
			if (p < 60) {
				// Growth fraction from 1/60 to 1. Halfway (tick 29, fraction 0.5) the dome is 70
				// high, the stem radius 10 and the cap radius 21.
				double Tdm = (p + 1) / 60.0;
				int domeHeight = (int) (100 * Math.sin(Tdm * Math.PI / 2));
				int stemRad = 5 + (int) (10 * Tdm);
				int capRad = (int) (30 * Math.sin(Tdm * Math.PI / 2));
				int yCap = 0;
				// Paint layers from the top down; the lower 60% is the stem, the rest the cap.
				outer:
				for (int y = domeHeight - 1; y >= 0; y--) {
					double ht = (double) y / Math.max(1, domeHeight);
					// Above 60% of the height, the cap radius follows a sine: zero at 0.6, full at
					// 0.8, and zero again at the top. At ht 0.7 it is about 0.71 of capRad.
					int ringRad = (y < domeHeight * 0.6) ? stemRad : (int) (capRad * Math.sin(((ht - 0.6) / 0.4) * Math.PI));
					if (ringRad < 1) continue;

					// Five height bands, from black concrete at the bottom up to snow at the top.
					int tier = ht < 0.2 ? 0 : ht < 0.4 ? 1 : ht < 0.6 ? 2 : ht < 0.8 ? 3 : 4;
					for (int dx = -ringRad; dx <= ringRad; dx++) {
						for (int dz = -ringRad; dz <= ringRad; dz++) {
							if (dx * dx + dz * dz > ringRad * ringRad) continue;
							// Each spot in the disc is filled with 70% probability.
							if (EffectUtils.threadRandom().nextDouble() >= 0.7) continue;
							BlockPos p2 = new BlockPos(gx + dx, gy + y, gz + dz);
							// Only air is filled, so terrain and earlier cloud blocks stay; each
							// tick repaints a larger dome and adds to it.
							if (!level.getBlockState(p2).isAir()) continue;
							if (permanentMounds.contains(p2)) continue;

							level.setBlockAndUpdate(p2, concreteForTier(tier).defaultBlockState());
							permanentMounds.add(p2);
							mounds.add(p2);

							// Places at most 2,600 blocks per tick. Because painting goes
							// top-down, a tick that hits the cap leaves its lower layers for later
							// ticks.
							if (++yCap >= 2_600) break outer;
						}
					}
				}

			} else if (p < 180) {

				// Every 10 ticks, nudge some cloud blocks by one block for a churning look.
				if ((p - 60) % 10 == 0 && !mounds.isEmpty()) {
					// Runs at ticks 60, 70 … 170, twelve times in all. Each time, up to 1,200
					// blocks or a tenth of them, whichever is fewer, try a random neighbor in the
					// 3 × 3 × 3 box. A block moves only into air that isn't cloud already, and its
					// list entry is updated so the index stays valid.
					int mixes = Math.min(1_200, mounds.size() / 10);
					for (int m = 0; m < mixes; m++) {
						int i = EffectUtils.threadRandom().nextInt(mounds.size());
						BlockPos old = mounds.get(i);
						BlockPos nu = old.offset(
								EffectUtils.threadRandom().nextInt(3) - 1,
								EffectUtils.threadRandom().nextInt(3) - 1,
								EffectUtils.threadRandom().nextInt(3) - 1);
						if (nu.equals(old)) continue;
						if (!level.getBlockState(nu).isAir() || permanentMounds.contains(nu)) continue;
						BlockState os = level.getBlockState(old);
						level.setBlockAndUpdate(old, Blocks.AIR.defaultBlockState());
						level.setBlockAndUpdate(nu, os);
						permanentMounds.remove(old);
						permanentMounds.add(nu);
						mounds.set(i, nu);
					}
				}

			} else if (p == 180) {
				// Sort bottom-up so lower blocks settle first.
				mounds.sort(Comparator.comparingInt(Vec3i::getY));
			}

			// Sorting happens in the same tick, so settling starts at tick 180 with the sorted
			// list.
			if (p >= 180) {
				if (dismantleIdx[0] < mounds.size()) {
					// Handles up to 1,400 list entries per tick. The return after this loop makes
					// leftover clearing wait for a later tick.
					int budget = 1_400;
					while (budget-- > 0 && dismantleIdx[0] < mounds.size()) {
						BlockPos stone = mounds.get(dismantleIdx[0]++);
						// A synthesized position is consumed here, so it is skipped exactly once.
						if (dismantleSynth.remove(stone)) continue;
						BlockState s = level.getBlockState(stone);
						// Every reached block leaves permanentMounds; air entries are simply
						// skipped.
						permanentMounds.remove(stone);
						if (s.isAir()) continue;

						level.setBlockAndUpdate(stone, Blocks.AIR.defaultBlockState());

						// A column's settle height persists for the rest of the dismantle,
						// so multi-block stacks pile up rather than overwrite each other.
						long xzKey = packBlockKey(stone.getX() - gx, 0, stone.getZ() - gz);
						// The key is the offset from ground zero. packBlockKey's 10-bit z field
						// holds offsets from -128 to 895, far wider than the cloud's spread. A
						// stored top means the column already has a pile, and this block goes on
						// it.
						Integer topBox = colTop.get(xzKey);
						int settleY;
						if (topBox != null) {
							settleY = topBox;
						} else {
							// For a column's first block, scans down through air from one below
							// ground zero's Y or one below the block, whichever is lower, and
							// settles on the first non-air block.
							int floor = Math.min(gy - 1, stone.getY() - 1);
							while (floor > level.getMinY() && level.getBlockState(new BlockPos(stone.getX(), floor, stone.getZ())).isAir()) floor--;
							settleY = floor + 1;
						}
						BlockPos target = new BlockPos(stone.getX(), settleY, stone.getZ());
						// Cloud blocks in the way are taken over and skipped when reached later.
						while (permanentMounds.contains(target)) { permanentMounds.remove(target); dismantleSynth.add(target); settleY++; target = new BlockPos(stone.getX(), settleY, stone.getZ()); }
						// The block is placed only below the level's max Y, and colTop then
						// advances by one.
						if (settleY < level.getMaxY()) {
							level.setBlockAndUpdate(target, s);
							colTop.put(xzKey, settleY + 1);
						}

						// Particles are drawn for every eighth entry only.
						if ((dismantleIdx[0] & 7) == 0) {
							Vec3 src = Vec3.atCenterOf(stone);
							Vec3 dst = Vec3.atCenterOf(target);
							for (int i = 0; i <= 2; i++) {
								Vec3 q = src.lerp(dst, i / 2.0);
								EffectUtils.spawnParticlesAt(level, ParticleTypes.SNOWFLAKE, q, 2, 0.4, 0.05);
							}
							EffectUtils.spawnParticlesAt(level, ParticleTypes.WHITE_ASH, src, 4, 1.2, 0.02);
						}
					}
					return;
				}

				// Remove whatever cloud blocks are left, up to 2000 per tick.
				if (permanentMounds.isEmpty()) {
					task.cancel();
					return;
				}
				// Settled blocks are never added back to permanentMounds, so they stay as the
				// pile. Whatever remains registered is cleared at up to 2,000 per tick, and the
				// task ends once none are left.
				int leftovers = 0;
				// Iterates a copy because entries are removed from the set inside the loop.
				List<BlockPos> survivors = new ArrayList<>(permanentMounds);
				for (BlockPos sv : survivors) {
					if (leftovers++ >= 2_000) break;
					level.setBlockAndUpdate(sv, Blocks.AIR.defaultBlockState());
					permanentMounds.remove(sv);
				}
			}
		});
	}

	/**
	 * Adds 128 to x and z, then packs x from bit 20 up, y into bits 10 to 19 and z into bits 0 to
	 * 9. Offsets (-5, 0, 7) give (123 << 20) | 135.
	 */
	private static long packBlockKey(int x, int y, int z) { return ((long) (x + 128) << 20) | ((long) y << 10) | (z + 128L); }
	private static int unpackX(long k) { return (int) ((k >> 20) & 0x3FF) - 128; }
	private static int unpackY(long k) { return (int) ((k >> 10) & 0x3FF); }
	private static int unpackZ(long k) { return (int) (k & 0x3FF) - 128; }

	/**
	 * Tiers 0 to 3 map to concrete from black to white; any other tier gives snow.
	 */
	private static Block concreteForTier(int tier) {
		return switch (tier) {
			case 0 -> Blocks.CONCRETE.black();
			case 1 -> Blocks.CONCRETE.gray();
			case 2 -> Blocks.CONCRETE.lightGray();
			case 3 -> Blocks.CONCRETE.white();
			default -> Blocks.SNOW_BLOCK;
		};
	}

	private static void removeAt(ServerLevel level, Set<BlockPos> permanentMounds, List<BlockPos> dome, int idx, boolean debris) {
		BlockPos stone = dome.get(idx);
		dome.set(idx, dome.get(dome.size() - 1));
		dome.remove(dome.size() - 1);
		permanentMounds.remove(stone);
		BlockState old = level.getBlockState(stone);
		if (isClearable(old)) level.setBlockAndUpdate(stone, Blocks.AIR.defaultBlockState());
		if (debris) {
			EffectUtils.spawnParticles(level, ParticleTypes.CLOUD, stone.getX() + 0.5, stone.getY() + 0.5, stone.getZ() + 0.5, 1, 0.3, 0.3, 0.3, 0.02);
		}
	}

	/**
	 * Matches exactly the blocks concreteForTier can return, which is how the crater sweep and
	 * scorch recognize cloud material.
	 */
	private static boolean isClearable(BlockState b) {
		return b.is(Blocks.CONCRETE.black())
				|| b.is(Blocks.CONCRETE.gray())
				|| b.is(Blocks.CONCRETE.lightGray())
				|| b.is(Blocks.CONCRETE.white())
				|| b.is(Blocks.SNOW_BLOCK);
	}

	/** Chunks regenerated recently, keyed by dimension and chunk. 30min cooldown per chunk. */
	private static final Map<String, Long> REPAIRED_AT = new HashMap<>();
	/** Chunks currently being regenerated (prevents double-work). */
	private static final Map<String, Long> PENDING_REPAIR = new HashMap<>();
	/**
	 * Both windows are in wall-clock milliseconds and compared against the
	 * System.currentTimeMillis values the two maps store.
	 */
	private static final long PENDING_WINDOW_MS = 60_000;
	private static final long REPAIRED_COOLDOWN_MS = 30 * 60_000L;

	/** Regenerates up to two nearby chunks that were not repaired recently. */
	public static void regenerateChunks(ServerLevel level, ServerPlayer p, DonationEvent donation) {
		long now = System.currentTimeMillis();
		// Sweep expired entries so maps don't grow unbounded.
		REPAIRED_AT.values().removeIf(t -> now - t > REPAIRED_COOLDOWN_MS);
		PENDING_REPAIR.values().removeIf(t -> now - t > PENDING_WINDOW_MS);

		ChunkPos origin = ChunkPos.containing(p.blockPosition());
		// Walk squares of increasing radius; collect repairable chunks up to SEARCH_R.
		final int SEARCH_R = 8;
		List<ChunkDistance> candidates = new ArrayList<>();
		// Walks square rings of Chebyshev radius 0 to 8. It stops after the first ring that brings
		// the total to two or more, so a whole ring is always considered before sorting.
		for (int r = 0; r <= SEARCH_R; r++) {
			if (r == 0) {
				if (isRepairable(level, origin, now)) candidates.add(new ChunkDistance(origin, 0));
			} else {

				for (int dx = -r; dx <= r; dx++) {
					for (int dz = -r; dz <= r; dz++) {
						// Keeps only the ring's border, since smaller radii covered its inside.
						if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
						ChunkPos cp = new ChunkPos(origin.x() + dx, origin.z() + dz);
						if (!isRepairable(level, cp, now)) continue;
						candidates.add(new ChunkDistance(cp, Math.sqrt(dx * dx + dz * dz)));
					}
				}
			}
			if (candidates.size() >= 2) break;
		}
		// Take the 2 nearest.
		candidates.sort(Comparator.comparingDouble(ChunkDistance::getDist));
		// List.sort is stable, so ties keep scan order. For example, with the origin on cooldown
		// and all eight ring-1 chunks free, the side neighbors at 1.0 come before the corners at
		// √2. The first two in scan order are then (-1, 0) and (0, -1).
		List<ChunkPos> targets = new ArrayList<>();
		for (int i = 0; i < Math.min(2, candidates.size()); i++) targets.add(candidates.get(i).getPos());

		if (!targets.isEmpty()) {
			// The tracker gets the first target's middle, at the player's height.
			ExplosionTracker.detonateCurrent(level, targets.get(0).getMiddleBlockX() + 0.5, p.getY(), targets.get(0).getMiddleBlockZ() + 0.5, "first repaired chunk");
		}

		if (targets.isEmpty()) {
			EffectUtils.sendStyledChat(p, "Chunks here were just repaired.", ChatFormatting.YELLOW);
			return;
		}
		// Marks the targets as pending so calls within the next minute skip them.
		for (ChunkPos c : targets) PENDING_REPAIR.put(chunkKey(level, c), now);
		// Player feedback.
		EffectUtils.playSoundAt(level, p.position(), SoundEvents.WITHER_SPAWN, 0.7f, 1.5f);
		EffectUtils.sendStyledChat(p, donation.user() + " is regenerating " + targets.size() + " chunks!", ChatFormatting.GREEN);
		// Short firework burst over each chunk being regenerated.
		for (ChunkPos c : targets) {
			for (int k = 0; k < 20; k++) {
				int sx = c.getMinBlockX() + EffectUtils.threadRandom().nextInt(16);
				int sz = c.getMinBlockZ() + EffectUtils.threadRandom().nextInt(16);
				int sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, sx, sz) + 8;
				EffectUtils.spawnParticles(level, ParticleTypes.FIREWORK, sx + 0.5, sy, sz + 0.5, 1, 0.2, 0.2, 0.2, 0.05);
			}
		}

		// Regenerate one chunk every 20 ticks to spread the work across ticks.
		final int[] i = new int[]{0};
		final int[] succeeded = new int[]{0};
		// The first chunk regenerates at tick 10 and the next 20 ticks later; with two targets,
		// the task ends on its third run at tick 50.
		Scheduler.scheduleRepeating(10L, 20L, task -> {
			if (i[0] >= targets.size()) {
				task.cancel();
				return;
			}
			ChunkPos cp = targets.get(i[0]++);
			boolean ok = false;
			// Any failure leaves ok false. The pending mark is still cleared, but the cooldown is
			// set only on success, so a failed chunk can be picked again.
			try {
				ok = ChunkRegenerator.regenerateChunk(level, cp);
			} catch (Throwable ignored) {
				// A failed regeneration counts as not repaired.
			}
			PENDING_REPAIR.remove(chunkKey(level, cp));
			if (ok) {
				succeeded[0]++;
				REPAIRED_AT.put(chunkKey(level, cp), System.currentTimeMillis());
			}
		});
	}

	private static String chunkKey(ServerLevel level, ChunkPos cp) {
		// Builds the key shared by both maps from the dimension key's string form and the chunk
		// coordinates.
		return level.dimension() + ":" + cp.x() + ":" + cp.z();
	}

	private static boolean isRepairable(ServerLevel level, ChunkPos cp, long now) {
		String key = chunkKey(level, cp);
		// Being actively regenerated right now?
		Long pending = PENDING_REPAIR.get(key);
		// Pending entries block a chunk up to and including their window; repairs block it
		// strictly within their cooldown.
		if (pending != null && now - pending <= PENDING_WINDOW_MS) return false;
		// Recently regenerated?
		Long repaired = REPAIRED_AT.get(key);
		if (repaired != null && now - repaired < REPAIRED_COOLDOWN_MS) return false;
		return true;
	}

	/** Flashes the sky on the client, run on the client thread. */
	private static void flashSky(int ticks) {
		Minecraft mc = Minecraft.getInstance();
		// execute runs the change on the client thread; a missing level or any error is ignored.
		mc.execute(() -> {
			try {
				if (mc.level != null) {
					mc.level.setSkyFlashTime(ticks);
				}
			} catch (Throwable ignored) {
			}
		});
	}

	private static void clearBlock(ServerLevel level, BlockPos b) {
		BlockState s = level.getBlockState(b);
		// Air and bedrock are left as they are.
		if (s.isAir() || s.is(Blocks.BEDROCK)) return;
		level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
	}

	/** Wipe a sphere of blocks around {@code g} to air — natural crater. */
	private static void clearSphere(ServerLevel level, BlockPos g, int r) {
		// Handles the whole sphere in one call, unlike forEachInSphere. With a radius of at most
		// 8, that is up to 17³ = 4,913 checks.
		int rr = r * r;
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				int y = g.getY() + dz;
				if (y < level.getMinY() || y > level.getMaxY()) continue;
				for (int dy = -r; dy <= r; dy++) {
					if (dx * dx + dz * dz + dy * dy > rr) continue;
					clearBlock(level, new BlockPos(g.getX() + dx, y, g.getZ() + dy));
				}
			}
		}
	}

	/**
	 * Apply {@code action} to every block inside a sphere centered at {@code g} with radius
	 * {@code rad}, spread across server ticks: at most {@code perTick} blocks are examined per tick,
	 * so even very large spheres never freeze the server thread. Skips blocks that fall outside the
	 * level's vertical bounds. Once every block has been examined, {@code after} runs once (if given).
	 */
	private static void forEachInSphere(ServerLevel level, BlockPos g, double rad, int perTick, Consumer<BlockPos> action, Runnable after) {
		// Each index decodes to one offset in the (2R + 1)³ cube: dx = i mod size, dy = (i / size)
		// mod size, dz = i / size², each minus R. For rad 2.5, R = 3, size 7 and total 343, and i
		// = 10 gives (0, -2, -3).
		final int R = (int) Math.ceil(rad);
		final int size = 2 * R + 1;
		final long total = (long) size * size * size;
		final double r2 = rad * rad;
		final long[] idx = new long[]{0L};
		Scheduler.scheduleRepeating(0L, 1L, task -> {
			long i = idx[0];
			int done = 0;
			// perTick counts every examined position, including those outside the sphere or the
			// height range.
			while (i < total && done < perTick) {
				int dx = (int) (i % size) - R;
				int dy = (int) ((i / size) % size) - R;
				int dz = (int) (i / ((long) size * size)) - R;
				i++;
				done++;
				if (dx * dx + dy * dy + dz * dz > r2) continue;
				int y = g.getY() + dy;
				if (y < level.getMinY() || y > level.getMaxY()) continue;
				action.accept(new BlockPos(g.getX() + dx, y, g.getZ() + dz));
			}
			// Saves the index so the next tick resumes where this one stopped.
			idx[0] = i;
			if (i >= total) {
				task.cancel();
				// after runs in the same tick the walk finishes, which is how the crater phases
				// chain one after another.
				if (after != null) after.run();
			}
		});
	}
}
