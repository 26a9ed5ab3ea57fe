/*
 * Turns short text commands into tick-driven tasks, and holds those tasks. Each task steers the
 * bot by setting control flags and aiming through the shared context on every tick, and it returns
 * false once it is finished. parseGoal splits a command into sequential and parallel parts.
 * parseCommand reads a verb plus prefixed modifiers and hands them to builder methods, which try
 * the latest LookSnapshot first and then scan nearby blocks or entities. Most movement tasks share
 * Navigator and the static mineBlock helper, whose lastMinedBlock and blocksBroken fields are
 * global to every task.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import stream.landmark.minecontrol.snapshot.BotController.Task;

/**
 * Turns text commands into tasks.
 *
 * <p>Grammar: {@code VERB [@target] [~near] [#item] [^n] [xCOUNT] [down|up|ahead]},
 * joined by {@code " + "} (run both) or {@code " ; "} (run in order).
 */
final class GoalFactory {
	/**
	 * Only static members and nested types live here, so the class is never instantiated.
	 */
	private GoalFactory() {}

	/**
	 * " ; " is checked before " + ", so it binds more loosely. For example, "mine + jump ; dance"
	 * becomes a sequence of "mine + jump" and "dance". Each part is parsed again when it is
	 * reached. Unknown verbs parse to null and are dropped, and the result is null only when every
	 * part is unknown.
	 */
	static Task parseGoal(String command, BotController.Context context) {
		// Sequence parts are kept as raw text and parsed only when their turn comes. Crosshair and
		// snapshot lookups therefore use the world as it is at that moment, not when the command
		// arrived.
		if (command.contains(" ; ")) return new SequenceGoal(command.split(" ; "));
		if (command.contains(" + ")) {
			// The plus sign is escaped because split takes a regex. The limit of 2 parses only the
			// first part as a command and recurses on the rest, so "a + b + c" nests as
			// ParallelGoal(a, ParallelGoal(b, c)).
			String[] parts = command.split(" \\+ ", 2);
			Task first = parseCommand(parts[0], context);
			Task rest = parseGoal(parts[1], context);
			if (first == null) return rest;
			if (rest == null) return first;
			return new ParallelGoal(first, rest);
		}
		return parseCommand(command, context);
	}

	/** Runs " ; "-separated goals one after another. */
	static final class SequenceGoal implements Task {
		/**
		 * Raw command texts, parsed one at a time in order.
		 */
		final String[] parts;
		/**
		 * Index of the next part to parse, so it also counts the parts already started.
		 */
		int index = 0;
		/**
		 * Task now running, or null between parts.
		 */
		Task current;

		SequenceGoal(String[] parts) {
			this.parts = parts;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// Skips parts that parse to null within the same tick. With parts ["foo", "jump"],
			// "foo" yields null and "jump" is parsed straight away. Returns false once every part
			// is used up.
			while (current == null) {
				if (index >= parts.length) return false;
				current = parseGoal(parts[index++].trim(), c);
			}
			// A finished task is cancelled before it is dropped, so it can release whatever it
			// holds. The next part is parsed on the following tick, not this one.
			if (!current.tick(c)) {
				current.cancel(c);
				current = null;
			}
			// True while a task runs or parts remain. After the last task finishes, the sequence
			// reports done on that same tick.
			return current != null || index < parts.length;
		}

		@Override
		public void cancel(BotController.Context c) {
			if (current != null) current.cancel(c);
		}

		@Override
		public String describe() {
			// The counter shows how many parts have started, capped at the total. With three parts
			// and the second one running, this reads "(2/3)". Between parts the text falls back to
			// "Next".
			return (current != null ? current.describe() : "Next") + (parts.length > 1 ? " (" + Math.min(index, parts.length) + "/" + parts.length + ")" : "");
		}
	}

	/** Runs two tasks at once. */
	static final class ParallelGoal implements Task {
		final Task first, second;
		/**
		 * Each flag latches once its task has returned false, and that task is never ticked again.
		 */
		boolean firstDone, secondDone;

		ParallelGoal(Task first, Task second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// Both sides tick in the same game tick, first then second. Where both write the same
			// control field, the second's write is the one left standing.
			if (!firstDone && !first.tick(c)) firstDone = true;
			if (!secondDone && !second.tick(c)) secondDone = true;
			// The pair keeps running until both sides have finished.
			return !firstDone || !secondDone;
		}

		@Override
		public void cancel(BotController.Context c) {
			// Cancels both sides even if one has already finished.
			first.cancel(c);
			second.cancel(c);
		}

		@Override
		public String describe() {
			return first.describe() + " + " + second.describe();
		}
	}

	/**
	 * Maps one plain name onto a task, choosing by what is around the bot. digCommand lengthens
	 * mining runs and makes the fallback a mining goal instead of exploring.
	 */
	static BotController.Task createNamedGoal(String name, BotController.Context context, boolean digCommand) {
		BotController.Task task = switch (name) {
			// When something mineable is just ahead, tunnels ahead with liquid checks. A dig
			// command has no block limit (-1) and a 1200-tick cap; otherwise the cap is 12 blocks
			// and 300 ticks. Without a blocked path it mines the nearest blocks within 10.
			case "mine" -> isBlockedAhead(context)
				? new TunnelMineGoal(context, "ahead", digCommand ? -1 : 12, true, digCommand ? 1200 : 300)
				: new MineNearestGoal(10);
			case "fight" -> {
				// Starts an attack on any hostile only if one is within 16 blocks.
				// AttackGoal(null, true) then picks hostiles by itself.
				for (Entity entity : context.nearbyEntities(Entity.class, 16))
					if (BotController.isHostile(entity)) yield new AttackGoal(null, true);
				yield defaultGoal(context, digCommand, 160);
			}
			case "flee" -> new FleeGoal(null, 60);
			case "eat" -> context.hasFood() ? new EatGoal() : defaultGoal(context, digCommand, 160);
			// Falling more than 3 blocks with a water bucket picks a water clutch. Otherwise it
			// pillars 2 blocks if a block item is at hand, or else flees for 40 ticks.
			case "build_escape" -> context.player.fallDistance > 3 && context.hasWaterBucket()
				? new WaterClutchGoal()
				: context.hasBlockItem() ? new PillarGoal(2) : new FleeGoal(null, 40);
			case "pick_up" -> new PickUpGoal();
			case "go_to" -> {
				// Prefers the nearest ore within 8 blocks, then a chest. On arrival it tunnels 2
				// blocks ahead with liquid checks, capped at 200 ticks.
				BlockPos spot = findNearestBlock(context, "ore", 8);
				if (spot == null) spot = findNearestBlock(context, "chest", 8);
				yield spot == null ? defaultGoal(context, digCommand, 160)
					: new GoToGoal(Vec3.atCenterOf(spot), "Going to " + context.blockAt(spot).getBlock().getName().getString(),
					new TunnelMineGoal(context, "ahead", 2, true, 200));
			}
			// Turns a quarter turn to a random side.
			case "look_around" -> new TurnGoal(BotController.random().nextBoolean() ? 90 : -90);
			case "craft" -> new CraftingHelper.CraftingTask(null);
			case "idle" -> new IdleGoal();
			default -> defaultGoal(context, digCommand, 200);
		};
		return task;
	}

	static BotController.Task defaultGoal(BotController.Context context, boolean digCommand, int ticks) {
		// ticks only applies to exploring. A dig command instead mines the nearest blocks within
		// 24.
		return digCommand ? new MineNearestGoal(24) : new ExploreGoal(ticks, true);
	}

	/** True when the targeted block, or a block just ahead, can be mined. */
	static boolean isBlockedAhead(BotController.Context context) {
		// The crosshair block counts first, but only within 4.5 blocks of the eyes. Otherwise the
		// bot checks the feet-level and head-level blocks one step ahead, in the cardinal
		// direction nearest its yaw.
		BlockPos targeted = targetedBlock(context);
		if (targeted != null && context.isMineable(targeted) && Vec3.atCenterOf(targeted).distanceTo(context.player.getEyePosition()) < 4.5)
			return true;
		int[] ahead = yawToOffset(context.player.getYRot());
		BlockPos pos = context.player.blockPosition().offset(ahead[0], 0, ahead[1]);
		return context.isMineable(pos) || context.isMineable(pos.above());
	}

	/** Maps a verb and its modifiers onto a task. Returns null for unknown words. */
	private static Task parseCommand(String command, BotController.Context context) {
		// The command is lowercased with Locale.ROOT, so parsing does not depend on the system
		// locale. Words are then split on any run of whitespace.
		String[] words = command.toLowerCase(Locale.ROOT).trim().split("\\s+");
		if (words.length == 0) return null;
		String verb = words[0];
		String entity = null, direction = null, near = null, item = null;
		int count = -1;
		Integer degrees = null;
		// Modifiers can come in any order after the verb. A later one of the same kind replaces an
		// earlier one, and words without a known prefix are ignored.
		for (int i = 1; i < words.length; i++) {
			String word = words[i];
			if (word.startsWith("@")) entity = word.substring(1);
			else if (word.startsWith("~")) near = word.substring(1);
			else if (word.startsWith("#")) item = word.substring(1);
			else if (word.startsWith("^")) {
				// A non-numeric "^" or "x" word is silently ignored and leaves its default. For
				// example, "xray" leaves count at -1.
				try { degrees = Integer.parseInt(word.substring(1)); } catch (NumberFormatException ignored) {}
			}
			else if (word.startsWith("x")) {
				try { count = Integer.parseInt(word.substring(1)); } catch (NumberFormatException ignored) {}
			}
			else if (word.equals("down") || word.equals("up") || word.equals("ahead")) direction = word;
		}
		// count stays -1 when absent. Builders treat any non-positive count as "use the default".
		return switch (verb) {
			case "mine" -> mineGoal(context, entity, direction, count, near);
			case "fight" -> attackGoal(context, entity, near);
			case "go_to" -> goToGoal(context, entity, count, near);
			case "select" -> new SelectItemGoal(item);
			case "craft" -> new CraftingHelper.CraftingTask(item);
			case "ride" -> rideGoal(context, entity, near);
			case "face" -> faceGoal(context, entity, near);
			// Without a count, maxDistance is -1, so the move runs until its 200-tick cap.
			case "move_forward" -> new MoveGoal(0, count, false);
			case "move_back" -> new MoveGoal(180, count, false);
			case "move_left" -> new MoveGoal(-90, count, false);
			case "move_right" -> new MoveGoal(90, count, false);
			// "turn_left ^45" turns -45 degrees. Without a "^" value it turns 90.
			case "turn_left" -> new TurnGoal(-(degrees != null ? degrees : 90));
			case "turn_right" -> new TurnGoal(degrees != null ? degrees : 90);
			case "turn_around" -> new TurnGoal(180);
			// With "^n" the pitch changes relative to the current one. Without it, the bot aims at
			// a fixed pitch, where negative means up.
			case "look_up" -> degrees != null ? new PitchOffsetGoal(-degrees) : new LookPitchGoal(-60);
			case "look_down" -> degrees != null ? new PitchOffsetGoal(degrees) : new LookPitchGoal(75);
			case "jump" -> new JumpGoal(count > 0 ? count : 1);
			case "hold_jump" -> new HoldJumpGoal(count > 0 ? count : 4);
			// With a target or "~" area it swims to that target, defaulting to "island" near
			// "water". Otherwise it swims in place for count seconds (default 6), straight up when
			// "up" is given.
			case "swim" -> entity != null || near != null ? goToGoal(context, entity != null ? entity : "island", count, near != null ? near : "water") : new SwimGoal("up".equals(direction), count > 0 ? count : 6);
			case "crouch" -> new CrouchGoal(count > 0 ? count : 6);
			// Anonymous subclass that only sets the sprint flag. Without a count it covers 16
			// blocks.
			case "sprint" -> new MoveGoal(0, count > 0 ? count : 16, false) {{ sprint = true; }};
			case "climb" -> climbGoal(context, entity, near);
			case "dance" -> new DanceGoal();
			case "flee" -> new FleeGoal(null, 80);
			case "eat" -> new EatGoal();
			case "pick_up" -> new PickUpGoal();
			case "pillar" -> new PillarGoal(count > 0 ? count : 3);
			case "use" -> useGoal(context, entity, near);
			case "place" -> new PlaceBlockGoal();
			case "explore" -> new ExploreGoal(400, false);
			case "undo" -> {
				Vec3 last = context.lastPosition();
				// With no recorded position it backs up 3 blocks instead.
				yield last == null ? new MoveGoal(180, 3, false) : new GoToGoal(last, "Going back", null);
			}
			case "stop" -> new IdleGoal();
			// Unknown verbs yield null, which parseGoal and SequenceGoal skip.
			default -> null;
		};
	}

	/** Looks a name up in the latest snapshot, or null. */
	static LookSnapshot.Target findKnownTarget(String query, boolean block) {
		// Searches entities or blocks with no "~" area filter.
		return lookupTarget(query, block, null);
	}

	static LookSnapshot.Target lookupTarget(String query, boolean block, String near) {
		LookSnapshot snapshot = LookSnapshot.latest;
		// Gives null when there is no query, no snapshot yet, or the snapshot is no longer fresh,
		// so stale sightings are never used.
		if (query == null || snapshot == null || !snapshot.isFresh()) return null;
		return snapshot.find(query, block, near);
	}

	static boolean isTreeBlock(BlockState state) {
		// Matches the block's registry path against the "tree" category.
		return LookSnapshot.matchesCategory(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(), "tree");
	}

	/**
	 * An explicit direction always tunnels. Otherwise the bot tries a snapshot block, then the
	 * nearest named block within 10, then the crosshair block, and that last one only when it is a
	 * tree. "it" skips the name scan. With nothing found it falls back to tunnelling ahead without
	 * liquid checks, for count blocks (unlimited if none) and at most 600 ticks.
	 */
	private static Task mineGoal(BotController.Context context, String entity, String direction, int count, String near) {
		if (direction == null) {
			BlockPos target = null;
			var known = lookupTarget(entity, true, near);
			if (known != null) {
				target = known.getPos();
			} else if (entity != null && !entity.equals("it")) {
				target = findNearestBlock(context, entity, 10);
			} else {
				BlockPos aimed = targetedBlock(context);
				if (aimed != null && isTreeBlock(context.blockAt(aimed))) target = aimed;
			}
			// The tree flag comes from the block found, so chopping follows on up the trunk.
			if (target != null) return new MineBlockGoal(target, isTreeBlock(context.blockAt(target)), count);
		}
		return new TunnelMineGoal(context, direction == null ? "ahead" : direction, count > 0 ? count : -1, false, 600);
	}

	private static Task climbGoal(BotController.Context context, String entity, String near) {
		// Tries a snapshot entity first, then a block, defaulting the query to "it". A null target
		// makes the bot climb straight ahead.
		var known = lookupTarget(entity == null ? "it" : entity, false, near);
		if (known == null) known = lookupTarget(entity == null ? "it" : entity, true, near);
		// A block is climbed toward its centre and an entity toward its feet position.
		Vec3 target = known == null ? null : known.getPos() != null ? Vec3.atCenterOf(known.getPos()) : known.getEntity().position();
		return new ClimbGoal(target, known == null ? null : known.getName().replace('_', ' '));
	}

	private static Task rideGoal(BotController.Context context, String entity, String near) {
		var known = lookupTarget(entity == null ? "it" : entity, false, near);
		Entity mount = known != null ? known.getEntity() : null;
		// findNearestEntity only accepts living entities. Boats and minecarts are therefore found
		// only by the type scan below.
		if (mount == null && entity != null && !entity.equals("it")) mount = findNearestEntity(context, entity, 32);
		// Takes the first entity within 24 blocks whose type text contains a rideable kind, in the
		// order nearbyEntities lists them.
		if (mount == null) for (Entity candidate : context.nearbyEntities(Entity.class, 24)) {
			String type = candidate.getType().toString().toLowerCase(Locale.ROOT);
			if (type.contains("horse") || type.contains("donkey") || type.contains("mule") || type.contains("pig") || type.contains("boat") || type.contains("minecart") || type.contains("camel") || type.contains("llama") || type.contains("strider")) {
				mount = candidate;
				break;
			}
		}
		// With no mount found, the bot idles, and IdleGoal never finishes on its own.
		return mount == null ? new IdleGoal() : new RideGoal(mount);
	}

	private static Task faceGoal(BotController.Context context, String entity, String near) {
		// Tries a snapshot entity before a block. A null name leaves known null here and ends in
		// IdleGoal.
		var known = lookupTarget(entity, false, near);
		if (known == null) known = lookupTarget(entity, true, near);
		if (known == null && entity != null && !entity.equals("it")) {
			// Blocks are searched within 16 horizontally and 3 vertically, before entities within
			// 24.
			BlockPos block = findNearestBlock(context, entity, 16);
			if (block != null) return new LookAtGoal(Vec3.atCenterOf(block), null, entity);
			Entity found = findNearestEntity(context, entity, 24);
			if (found != null) return new LookAtGoal(null, found, BotController.typeName(found));
		}
		if (known == null) return new IdleGoal();
		return new LookAtGoal(known.getPos() != null ? Vec3.atCenterOf(known.getPos()) : null, known.getEntity(), known.getName().replace('_', ' '));
	}

	private static Task attackGoal(BotController.Context context, String entity, String near) {
		var known = lookupTarget(entity, false, near);
		// A live snapshot entity is attacked directly. Otherwise the goal searches by name each
		// time it needs a target, or for any hostile when the name is missing or "it".
		if (known != null && known.getEntity() != null && known.getEntity().isAlive())
			return new AttackGoal(known.getEntity());
		return new AttackGoal(entity != null && !entity.equals("it") ? entity : null, false);
	}

	private static Task goToGoal(BotController.Context context, String entity, int count, String near) {
		// Snapshot blocks win over snapshot entities.
		var known = lookupTarget(entity, true, near);
		if (known == null) known = lookupTarget(entity, false, near);
		if (known != null) {
			Vec3 target = known.getPos() != null ? Vec3.atCenterOf(known.getPos()) : known.getEntity().position();
			return new GoToGoal(target, "Go to " + known.getName().replace('_', ' '), null);
		}
		// A name other than "it" scans for a block within 12. No name, or "it", uses the crosshair
		// block instead.
		BlockPos found = entity != null && !entity.equals("it") ? findNearestBlock(context, entity, 12) : targetedBlock(context);
		if (found == null && entity != null) {
			Entity nearby = findNearestEntity(context, entity, 16);
			if (nearby != null) return new GoToGoal(nearby.position(), "Go to " + BotController.typeName(nearby), null);
		}
		// With nothing to go to, the bot walks forward count blocks, default 5.
		if (found == null) return new MoveGoal(0, count > 0 ? count : 5, false);
		// With a count, or without a particular block name, keep mining on from there.
		Task then = count > 0 || entity == null || entity.equals("block")
			? new TunnelMineGoal(context, "ahead", count > 0 ? count : 3, false, 600)
			: null;
		if (then instanceof TunnelMineGoal tunnel) tunnel.fixedBlock = context.isMineable(found) ? found : null;
		return new GoToGoal(Vec3.atCenterOf(found), "Go to " + (entity != null ? entity : "target"), then);
	}

	private static Task useGoal(BotController.Context context, String entity, String near) {
		// A snapshot block means walking there and then right-clicking it.
		var known = lookupTarget(entity, true, near);
		if (known != null && known.getPos() != null)
			return new GoToGoal(Vec3.atCenterOf(known.getPos()), "Go to " + known.getName().replace('_', ' '),
				new UseItemGoal(known.getPos()));
		if (entity != null && !entity.equals("block") && !entity.equals("it")) {
			BlockPos on = null;
			BlockPos targeted = targetedBlock(context);
			// Matches by the block's text form containing the name. On a match no walk is needed,
			// because the UseItemGoal(null) below re-reads the crosshair block when it ticks.
			if (targeted != null && context.blockAt(targeted).getBlock().toString().toLowerCase(Locale.ROOT).contains(entity))
				on = targeted;
			if (on == null) {
				on = findNearestBlock(context, entity, 10);
				if (on != null) return new GoToGoal(Vec3.atCenterOf(on), "Go to " + entity, new UseItemGoal(on));
			}
		}
		return new UseItemGoal(null);
	}

	static BlockPos targetedBlock(BotController.Context context) {
		// The type check excludes a BlockHitResult that reports a miss.
		HitResult hit = context.minecraft.hitResult;
		return hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK
			? blockHit.getBlockPos()
			: null;
	}

	static BlockPos findNearestBlock(BotController.Context context, String name, int radius) {
		BlockPos origin = context.player.blockPosition();
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		String query = name.toLowerCase(Locale.ROOT);
		// Scans a box of radius blocks horizontally and 3 up and down. Radius 8 gives 17 × 7 × 17
		// = 2023 positions. Distance is squared from the feet block, and ties keep the first one
		// found.
		for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -3, -radius), origin.offset(radius, 3, radius))) {
			BlockState state = context.blockAt(pos);
			if (state.isAir()) continue;
			if (!LookSnapshot.matchesCategory(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(), query)) continue;
			double distance = pos.distSqr(origin);
			if (distance < bestDistance) {
				bestDistance = distance;
				// betweenClosed hands out one reused mutable position, so the winner must be
				// copied.
				best = pos.immutable();
			}
		}
		return best;
	}

	static Entity findNearestEntity(BotController.Context context, String name, double radius) {
		// Returns the first living match in the order nearbyEntities gives. This method does not
		// sort by distance.
		for (Entity entity : context.nearbyEntities(Entity.class, radius))
			if (entity instanceof LivingEntity && BotController.matchesType(entity, name)) return entity;
		return null;
	}

	static Direction faceDirection(BotController.Context context, BlockPos pos) {
		// Works from the block centre toward the eyes, so the dominant axis names the face turned
		// toward the player. Ties favour vertical, then x. Eyes 3 above and 1 east give UP.
		Vec3 from = context.player.getEyePosition().subtract(Vec3.atCenterOf(pos));
		double ax = Math.abs(from.x), ay = Math.abs(from.y), az = Math.abs(from.z);
		if (ay >= ax && ay >= az) return from.y > 0 ? Direction.UP : Direction.DOWN;
		return ax >= az ? (from.x > 0 ? Direction.EAST : Direction.WEST) : (from.z > 0 ? Direction.SOUTH : Direction.NORTH);
	}

	static int[] yawToOffset(float yaw) {
		// Rounds yaw to the nearest quarter turn and returns {dx, dz, snapped yaw}. For example,
		// yaw 100 gives 1.11, which rounds to 1, so {-1, 0, 90}. Yaw -170 gives -1.89, which
		// rounds to -2; floorMod makes that 2, so {0, -1, 180}. A snapped 270 comes back as -90.
		return switch (Math.floorMod(Math.round(yaw / 90), 4)) {
			case 0 -> new int[]{0, 1, 0};
			case 1 -> new int[]{-1, 0, 90};
			case 2 -> new int[]{0, -1, 180};
			default -> new int[]{1, 0, -90};
		};
	}

	/** Walks to a point, and notices when it is not getting anywhere. */
	static final class Navigator {
		/**
		 * Position on the previous call, used to measure progress.
		 */
		Vec3 lastPos;
		/**
		 * Consecutive calls without progress.
		 */
		int stuckTicks;
		/**
		 * How many detour turns have been started. It is never reset, so it counts over the
		 * Navigator's whole life.
		 */
		int stuckRounds;
		/**
		 * Yaw added for turnTicks calls after a detour starts.
		 */
		float turnOffset;
		int turnTicks;

		/** Walks toward the point; false means it is stuck for good. */
		boolean walkTo(BotController.Context context, Vec3 target) {
			double distance = BotController.horizontalDistance(context.player, target);
			float aimAt = BotController.yawTo(context.player, target) + (turnTicks > 0 ? turnOffset : 0);
			if (turnTicks > 0) turnTicks--;
			// The bot looks slightly up in water and slightly down on land.
			context.aimAt(aimAt, context.player.isInWater() ? -10 : 8, 25);
			context.controls.forward = true;
			// Sprints only while more than 6 blocks away horizontally.
			context.controls.sprint = distance > 6;
			if (context.player.isInWater()) context.controls.jump = true;
			if (context.player.horizontalCollision && context.player.onGround()) context.controls.jump = true;
			// Progress means moving more than 0.03 horizontally or 0.05 vertically since the last
			// call. The first call always counts as progress.
			boolean advanced = lastPos == null || !(BotController.horizontalDistance(context.player, lastPos) <= 0.03 && Math.abs(context.player.getY() - lastPos.y) <= 0.05);
			lastPos = context.player.position();
			stuckTicks = advanced ? 0 : stuckTicks + 1;
			// After 10 stalled calls, the bot digs the block ahead in the aimed direction, head
			// height first, unless it touches liquid. Digging keeps the counter rising, so it may
			// dig until 60. With nothing to dig, a detour starts at 21.
			if (stuckTicks > 10) {
				int[] facing = GoalFactory.yawToOffset(aimAt);
				BlockPos ahead = context.player.blockPosition().offset(facing[0], 0, facing[1]);
				BlockPos obstacle = context.isMineable(ahead.above()) ? ahead.above() : context.isMineable(ahead) ? ahead : null;
				if (obstacle != null && !context.touchesLiquid(obstacle) && stuckTicks < 60) {
					context.controls.forward = false;
					GoalFactory.mineBlock(context, obstacle);
					return true;
				}
				if (stuckTicks > 20) {
					// Detours alternate +70 and -70 degrees, each held for 20 calls.
					turnOffset = stuckRounds % 2 == 0 ? 70 : -70;
					turnTicks = 20;
					stuckRounds++;
					stuckTicks = 0;
				}
			}
			// False after eight detours. Callers read that as unreachable: GoToGoal and RideGoal
			// stop, and MineNearestGoal skips the target.
			return stuckRounds < 8;
		}
	}

	/** Keeps digging at a block; true once it can no longer be mined. */
	static boolean mineBlock(BotController.Context context, BlockPos pos) {
		// A remembered block that is no longer mineable is forgotten and counted, and this
		// includes a block that was broken.
		if (lastMinedBlock != null && !context.isMineable(lastMinedBlock))
			{ lastMinedBlock = null; blocksBroken++; }
		// Done as soon as pos is not mineable. Completion is only seen on a later call, because
		// this method always returns false after digging.
		if (!context.isMineable(pos)) return true;
		// Stay on the previous block while it is still within reach.
		BlockPos target = lastMinedBlock != null && Vec3.atCenterOf(lastMinedBlock).distanceTo(context.player.getEyePosition()) < 5
			? lastMinedBlock
			: pos;
		// Memory is cleared on switching to pos. It is set again only when the crosshair actually
		// lands on a block.
		if (target != lastMinedBlock) lastMinedBlock = null;
		context.selectTool(context.blockAt(target));
		boolean aimed = context.lookAt(Vec3.atCenterOf(target), 30);
		HitResult hit = context.minecraft.hitResult;
		// The bot attacks only what the crosshair hits. When that is the target, it digs it. When
		// a different mineable, liquid-free block is in the way and the aim has settled, it digs
		// and remembers that block first.
		if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
			BlockPos struck = blockHit.getBlockPos();
			if (struck.equals(target)) {
				lastMinedBlock = target.immutable();
				context.controls.attack = true;
			} else if (aimed && context.isMineable(struck) && !context.touchesLiquid(struck)) {
				lastMinedBlock = struck.immutable();
				context.selectTool(context.blockAt(struck));
				context.controls.attack = true;
			}
		}
		return false;
	}

	/**
	 * Static, so the memory is shared by every task and Navigator and carries over from one task
	 * to the next.
	 */
	static BlockPos lastMinedBlock = null;
	/** Counts how often the block being dug stopped being mineable. */
	static int blocksBroken = 0;

	/** Turns well to one side and walks on. */
	static final class WanderGoal implements BotController.Task {
		/**
		 * The turn is fixed at construction: 100 to 170 degrees to a random side.
		 */
		final float wanderTurn = (BotController.random().nextBoolean() ? 1 : -1) * (100 + (float) BotController.random().nextDouble() * 70);
		Float targetYaw;
		int ticks;

		@Override
		public boolean tick(BotController.Context c) {
			// The target yaw is taken on the first tick, relative to the heading at that moment.
			if (targetYaw == null) targetYaw = c.player.getYRot() + wanderTurn;
			c.aimAt(targetYaw, 5, 20);
			// Turns for 8 ticks before walking. After that it jumps on collision or every 15
			// ticks, and the goal ends after 50 ticks.
			if (ticks > 8) {
				c.controls.forward = true;
				if (c.player.onGround() && (c.player.horizontalCollision || ticks % 15 == 0)) c.controls.jump = true;
			}
			if (c.player.isInWater()) c.controls.jump = true;
			ticks++;
			return ticks < 50;
		}

		@Override
		public String describe() {
			return "Stuck, trying another way";
		}
	}

	static final class IdleGoal implements BotController.Task {
		@Override
		public boolean tick(BotController.Context c) { return true; }
		@Override
		public String describe() { return "Stopped"; }
	}

	/** Digs a tunnel ahead, or a staircase down or up. */
	static final class TunnelMineGoal implements BotController.Task {
		final String direction;
		/**
		 * Blocks still to dig. A negative value means no limit, because only positive values are
		 * decremented and only 0 ends the goal.
		 */
		int blocksLeft;
		/**
		 * When set, the bot turns away from liquids and deep drops and gives up after repeated
		 * stepping without digging.
		 */
		final boolean safeOnly;
		int ticks;
		final int maxTicks;
		int offsetX;
		int offsetZ;
		float yaw;
		int stuckTicks = 0;
		int idleTicks = 0;
		/**
		 * Crosshair block within reach at construction. It is dug before any tunnelling and counts
		 * as one block.
		 */
		BlockPos fixedBlock;
		/**
		 * Cell being walked into after a section is cleared.
		 */
		BlockPos nextPos = null;
		int moveTicks = 0;
		int minedCount = 0;
		/**
		 * Candidate last handed to mineBlock, counted once it is no longer mineable.
		 */
		BlockPos digging = null;
		/**
		 * Failed walks into nextPos. Two in a row turn the tunnel.
		 */
		int retries = 0;

		TunnelMineGoal(BotController.Context c, String direction, int blocksLeft, boolean safeOnly, int maxTicks) {
			this.direction = direction;
			this.blocksLeft = blocksLeft;
			this.safeOnly = safeOnly;
			this.maxTicks = maxTicks;
			// The tunnel direction is the cardinal direction nearest the yaw when the goal is
			// created.
			int[] facing = yawToOffset(c.player.getYRot());
			offsetX = facing[0];
			offsetZ = facing[1];
			yaw = facing[2];
			BlockPos targeted = targetedBlock(c);
			if (targeted != null && c.isMineable(targeted) && Vec3.atCenterOf(targeted).distanceTo(c.player.getEyePosition()) < 4.5)
				fixedBlock = targeted;
		}

		void turn(int times) {
			// Turns in quarter turns and re-snaps, so yaw stays at 0, 90, 180 or -90. For example,
			// -90 with turn(1) gives 0 and offsets {0, 1}.
			yaw += 90 * times;
			int[] facing = yawToOffset(yaw);
			offsetX = facing[0];
			offsetZ = facing[1];
			yaw = facing[2];
		}

		/** The blocks to dig next, in order. */
		List<BlockPos> candidateBlocks(BlockPos pos) {
			BlockPos ahead = pos.offset(offsetX, 0, offsetZ);
			List<BlockPos> candidates = new ArrayList<>(3);
			// Order matters because tick digs the first mineable entry. Going down clears head and
			// feet ahead, then the block below ahead as the next step. Going up clears headroom
			// above the bot and ahead, leaving the ahead block as the step.
			switch (direction) {
				case "down" -> {
					candidates.add(ahead.above()); // head
					candidates.add(ahead);         // feet
					candidates.add(ahead.below());  // floor for the next step
				}
				case "up" -> {
					candidates.add(pos.above(2));       // headroom
					candidates.add(ahead.above(2));
					candidates.add(ahead.above());       // step rise
				}
				default -> {
					candidates.add(ahead.above()); // head
					candidates.add(ahead);         // feet
				}
			}
			return candidates;
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			// The time cap and a finished block count both end the goal.
			if (ticks > maxTicks) return false;
			if (blocksLeft == 0) return false;
			if (fixedBlock != null) {
				if (mineBlock(c, fixedBlock)) {
					fixedBlock = null;
					onBlockMined();
				}
				return true;
			}
			if (nextPos != null) {
				// While walking in, the bot pitches down for stairs down, up for stairs up, and
				// slightly down otherwise. Going up it jumps whenever on the ground.
				c.aimAt(BotController.yawTo(c.player, Vec3.atBottomCenterOf(nextPos)), direction.equals("down") ? 35 : direction.equals("up") ? -10 : 15, 25);
				c.controls.forward = true;
				if (direction.equals("up") && c.player.onGround()) c.controls.jump = true;
				if (c.player.horizontalCollision && c.player.onGround()) c.controls.jump = true;
				// Reaching within 0.35 of the cell's bottom centre finishes the step. After 30
				// ticks the step is abandoned, and a second failure turns the tunnel to a random
				// side.
				if (BotController.horizontalDistance(c.player, Vec3.atBottomCenterOf(nextPos)) < 0.35) {
					nextPos = null;
					moveTicks = 0;
					retries = 0;
				} else if (++moveTicks > 30) {
					nextPos = null;
					moveTicks = 0;
					if (++retries >= 2) {
						turn(BotController.random().nextBoolean() ? 1 : -1);
						retries = 0;
					}
				}
				return true;
			}
			BlockPos pos = c.player.blockPosition();
			for (BlockPos candidate : candidateBlocks(pos)) {
				// A candidate that isMineable rejects but that is neither air nor fluid blocks the
				// tunnel, so the bot turns. Air and fluid are simply passed over.
				if (!c.isMineable(candidate)) {
					if (candidate.equals(digging)) {
						digging = null;
						onBlockMined();
					}
					BlockState state = c.blockAt(candidate);
					if (!state.isAir() && state.getFluidState().isEmpty()) {
						turn(BotController.random().nextBoolean() ? 1 : -1);
						return true;
					}
					continue;
				}
				if (safeOnly && c.touchesLiquid(candidate)) {
					turn(BotController.random().nextBoolean() ? 1 : -1);
					return true;
				}
				// Only one candidate is worked per tick. A true result from mineBlock, meaning the
				// candidate is no longer mineable, counts it as mined.
				digging = candidate;
				if (mineBlock(c, candidate)) onBlockMined();
				idleTicks = 0;
				return true;
			}
			// Nothing left to dig here, so step forward.
			BlockPos ahead = pos.offset(offsetX, direction.equals("down") ? -1 : direction.equals("up") ? 1 : 0, offsetZ);
			// With safety on, the bot will not step where airDepth finds 4 or more within 6 below.
			if (safeOnly && c.airDepth(ahead, 6) >= 4) {
				turn(BotController.random().nextBoolean() ? 1 : -1);
				return true;
			}
			// The fifth step attempt since the last mined block ends a safe tunnel.
			if (safeOnly && ++stuckTicks > 4) return false;
			nextPos = ahead;
			// More than 400 step attempts without digging a candidate ends the goal.
			if (++idleTicks > 400) return false;
			return true;
		}

		void onBlockMined() {
			minedCount++;
			stuckTicks = 0;
			if (blocksLeft > 0) blocksLeft--;
		}

		@Override
		public String describe() {
			return direction.equals("down") ? "Mining down" : direction.equals("up") ? "Mining up" : "Mining";
		}
	}

	/**
	 * Walks to blocks nearby and breaks them one at a time, switching to a
	 * tunnel down if there is nothing left to mine nearby.
	 */
	static final class MineNearestGoal implements BotController.Task {
		final int radius;
		BlockPos target;
		TunnelMineGoal fallback;
		int ticks;
		/**
		 * Ticks spent on the current target.
		 */
		int targetTicks;
		/**
		 * Targets given up on. They are never retried during this goal.
		 */
		final List<BlockPos> skipped = new ArrayList<>();
		final Navigator navigator = new Navigator();

		MineNearestGoal(int radius) {
			this.radius = radius;
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			// The 800-tick cap includes time spent in the fallback.
			if (ticks > 800) return false;
			// Once the fallback exists, it runs alone and its result ends this goal.
			if (fallback != null) return fallback.tick(c);
			if (target != null) {
				if (!c.isMineable(target)) target = null;
				else if (++targetTicks > 160) {
					skipped.add(target);
					target = null;
				}
			}
			if (target == null) {
				target = findTarget(c);
				targetTicks = 0;
				if (target == null) {
					// With nothing left nearby, the bot tunnels down with no block limit, with
					// liquid checks, for at most 500 ticks.
					fallback = new TunnelMineGoal(c, "down", -1, true, 500);
					return true;
				}
			}
			Vec3 spot = Vec3.atCenterOf(target);
			// Targets more than 4.2 from the eyes are walked to. The Navigator is shared across
			// targets, so after its eight detours every further distant target is skipped at once.
			if (spot.distanceTo(c.player.getEyePosition()) > 4.2) {
				if (!navigator.walkTo(c, spot)) {
					skipped.add(target);
					target = null;
				}
				return true;
			}
			mineBlock(c, target);
			return true;
		}

		BlockPos findTarget(BotController.Context c) {
			BlockPos origin = c.player.blockPosition();
			Vec3 eye = c.player.getEyePosition();
			BlockPos best = null;
			double bestScore = Double.MAX_VALUE;
			// Scans radius blocks horizontally, from 3 below to 4 above. A candidate must be
			// mineable, not skipped, and solid. It must not be in the bot's own column below it,
			// must have an air neighbour, and must not touch liquid.
			for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -3, -radius), origin.offset(radius, 4, radius))) {
				if (!c.isMineable(pos) || skipped.contains(pos)) continue;
				BlockState state = c.blockAt(pos);
				if (state.getCollisionShape(c.level, pos).isEmpty()) continue;
				// Skip blocks straight below the bot.
				if (pos.getX() == origin.getX() && pos.getZ() == origin.getZ() && pos.getY() < origin.getY()) continue;
				boolean exposed = false;
				for (Direction direction : Direction.values())
					if (c.blockAt(pos.relative(direction)).isAir()) { exposed = true; break; }
				if (!exposed || c.touchesLiquid(pos)) continue;
				double score = Vec3.atCenterOf(pos).distanceToSqr(eye);
				// Leaves get 40 added to the squared distance. A leaf block 3 away scores 9 + 40 =
				// 49 and loses to stone 6 away at 36.
				if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("leaves")) score += 40;
				if (score < bestScore) {
					bestScore = score;
					best = pos.immutable();
				}
			}
			return best;
		}

		@Override
		public void cancel(BotController.Context c) {
			if (fallback != null) fallback.cancel(c);
		}

		@Override
		public String describe() {
			return fallback != null ? "Mining down" : "Mining";
		}
	}

	static final class AttackGoal implements BotController.Task {
		final String targetName;
		/**
		 * Stored by both constructors.
		 */
		final boolean fromEntity;
		Entity target;
		int ticks;

		AttackGoal(String targetName, boolean fromEntity) {
			this.targetName = targetName;
			this.fromEntity = fromEntity;
		}

		AttackGoal(Entity target) {
			this.targetName = null;
			this.fromEntity = true;
			this.target = target;
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			// Gives up after 300 ticks, even while still fighting.
			if (ticks > 300) return false;
			if (target == null || !target.isAlive() || target.isRemoved()) {
				target = null;
				// Re-targets when the current target is dead or removed. It takes the first living
				// entity within 16 that matches the name, or that is hostile when there is no
				// name, and ends when none is found.
				for (Entity entity : c.nearbyEntities(Entity.class, 16))
					if (entity instanceof LivingEntity && (targetName != null ? BotController.matchesType(entity, targetName) : BotController.isHostile(entity)))
						{ target = entity; break; }
				if (target == null) return false;
			}
			c.selectWeapon();
			// Aims 60% of the way up the target's bounding box.
			c.lookAt(target.position().add(0, target.getBbHeight() * 0.6, 0), 35);
			double distance = c.player.distanceTo(target);
			// Closes in beyond 2.8 blocks, sprinting beyond 5. Within range it swings only when
			// the attack strength is at least 0.92, so hits land near full strength.
			if (distance > 2.8) {
				c.controls.forward = true;
				c.controls.sprint = distance > 5;
				if (c.player.horizontalCollision && c.player.onGround()) c.controls.jump = true;
			} else if (c.player.getAttackStrengthScale(0.5f) >= 0.92f) {
				c.minecraft.gameMode.attack(c.player, target);
				c.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
			}
			return true;
		}

		@Override
		public String describe() {
			return "Attack " + (target != null ? BotController.typeName(target) : targetName != null ? targetName : "mob");
		}
	}

	static final class FleeGoal implements BotController.Task {
		/**
		 * Point to run from. When null, it is chosen on the first tick.
		 */
		Vec3 threat;
		final int maxTicks;
		int ticks;
		boolean flagged;
		int stuckTicks;
		float turnOffset;
		int turnAttempts;
		/**
		 * Block being dug out of the way. While it is set, steering pauses.
		 */
		BlockPos digTarget;
		/**
		 * Set once the bot is cornered. From then on this goal only fights.
		 */
		AttackGoal fight;
		Vec3 lastPos;
		String status = "Running away";

		FleeGoal(Vec3 threat, int maxTicks) {
			this.threat = threat;
			this.maxTicks = maxTicks;
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			if (ticks > maxTicks) return false;
			if (fight != null) {
				status = "Cornered, fighting back";
				return fight.tick(c);
			}
			if (threat == null) {
				for (Entity entity : c.nearbyEntities(Entity.class, 16))
					if (BotController.isHostile(entity) || BotController.isBossType(entity)) { threat = entity.position(); break; }
				// With no hostile or boss within 16, the threat is set one block ahead of where
				// the bot looks, so it turns and runs the other way.
				if (threat == null) threat = c.player.position().add(c.player.getLookAngle());
			}
			Vec3 position = c.player.position();
			boolean inHazard = c.player.isInLava() || c.player.isInWater();
			// Moving more than 0.08 horizontally counts as progress. So does being in lava or
			// water without colliding, since swimming can be slow.
			boolean movingTowardGoal = lastPos == null || BotController.horizontalDistance(c.player, lastPos) > 0.08 || inHazard && !c.player.horizontalCollision;
			lastPos = position;
			stuckTicks = movingTowardGoal ? 0 : stuckTicks + 1;
			if (digTarget != null) {
				if (mineBlock(c, digTarget)) digTarget = null;
				status = "Blocked, digging out";
				return true;
			}
			// After 9 stalled ticks the bot looks at head then feet height ahead. It digs only if
			// the estimated break time, 1 / destroy progress per tick, fits in the time left. At
			// speed 0.05 that is 20 ticks, so at tick 50 with a cap of 80 it digs, because 70 is
			// under 80.
			if (stuckTicks > 8) {
				int[] facing = yawToOffset(c.player.getYRot());
				BlockPos headAhead = c.player.blockPosition().offset(facing[0], 1, facing[1]);
				BlockPos feetAhead = c.player.blockPosition().offset(facing[0], 0, facing[1]);
				BlockPos obstacle = c.isMineable(headAhead) && !c.blockAt(headAhead).isAir() ? headAhead : c.isMineable(feetAhead) && !c.blockAt(feetAhead).isAir() ? feetAhead : null;
				float speed = obstacle == null ? 0 : c.blockAt(obstacle).getDestroyProgress(c.player, c.level, obstacle);
				boolean worthMining = speed > 0 && ticks + 1f / speed < maxTicks;
				if (obstacle != null && worthMining && stuckTicks < 30 && !c.touchesLiquid(obstacle)) {
					digTarget = obstacle;
					stuckTicks = 0;
					return true;
				}
				// Offsets widen and alternate. Attempts 0 to 4 add +60, -60, +120, -120 and +180,
				// giving totals of 60, 0, 120, 0 and 180. After the fifth attempt, a hostile
				// within 5 blocks is fought; otherwise the offsets start over.
				turnOffset += (turnAttempts % 2 == 0 ? 1 : -1) * 60 * (turnAttempts / 2 + 1);
				turnAttempts++;
				stuckTicks = 0;
				status = "Blocked, trying another way";
				if (turnAttempts > 4) {
					Entity cornering = null;
					for (Entity entity : c.nearbyEntities(Entity.class, 5))
						if (BotController.isHostile(entity)) { cornering = entity; break; }
					if (cornering != null) {
						fight = new AttackGoal(cornering);
						return true;
					}
					turnAttempts = 0;
					turnOffset = 0;
				}
			} else if (movingTowardGoal && ticks % 20 == 0) {
				status = "Running away";
			}
			// Aims directly away from the threat, plus any detour offset.
			c.aimAt(BotController.yawTo(c.player, threat) + 180 + turnOffset, 5, 30);
			// Lava ahead makes the bot back up and swing 30 degrees more each tick instead of
			// going forward.
			if (!c.player.isInLava() && hasObstacleAhead(c, 0.9)) {
				turnOffset += 30;
				c.controls.back = true;
				status = "Going around lava";
				return true;
			}
			c.controls.forward = true;
			c.controls.sprint = true;
			if (c.player.horizontalCollision || c.player.isInWater() || c.player.isInLava()) c.controls.jump = true;
			return true;
		}

		@Override
		public void cancel(BotController.Context c) {
			if (fight != null) fight.cancel(c);
		}

		@Override
		public String describe() {
			return status;
		}
	}

	/** True if lava lies just ahead, or at the bottom of a drop just ahead. */
	static boolean hasObstacleAhead(BotController.Context c, double reach) {
		// Shifts the bot's box reach blocks along the facing, using Minecraft's -sin and cos yaw
		// convention, plus three ticks of velocity. It then checks every column under that box at
		// foot level.
		double yaw = Math.toRadians(c.player.getYRot());
		Vec3 velocity = c.player.getDeltaMovement();
		AABB box = c.player.getBoundingBox().move(-Math.sin(yaw) * reach + velocity.x * 3, 0, Math.cos(yaw) * reach + velocity.z * 3).inflate(0.05, 0, 0.05);
		int y = Mth.floor(box.minY);
		for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
			for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
				BlockPos pos = new BlockPos(x, y, z);
				if (c.isLavaAt(pos) || c.isLavaAt(pos.above())) return true;
				// And the fall below it, in case it is an edge.
				BlockPos under = pos.below();
				// Follows air down at most 8 blocks. Standing on the edge of a 5-block drop into
				// lava, under walks down to the lava and reports it.
				for (int depth = 0; depth < 8 && c.blockAt(under).isAir(); depth++) under = under.below();
				if (c.isLavaAt(under)) return true;
			}
		return false;
	}

	static final class EatGoal implements BotController.Task {
		int ticks;
		int startFoodLevel = -1;

		@Override
		public boolean tick(BotController.Context c) {
			// The food level is recorded on the first tick, when food is also selected. With no
			// food, the goal ends at once.
			if (startFoodLevel < 0) {
				startFoodLevel = c.player.getFoodData().getFoodLevel();
				if (!c.selectBestItem(stack -> stack.has(DataComponents.FOOD) ? 1 : 0)) return false;
			}
			ticks++;
			// Holds use for at most 60 ticks and stops as soon as the food level rises above its
			// starting value.
			if (ticks > 60) return false;
			if (c.player.getFoodData().getFoodLevel() > startFoodLevel) return false;
			c.controls.use = true;
			return true;
		}

		@Override
		public String describe() {
			return "Eating";
		}
	}

	static class MoveGoal implements BotController.Task {
		final int yawOffset;
		final int maxDistance;
		final boolean keepGoing;
		Vec3 startPos;
		int ticks;
		boolean sprint;

		MoveGoal(int yawOffset, int maxDistance, boolean keepGoing) {
			this.yawOffset = yawOffset;
			this.maxDistance = maxDistance;
			this.keepGoing = keepGoing;
		}

		@Override
		public boolean tick(BotController.Context c) {
			if (startPos == null) startPos = c.player.position();
			ticks++;
			// Allows 12 ticks per block plus 20. Five blocks give 80 ticks. Without a distance the
			// cap is 200 ticks.
			if (ticks > (maxDistance > 0 ? maxDistance * 12 + 20 : 200)) return false;
			if (maxDistance > 0 && BotController.horizontalDistance(c.player, startPos) >= maxDistance) return false;
			// Only 0, -90 and 180 have their own cases, so any other offset, such as 90, strafes
			// right.
			switch (yawOffset) {
				// Only forward movement sprints: when flagged, or when the distance is over 3
				// blocks.
				case 0 -> { c.controls.forward = true; c.controls.sprint = sprint || maxDistance > 3; }
				case -90 -> c.controls.left = true;
				case 180 -> c.controls.back = true;
				default -> c.controls.right = true;
			}
			if (c.player.horizontalCollision && c.player.onGround()) c.controls.jump = true;
			return true;
		}

		@Override
		public String describe() {
			return sprint ? "Sprinting" : switch (yawOffset) {
				case 0 -> "Walking forward";
				case -90 -> "Walking left";
				case 180 -> "Backing up";
				default -> "Walking right";
			};
		}
	}

	static final class TurnGoal implements BotController.Task {
		final float degrees;
		Float targetYaw;

		TurnGoal(float degrees) {
			this.degrees = degrees;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// The target is fixed on the first tick, relative to the yaw then, and pitch is kept.
			// The goal ends when aimAt reports true.
			if (targetYaw == null) targetYaw = c.player.getYRot() + degrees;
			return !c.aimAt(targetYaw, c.player.getXRot(), 30);
		}

		@Override
		public String describe() {
			return degrees == 180 ? "Turning around" : degrees < 0 ? "Turning left" : "Turning right";
		}
	}

	static final class LookPitchGoal implements BotController.Task {
		final float pitch;

		LookPitchGoal(float pitch) {
			this.pitch = pitch;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// Aims at an absolute pitch and keeps the current yaw.
			return !c.aimAt(c.player.getYRot(), pitch, 20);
		}

		@Override
		public String describe() {
			return pitch < 0 ? "Looking up" : "Looking down";
		}
	}

	static final class JumpGoal implements BotController.Task {
		int jumpsLeft;
		int ticks;
		boolean wasOnGround = true;

		JumpGoal(int jumps) {
			// At most 20 jumps.
			this.jumpsLeft = Math.min(20, jumps);
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			if (ticks > 400 || jumpsLeft <= 0) return false;
			boolean onGround = c.player.onGround();
			if (onGround) c.controls.jump = true;
			// A jump is counted on leaving the ground. Stepping off an edge counts too, and so
			// does starting the goal airborne.
			if (wasOnGround && !onGround) jumpsLeft--;
			wasOnGround = onGround;
			return true;
		}

		@Override
		public String describe() {
			return "Jumping";
		}
	}

	/** Switches to the best hotbar item of one kind. */
	static final class SelectItemGoal implements BotController.Task {
		final String itemType;

		SelectItemGoal(String itemType) {
			this.itemType = itemType;
		}

		@Override
		public boolean tick(BotController.Context c) {
			if (itemType == null) return false;
			// Matching items score 2 and others 0. The default case matches a substring of the
			// registry path, so "#torch" also matches "redstone_torch". "axe" needs "_axe", so
			// pickaxes do not match.
			if (c.selectBestItem(stack -> {
				String name = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
				return switch (itemType) {
					case "pickaxe", "pick" -> name.endsWith("_pickaxe") ? 2 : 0;
					case "sword" -> name.endsWith("_sword") ? 2 : 0;
					case "axe" -> name.endsWith("_axe") ? 2 : 0;
					case "shovel", "spade" -> name.endsWith("_shovel") ? 2 : 0;
					case "hoe" -> name.endsWith("_hoe") ? 2 : 0;
					case "food" -> stack.has(DataComponents.FOOD) ? 2 : 0;
					case "block", "blocks" -> stack.getItem() instanceof BlockItem ? 2 : 0;
					case "bucket" -> name.contains("bucket") ? 2 : 0;
					default -> name.contains(itemType) ? 2 : 0;
				};
			})) BotController.chatSuppressed = true;
			// Always false, so the goal finishes after a single attempt.
			return false;
		}

		@Override
		public String describe() {
			return "Holding the " + itemType;
		}
	}

	static final class RideGoal implements BotController.Task {
		final Entity mount;
		final Navigator navigator = new Navigator();
		int ticks;
		int interactions;

		RideGoal(Entity mount) {
			this.mount = mount;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// Done once the bot is riding anything.
			if (c.player.isPassenger()) return false;
			if (!mount.isAlive() || ++ticks > 800) return false;
			// Walks until within 2.6 blocks. A Navigator that gives up ends the goal.
			if (c.player.distanceTo(mount) > 2.6) return navigator.walkTo(c, mount.position());
			c.lookAt(mount.position().add(0, mount.getBbHeight() * 0.6, 0), 30);
			// Interacts every 10 ticks at 60% of the mount's height. It gives up on the seventh
			// try.
			if (ticks % 10 == 0) {
				c.minecraft.gameMode.interact(c.player, mount, new EntityHitResult(mount, mount.position().add(0, mount.getBbHeight() * 0.6, 0)), InteractionHand.MAIN_HAND);
				c.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
				if (++interactions > 6) return false;
			}
			return true;
		}

		@Override
		public String describe() {
			return "Riding the " + BotController.typeName(mount);
		}
	}

	static final class LookAtGoal implements BotController.Task {
		final Vec3 point;
		final Entity entity;
		final String label;
		int ticks;

		LookAtGoal(Vec3 point, Entity entity, String label) {
			this.point = point;
			this.entity = entity;
			this.label = label;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// An entity is tracked every tick at 70% of its height. Otherwise the fixed point is
			// used. With neither, the goal ends.
			Vec3 target = entity != null ? entity.position().add(0, entity.getBbHeight() * 0.7, 0) : point;
			if (target == null) return false;
			// Ends once aimed, or after 60 ticks that failed to aim. The counter only advances on
			// those failed ticks.
			return !c.lookAt(target, 18) && ++ticks < 60;
		}

		@Override
		public String describe() {
			return "Looking at the " + label;
		}
	}

	/** Nudges the camera up or down from wherever it is. */
	static final class PitchOffsetGoal implements BotController.Task {
		final float offset;
		Float targetPitch;

		PitchOffsetGoal(float offset) {
			this.offset = offset;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// Relative to the pitch on the first tick and clamped to straight up or down. Pitch 70
			// with offset 45 gives 90.
			if (targetPitch == null) targetPitch = Mth.clamp(c.player.getXRot() + offset, -90, 90);
			return !c.aimAt(c.player.getYRot(), targetPitch, 15);
		}

		@Override
		public String describe() {
			return offset < 0 ? "Looking up" : "Looking down";
		}
	}

	static final class CrouchGoal implements BotController.Task {
		final int durationTicks;
		int ticks;

		CrouchGoal(int seconds) {
			// Seconds are clamped to 1 through 20 and converted at 20 ticks each, so count 6 gives
			// 120 ticks.
			this.durationTicks = Math.min(20, Math.max(1, seconds)) * 20;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// Toggles sneak every 5 ticks: on for ticks 0 to 4, off for 5 to 9, and so on.
			c.controls.sneak = (ticks / 5) % 2 == 0;
			ticks++;
			return ticks < durationTicks;
		}

		@Override
		public String describe() {
			return "Squatting";
		}
	}

	/** Spins in place, hopping and crouching now and then. */
	static final class DanceGoal implements BotController.Task {
		int ticks;

		@Override
		public boolean tick(BotController.Context c) {
			// Aims 24 degrees past the current yaw each tick, keeping the view level.
			c.aimAt(c.player.getYRot() + 24, 0, 24);
			// Jumps in the first 2 ticks of every 20 when on the ground. Sneak is on for one
			// 4-tick phase in three, and the dance lasts 120 ticks.
			if (ticks % 20 < 2 && c.player.onGround()) c.controls.jump = true;
			c.controls.sneak = (ticks / 4) % 3 == 0;
			ticks++;
			return ticks < 120;
		}

		@Override
		public String describe() {
			return "Dancing";
		}
	}

	static final class ClimbGoal implements BotController.Task {
		final Vec3 target;
		final String label;
		Vec3 startPos;
		float yaw = Float.NaN;
		int ticks;
		int stuckTicks;
		/**
		 * Pillar run in progress. While set, it replaces walking.
		 */
		PillarGoal subgoal;
		boolean reachedTarget;

		ClimbGoal(Vec3 target, String label) {
			this.target = target;
			this.label = label;
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			// The 400-tick cap includes pillar time.
			if (ticks > 400) return false;
			if (startPos == null) startPos = c.player.position();
			if (subgoal != null) {
				if (!subgoal.tick(c)) subgoal = null;
				return true;
			}
			// The heading is fixed on the first tick: toward the target, or the current yaw
			// without one.
			if (Float.isNaN(yaw)) yaw = target != null ? BotController.yawTo(c.player, target) : c.player.getYRot();
			// Without a target, stop after six blocks; with one, stop once well past it.
			if (target == null) {
				if (BotController.horizontalDistance(c.player, startPos) > 6) return false;
			} else {
				// The bot must first come within 1.5 blocks of the target and then move more than
				// 3 away before the goal ends.
				if (!reachedTarget && BotController.horizontalDistance(c.player, target) < 1.5) reachedTarget = true;
				if (reachedTarget && BotController.horizontalDistance(c.player, target) > 3) return false;
			}
			c.aimAt(yaw, 5, 25);
			c.controls.forward = true;
			if (c.player.horizontalCollision) {
				if (c.player.onGround()) c.controls.jump = true;
				// Blocked for a while: pillar up if blocks are at hand.
				if (++stuckTicks > 14 && c.hasBlockItem()) {
					subgoal = new PillarGoal(2);
					stuckTicks = 0;
				} else if (stuckTicks > 30) {
					// Otherwise try another heading.
					yaw += 45;
					stuckTicks = 0;
				}
			} else stuckTicks = 0;
			// Holding jump in water keeps the bot afloat while it heads on.
			if (c.player.isInWater()) c.controls.jump = true;
			return true;
		}

		@Override
		public String describe() {
			return label == null ? "Climbing" : "Climbing past the " + label;
		}
	}

	static final class HoldJumpGoal implements BotController.Task {
		final int durationTicks;
		int ticks;

		HoldJumpGoal(int seconds) {
			// Seconds are clamped to 1 through 20, at 20 ticks each.
			this.durationTicks = Math.min(20, Math.max(1, seconds)) * 20;
		}

		@Override
		public boolean tick(BotController.Context c) {
			c.controls.jump = true;
			ticks++;
			return ticks < durationTicks;
		}

		@Override
		public String describe() {
			return "Holding jump";
		}
	}

	static final class SwimGoal implements BotController.Task {
		final boolean up;
		final int durationTicks;
		int ticks;

		SwimGoal(boolean up, int seconds) {
			this.up = up;
			// Seconds are clamped to 1 through 30, at 20 ticks each.
			this.durationTicks = Math.min(30, Math.max(1, seconds)) * 20;
		}

		@Override
		public boolean tick(BotController.Context c) {
			c.controls.jump = true;
			if (!up) {
				c.controls.forward = true;
				// Sprinting is only requested while the bot is fully under water.
				c.controls.sprint = c.player.isUnderWater();
			}
			// Swimming up ends once the bot leaves the water, but not within the first 10 ticks.
			if (up && !c.player.isInWater() && ticks > 10) return false;
			ticks++;
			return ticks < durationTicks;
		}

		@Override
		public String describe() {
			return up ? "Swimming up" : "Swimming";
		}
	}

	/** Walks up to and breaks a block, following a tree on to its next log. */
	static final class MineBlockGoal implements BotController.Task {
		BlockPos pos;
		final boolean tree;
		/**
		 * Blocks still to break. It is the count when given, else 10 for a tree, else 1. The first
		 * block counts.
		 */
		int attempts;
		int ticks;
		int maxTicks;
		final Navigator navigator = new Navigator();

		MineBlockGoal(BlockPos pos, boolean tree, int amount) {
			this.pos = pos;
			this.tree = tree;
			this.attempts = amount > 0 ? amount : tree ? 10 : 1;
		}

		@Override
		public boolean tick(BotController.Context c) {
			if (maxTicks == 0)
				// The time limit grows with the distance to the block.
				maxTicks = (int) (20 * (30 + BotController.horizontalDistance(c.player, Vec3.atCenterOf(pos)) * 1.5));
			if (++ticks > maxTicks) return false;
			if (c.blockAt(pos).isAir() || !c.isMineable(pos)) {
				// Each broken block uses one attempt. Trees then move to a neighbouring log, and
				// anything else ends.
				if (--attempts <= 0) return false;
				BlockPos next = tree ? findAdjacentTree(c, pos) : null;
				if (next == null) return false;
				pos = next;
				return true;
			}
			// Walks to within 4.2 of the eyes. A Navigator that gives up ends the goal.
			if (Vec3.atCenterOf(pos).distanceTo(c.player.getEyePosition()) > 4.2)
				return navigator.walkTo(c, Vec3.atCenterOf(pos));
			mineBlock(c, pos);
			return true;
		}

		static BlockPos findAdjacentTree(BotController.Context c, BlockPos fromPos) {
			BlockPos above = fromPos.above();
			// The log straight above is preferred, then the first tree block found in the 3 × 2 ×
			// 3 box around and above.
			if (isTreeBlock(c.blockAt(above))) return above;
			for (BlockPos pos : BlockPos.betweenClosed(fromPos.offset(-1, 0, -1), fromPos.offset(1, 1, 1)))
				if (!pos.equals(fromPos) && isTreeBlock(c.blockAt(pos))) return pos.immutable();
			return null;
		}

		@Override
		public String describe() {
			return tree ? "Chopping the tree" : "Mining it";
		}
	}

	/** Stands and jumps, placing blocks under itself. */
	static final class PillarGoal implements BotController.Task {
		int blocksLeft;
		int ticks;
		double groundY = Double.NaN;
		boolean placedLast;

		PillarGoal(int blocks) {
			// At most 16 blocks.
			this.blocksLeft = Math.min(16, blocks);
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			if (ticks > 400 || blocksLeft <= 0) return false;
			// Re-selects a block item each tick and ends when none is left. It looks straight
			// down.
			if (!c.selectBestItem(stack -> stack.getItem() instanceof BlockItem ? 1 : 0)) return false;
			c.aimAt(c.player.getYRot(), 90, 45);
			if (c.player.onGround()) {
				// A block placed during the last jump is counted on landing.
				if (placedLast) {
					blocksLeft--;
					placedLast = false;
				}
				groundY = c.player.getY();
				c.controls.jump = true;
			} else if (!placedLast && !Double.isNaN(groundY) && c.player.getY() > groundY + 1.05) {
				// Place onto the top of the block that was stood on.
				BlockPos supportPos = c.player.blockPosition().below().below();
				BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(supportPos).add(0, 0.5, 0), Direction.UP, supportPos, false);
				c.minecraft.gameMode.useItemOn(c.player, InteractionHand.MAIN_HAND, hit);
				c.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
				placedLast = true;
			}
			return true;
		}

		@Override
		public String describe() {
			return "Pillaring up";
		}
	}

	/** Places a block on the ground ahead. */
	static final class PlaceBlockGoal implements BotController.Task {
		@Override
		public boolean tick(BotController.Context c) {
			if (!c.selectBestItem(stack -> stack.getItem() instanceof BlockItem ? 1 : 0)) return false;
			int[] facing = yawToOffset(c.player.getYRot());
			// The support is one step ahead and one down, so clicking its top face places a block
			// at foot level ahead.
			BlockPos supportPos = c.player.blockPosition().offset(facing[0], -1, facing[1]);
			BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(supportPos).add(0, 0.5, 0), Direction.UP, supportPos, false);
			c.lookAt(Vec3.atCenterOf(supportPos.above()), 45);
			c.minecraft.gameMode.useItemOn(c.player, InteractionHand.MAIN_HAND, hit);
			c.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
			// Tries once and always finishes.
			return false;
		}

		@Override
		public String describe() {
			return "Placing a block";
		}
	}

	/** Right-clicks the given or targeted block, or holds use when there is none. */
	static final class UseItemGoal implements BotController.Task {
		final BlockPos target;
		int ticks;

		UseItemGoal(BlockPos target) {
			this.target = target;
		}

		@Override
		public boolean tick(BotController.Context c) {
			BlockPos useTarget = target != null ? target : targetedBlock(c);
			if (useTarget == null) {
				// With no block to use, use is held for two ticks and the goal ends on the third.
				c.controls.use = ++ticks < 3;
				return ticks < 3;
			}
			// Aims for up to 10 ticks. After that it clicks anyway, on the face that faceDirection
			// picks.
			if (!c.lookAt(Vec3.atCenterOf(useTarget), 35) && ++ticks < 10) return true;
			BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(useTarget), faceDirection(c, useTarget), useTarget, false);
			c.minecraft.gameMode.useItemOn(c.player, InteractionHand.MAIN_HAND, hit);
			c.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
			return false;
		}

		@Override
		public String describe() {
			return "Using";
		}
	}

	/** Walks to a point, then runs the attached task if there is one. */
	static final class GoToGoal implements BotController.Task {
		final Vec3 goal;
		final String label;
		BotController.Task then;
		int ticks;
		boolean arrived;
		int maxTicks;
		final Navigator navigator = new Navigator();

		GoToGoal(Vec3 goal, String label, BotController.Task then) {
			this.goal = goal;
			this.label = label;
			this.then = then;
		}

		@Override
		public boolean tick(BotController.Context c) {
			// After arrival, the result is the follow-up task's. The time cap no longer applies.
			if (arrived) return then != null && then.tick(c);
			double distance = BotController.horizontalDistance(c.player, goal);
			// Set on the first tick as 20 × (10 + 1.5 × distance). A goal 20 blocks away gets 800
			// ticks.
			if (maxTicks == 0) maxTicks = (int) (20 * (10 + distance * 1.5));
			ticks++;
			if (ticks > maxTicks) return false;
			// Arriving within 2.2 blocks horizontally ends the goal when there is no follow-up.
			// Otherwise the bot looks at the goal and starts the follow-up on the next tick.
			if (distance < 2.2) {
				arrived = true;
				if (then == null) return false;
				c.lookAt(goal, 30);
				return true;
			}
			return navigator.walkTo(c, goal);
		}

		@Override
		public void cancel(BotController.Context c) {
			if (then != null) then.cancel(c);
		}

		@Override
		public String describe() {
			// Shows the follow-up's text once it is running.
			return arrived && then != null ? then.describe() : label;
		}
	}

	static final class PickUpGoal implements BotController.Task {
		int ticks;
		ItemEntity item;

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			if (ticks > 240) return false;
			// Sticks with one item until it is gone, then takes the first item within 12 in list
			// order. It ends when none remain or after 240 ticks.
			if (item == null || !item.isAlive()) {
				List<ItemEntity> items = c.nearbyEntities(ItemEntity.class, 12);
				if (items.isEmpty()) return false;
				item = items.get(0);
			}
			Vec3 itemPos = item.position();
			c.aimAt(BotController.yawTo(c.player, itemPos), 25, 25);
			c.controls.forward = true;
			if (c.player.horizontalCollision && c.player.onGround()) c.controls.jump = true;
			return true;
		}

		@Override
		public String describe() {
			return "Picking up items";
		}
	}

	static final class ExploreGoal implements BotController.Task {
		final int maxTicks;
		final boolean avoidBlocks;
		int ticks;
		Float heading;
		int stuckTicks;

		ExploreGoal(int maxTicks, boolean avoidBlocks) {
			this.maxTicks = maxTicks;
			this.avoidBlocks = avoidBlocks;
		}

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			if (ticks > maxTicks) return false;
			// The initial heading is random within 60 degrees of the current yaw.
			if (heading == null) heading = c.player.getYRot() + (float) (BotController.random().nextDouble() * 120 - 60);
			int[] ahead = yawToOffset(heading);
			BlockPos forward = c.player.blockPosition().offset(ahead[0], 0, ahead[1]);
			// With avoidBlocks, lava ahead or under ahead counts as danger, as does airDepth
			// finding 4 or more within 6.
			boolean dangerous = avoidBlocks && (c.isLavaAt(forward) || c.isLavaAt(forward.below()) || c.airDepth(forward, 6) >= 4);
			// Danger, or more than 25 colliding ticks in a row, swings the heading by 90 to 150
			// degrees to a random side.
			if (dangerous || stuckTicks > 25) {
				heading += (BotController.random().nextBoolean() ? 1 : -1) * (90 + (float) BotController.random().nextDouble() * 60);
				stuckTicks = 0;
			}
			c.aimAt(heading, 8, 20);
			// Walking stops while the way ahead is dangerous, though sprint stays requested.
			c.controls.forward = !dangerous;
			c.controls.sprint = true;
			if (c.player.horizontalCollision) {
				stuckTicks++;
				if (c.player.onGround()) c.controls.jump = true;
			} else stuckTicks = 0;
			if (c.player.isInWater()) c.controls.jump = true;
			return true;
		}

		@Override
		public String describe() {
			return "Exploring";
		}
	}

	static final class WaterClutchGoal implements BotController.Task {
		int ticks;
		boolean placed;

		@Override
		public boolean tick(BotController.Context c) {
			ticks++;
			if (ticks > 160) return false;
			// Landing on the ground or in water ends the clutch, as do 160 ticks or having no
			// water bucket.
			if (c.player.onGround() || c.player.isInWater()) return false;
			if (!c.selectBestItem(stack -> stack.is(Items.WATER_BUCKET) ? 1 : 0)) return false;
			c.aimAt(c.player.getYRot(), 90, 60);
			if (!placed) {
				// Uses the bucket once, looking straight down, when airDepth below the bot finds 3
				// or less. The placed flag keeps it from using the bucket again.
				if (c.airDepth(c.player.blockPosition(), 8) <= 3) {
					c.minecraft.gameMode.useItem(c.player, InteractionHand.MAIN_HAND);
					placed = true;
				}
			}
			return true;
		}

		@Override
		public String describe() {
			return "Water clutch";
		}
	}
}
