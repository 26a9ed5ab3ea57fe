/*
 * Runs JSON redeem plans on the Minecraft server and turns each typed action object into world
 * effects: sounds, particles, spawned mobs, block edits, explosions, teleports and chat
 * challenges. runPlan moves onto the server thread and builds a PlanContext that holds the level,
 * the player, the viewer name, the explosion budget, and the entity and position references that
 * actions save. runPlanRoot then sends the plan to runSequence or runAction. runAction is the
 * single dispatcher, and nested actions, delays, patterns and branches all call back into it with
 * the same context, so a later step can use what an earlier step saved. Delayed and repeating work
 * goes through Scheduler, and the block-break, damage, death and chat hooks are registered once
 * and read static watcher maps.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import stream.landmark.minecontrol.MineControl;

/**
 * Executes redeem plans and typed actions.
 */
public final class RedeemActions {
	/**
	 * Tick counts here follow the game's 20 ticks per second, so the default interval is one
	 * second. MAX_DELAY_TICKS caps every delay, duration and repeat window at 1200 ticks, one
	 * minute.
	 */
	private static final int DEFAULT_INTERVAL_TICKS = 20;
	private static final int MAX_DELAY_TICKS = 1200;
	/**
	 * A plan may set its own explosion budget between 0 and MAX_EXPLOSION_BUDGET and otherwise
	 * gets this default. Only the explosion and explosion_at actions draw from it.
	 */
	private static final int DEFAULT_EXPLOSION_BUDGET = 40;
	private static final int MAX_EXPLOSION_BUDGET = 80;
	/**
	 * Used by the static spawn window in spawnEffectEntity, so the cap is shared by all plans
	 * rather than applied to each plan.
	 */
	private static final int MAX_ENTITY_SPAWNS = 300;

	private RedeemActions() {}

	/**
	 * Mutable state shared by every action of one plan run, including the delayed and repeating
	 * callbacks that capture it. saveAs names map to entity UUIDs and to positions. lastEntityUuid
	 * is the target used when no saved reference resolves. explosionsUsed counts against
	 * explosionBudget. forcedPosition replaces the player position as the base for resolveAt while
	 * a pattern runs a nested action.
	 */
	static final class PlanContext {
		final MinecraftServer server;
		final ServerLevel level;
		final ServerPlayer player;
		final String viewerName;
		/**
		 * Entity references and position references are kept in separate maps, so one saveAs name
		 * can hold both an entity and a position without clashing.
		 */
		final Map<String, UUID> savedEntityUuids = new HashMap<>();
		final Map<String, Vec3> savedPositions = new HashMap<>();
		/**
		 * Every spawn, homing spawn and area_effect iteration overwrites this, so a later action
		 * without a resolvable entityRef acts on the most recent of these.
		 */
		UUID lastEntityUuid;
		int explosionsUsed = 0;
		int explosionBudget = DEFAULT_EXPLOSION_BUDGET;
		/**
		 * Null except inside runAtPosition, which sets it around one nested call and restores it
		 * afterwards.
		 */
		Vec3 forcedPosition = null;

		PlanContext(MinecraftServer server, ServerLevel level, ServerPlayer player, String viewerName) {
			this.server = server;
			this.level = level;
			this.player = player;
			// A null viewer name is replaced here, so nameEntity and the set_name default never
			// receive null.
			this.viewerName = viewerName == null ? "Viewer" : viewerName;
		}
	}

	/**
	 * Returns at once and does the work later through server.execute, so callers on other threads
	 * never touch the world. When the player is null or not in a ServerLevel, the overworld
	 * becomes the context level. An exception while dispatching is logged and swallowed, but
	 * anything already handed to Scheduler before the failure still runs.
	 */
	public static void runPlan(MinecraftServer server, ServerPlayer player, JsonObject plan, String viewerName) {
		if (server == null || plan == null) {
			return;
		}
		server.execute(() -> {
			try {
				ServerLevel world = player != null && player.level() instanceof ServerLevel playerWorld
					? playerWorld
					: server.overworld();
				if (world == null) {
					return;
				}
				PlanContext context = new PlanContext(server, world, player, viewerName);
				// The budget is read once per plan, and every action in the plan, delayed ones
				// included, charges the same counter in this context.
				context.explosionBudget = readExplosionBudget(plan);
				runPlanRoot(context, plan);
			} catch (Throwable t) {
				MineControl.LOGGER.warn("[CreateRedeem] plan failed: {}", t.toString());
			}
		});
	}

	/**
	 * explosionBudget wins when both keys are present. getIntOr clamps each to 0..80, and a value
	 * that cannot be read as an int keeps the default of 40. The final clamp repeats the range
	 * check. Example: {"maxExplosions": 200} gives 80 and {"explosionBudget": -5} gives 0.
	 */
	private static int readExplosionBudget(JsonObject plan) {
		int budget = DEFAULT_EXPLOSION_BUDGET;
		if (plan.has("explosionBudget")) {
			budget = getIntOr(plan, "explosionBudget", 0, MAX_EXPLOSION_BUDGET, budget);
		} else if (plan.has("maxExplosions")) {
			budget = getIntOr(plan, "maxExplosions", 0, MAX_EXPLOSION_BUDGET, budget);
		}
		return Math.max(0, Math.min(MAX_EXPLOSION_BUDGET, budget));
	}

	/**
	 * A plan has one of three shapes: a sequence array whose steps run after cumulative delays, a
	 * parallel array whose objects all run now in array order, or a single action object. The
	 * announce text goes out first, and only when a player resolves. sequence takes priority over
	 * parallel. A root holding either array is never run as an action itself, so an action key on
	 * it is ignored.
	 */
	private static void runPlanRoot(PlanContext context, JsonObject plan) {
		if (plan.has("announce") && !plan.get("announce").isJsonNull()) {
			ServerPlayer chatPlayer = resolvePlayer(context);
			if (chatPlayer != null) {
				// A non-string announce throws here. runPlan catches it, and the rest of the plan
				// does not run.
				EffectUtils.sendStyledChat(chatPlayer, plan.get("announce").getAsString(), ChatFormatting.DARK_AQUA);
			}
		}
		if (plan.has("sequence") && plan.get("sequence").isJsonArray()) {
			runSequence(context, plan.getAsJsonArray("sequence"));
			return;
		}
		if (plan.has("parallel") && plan.get("parallel").isJsonArray()) {
			for (JsonElement element : plan.getAsJsonArray("parallel")) {
				if (element.isJsonObject()) {
					runAction(context, element.getAsJsonObject());
				}
			}
			return;
		}
		runAction(context, plan);
	}

	/**
	 * Schedules every step at once instead of chaining them. cursor adds up each step's delayTicks
	 * (each clamped to 0..1200), and the running total is also capped at 1200. Example: delays 0,
	 * 40 and 40 schedule at ticks 0, 40 and 80, while delays 1000 and 500 give 1000 and 1200.
	 * Non-object entries are skipped and add no delay.
	 */
	private static void runSequence(PlanContext context, JsonArray sequence) {
		int cursor = 0;
		for (JsonElement element : sequence) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject step = element.getAsJsonObject();
			// The cap on the running total means every step lands within one minute of the start,
			// even when the delays together exceed that.
			cursor = Math.min(MAX_DELAY_TICKS, cursor + getIntOr(step, "delayTicks", 0, MAX_DELAY_TICKS, 0));
			// Each lambda captures its own step and the shared context, so a step sees the
			// entities and positions saved by any step that ran before it.
			Scheduler.schedule(cursor, () -> runAction(context, step));
		}
	}

	/**
	 * Dispatches one action object by its action string. A parallel array on the object runs
	 * first. The object itself then runs only if it also names an action other than parallel, so
	 * one object can fan out children and still act. An exception inside a case is logged, and if
	 * the object has an onFail object, that object runs once.
	 */
	private static void runAction(PlanContext context, JsonObject action) {
		if (action == null) {
			return;
		}
		if (action.has("parallel") && action.get("parallel").isJsonArray()) {
			for (JsonElement element : action.getAsJsonArray("parallel")) {
				if (element.isJsonObject()) {
					runAction(context, element.getAsJsonObject());
				}
			}
			String parallelKey = getStringOr(action, "action", "");
			if (parallelKey.isEmpty() || parallelKey.equalsIgnoreCase("parallel")) {
				return;
			}
		}

		// Trimmed but not case-folded, so "Play_Sound" reaches the unknown-action branch.
		String key = getStringOr(action, "action", "").trim();
		if (key.isEmpty()) {
			return;
		}

		try {
			switch (key) {
				case "sequence" -> {
					if (action.has("sequence") && action.get("sequence").isJsonArray()) {
						runSequence(context, action.getAsJsonArray("sequence"));
					}
				}
				// Without an actionObj object nothing is scheduled. With one, the nested action
				// always goes through Scheduler, even at delay 0.
				case "run_later" -> {
					int delay = getIntOr(action, "delayTicks", 0, MAX_DELAY_TICKS, 0);
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						JsonObject nested = action.getAsJsonObject("actionObj");
						Scheduler.schedule(delay, () -> runAction(context, nested));
					}
				}
				case "repeat" -> {
					int interval = getIntOr(action, "intervalTicks", 1, MAX_DELAY_TICKS, DEFAULT_INTERVAL_TICKS);
					// times is limited so the whole run fits in 1200 ticks, using a cap of 1200 /
					// interval with a minimum of 1. Example: intervalTicks 20 allows at most 60
					// runs and intervalTicks 500 allows 2, so a requested times of 100 at interval
					// 20 becomes 60.
					int times = Math.min(Math.max(1, MAX_DELAY_TICKS / Math.max(1, interval)), getIntOr(action, "times", 1, 4000, 3));
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						JsonObject nested = action.getAsJsonObject("actionObj");
						// A single-element array lets the lambda change the counter. The first
						// call comes at delay 0. The post-increment test lets exactly times calls
						// run the action and cancels on the next one: times 3 runs on calls 1 to 3
						// and cancels on call 4.
						final int[] remaining = {0};
						Scheduler.scheduleRepeating(0, interval, task -> {
							if (remaining[0]++ >= times) {
								task.cancel();
								return;
							}
							runAction(context, nested);
						});
					}
				}
				case "play_sound" -> {
					// Unknown or blank sound names fall back to the experience orb pickup sound.
					// The sound plays at each target's own position, so target all gives one sound
					// per player.
					SoundEvent sound = lookupSound(getStringOr(action, "sound", ""), SoundEvents.EXPERIENCE_ORB_PICKUP);
					float volume = (float) getDoubleOr(action, "volume", 0.0D, 5.0D, 1.0D);
					float pitch = (float) getDoubleOr(action, "pitch", 0.25D, 3.0D, 1.2D);
					for (ServerPlayer player : selectTargets(action, context)) {
						EffectUtils.playSoundAt(context.level, player.position(), sound, volume, pitch);
					}
				}
				case "spawn_particles" -> {
					// The JSON key speed feeds the particle speed argument, and offsetX/Y/Z set
					// the spread box. All four are clamped. The resolved position can be saved
					// with saveAs for later context lookups.
					ParticleOptions particle = lookupParticle(getStringOr(action, "particle", ""), ParticleTypes.CLOUD);
					int count = getIntOr(action, "count", 1, 5000, 120);
					double spread = getDoubleOr(action, "speed", 0.0D, 5.0D, 0.2D);
					double spreadX = getDoubleOr(action, "offsetX", 0.0D, 32.0D, 1.0D);
					double spreadY = getDoubleOr(action, "offsetY", 0.0D, 32.0D, 1.0D);
					double spreadZ = getDoubleOr(action, "offsetZ", 0.0D, 32.0D, 1.0D);
					Vec3 position = resolveAt(action, context, "at");
					EffectUtils.spawnParticles(context.level, particle, position.x, position.y, position.z, count, spreadX, spreadY, spreadZ, spread);
					rememberPosition(action, position, context);
				}
				case "apply_potion" -> {
					// Effect names pass through the alias table in lookupMobEffect. Unknown names
					// fall back to glowing, which then lasts 400 ticks by default at amplifier 0.
					Holder<MobEffect> effect = lookupMobEffect(getStringOr(action, "potionType", "GLOWING"), MobEffects.GLOWING);
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 400);
					int amplifier = getIntOr(action, "amplifier", 0, 10, 0);
					for (ServerPlayer player : selectTargets(action, context)) {
						EffectUtils.applyEffect(player, effect, duration, amplifier);
					}
				}
				// count is clamped to 1..60, and each spawn passes the shared rate limit, so fewer
				// entities may appear. Only the last successful spawn becomes lastEntityUuid and
				// the saveAs reference. Earlier entities of the same batch cannot be addressed
				// later.
				case "spawn_entity", "summon_mobs" -> {
					EntityType<?> type = lookupEntityType(getStringOr(action, "mobType", ""), EntityTypes.CHICKEN);
					int count = getIntOr(action, "count", 1, 60, 10);
					Vec3 position = resolveAt(action, context, "at");
					Entity lastSpawned = null;
					for (int i = 0; i < count; i++) {
						Entity spawned = spawnEffectEntity(context.level, type, position);
						if (spawned != null) {
							if (spawned instanceof LivingEntity) {
								nameEntity(spawned, context.viewerName, getStringOr(action, "label", mobName(type)));
							}
							lastSpawned = spawned;
						}
					}
					if (lastSpawned != null) {
						context.lastEntityUuid = lastSpawned.getUUID();
						if (action.has("saveAs")) {
							context.savedEntityUuids.put(action.get("saveAs").getAsString(), lastSpawned.getUUID());
						}
					}
					// The position is saved even when no entity spawned.
					rememberPosition(action, position, context);
				}
				case "set_name" -> {
					// The name defaults to the viewer name and is cut to 96 characters. Without a
					// resolvable reference, the entity last spawned or visited is renamed.
					Entity entity = resolveEntity(action, context, "entityRef");
					if (entity != null) {
						entity.setCustomName(Component.literal(truncateText(getStringOr(action, "name", context.viewerName), 96)).withStyle(ChatFormatting.GOLD));
						entity.setCustomNameVisible(true);
					}
				}
				// Each property changes only when its key is present. persistent set to true only
				// gives an entity without a custom name the viewer's name.
				case "entity_modify" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					if (entity != null) {
						if (action.has("glowing")) {
							entity.setGlowingTag(action.get("glowing").getAsBoolean());
						}
						if (action.has("invulnerable")) {
							entity.setPermanentlyInvulnerable(action.get("invulnerable").getAsBoolean());
						}
						if (action.has("persistent") && action.get("persistent").getAsBoolean() && entity.getCustomName() == null) {
							nameEntity(entity, context.viewerName, mobName(entity.getType()));
						}
						if (entity instanceof LivingEntity living) {
							if (action.has("potionType")) {
								Holder<MobEffect> effect = lookupMobEffect(getStringOr(action, "potionType", "GLOWING"), MobEffects.GLOWING);
								int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 1200);
								int amplifier = getIntOr(action, "amplifier", 0, 10, 0);
								EffectUtils.applyEffect(living, effect, duration, amplifier);
							}
							// Changes the base attribute and then lowers current health to at most
							// the new maximum. A mob at 20 health given maxHealth 8 drops to 8.
							// Raising the maximum does not heal it.
							if (action.has("maxHealth")) {
								double maxHealth = getDoubleOr(action, "maxHealth", 1.0D, 2048.0D, 20.0D);
								setAttributeBase(living, Attributes.MAX_HEALTH, maxHealth);
								living.setHealth((float) Math.min(living.getHealth(), maxHealth));
							}
							if (action.has("movementSpeed")) {
								setAttributeBase(living, Attributes.MOVEMENT_SPEED, getDoubleOr(action, "movementSpeed", 0.0D, 2.0D, 0.25D));
							}
						}
					}
				}
				// Both references fall back to lastEntityUuid when their saved name is missing.
				// With neither saved, both resolve to the same entity, and the identity check
				// skips the ride.
				case "add_passenger" -> {
					Entity passenger = resolveEntity(action, context, "entityRef");
					Entity vehicle = resolveEntity(action, context, "toEntityRef");
					if (passenger != null && vehicle != null && passenger != vehicle) {
						passenger.startRiding(vehicle, true, true);
					}
				}
				case "eject_passengers" -> {
					Entity vehicle = resolveEntity(action, context, "entityRef");
					if (vehicle != null) {
						vehicle.ejectPassengers();
					}
				}
				// Any current ride is dropped first, with errors ignored, before the player is put
				// on the vehicle.
				case "mount_player" -> {
					Entity vehicle = resolveEntity(action, context, "entityRef");
					ServerPlayer player = resolvePlayer(context);
					if (vehicle != null && player != null && vehicle != player) {
						try {
							player.stopRiding();
						} catch (Throwable ignored) {
						}
						player.startRiding(vehicle, true, true);
					}
				}
				case "set_vehicle_speed" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					if (entity instanceof LivingEntity living) {
						setAttributeBase(living, Attributes.MOVEMENT_SPEED, getDoubleOr(action, "movementSpeed", 0.0D, 2.0D, 0.4D));
					}
				}
				// Each tick, starting one tick later, sets the entity's velocity straight toward
				// the currently resolved player at a fixed speed. Stops after duration ticks, when
				// the entity is removed, or when no player resolves.
				case "entity_follow" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					if (entity instanceof LivingEntity living) {
						int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
						double speed = getDoubleOr(action, "speed", 0.05D, 1.5D, 0.35D);
						final int[] ticks = {0};
						Scheduler.scheduleRepeating(1, 1, task -> {
							ServerPlayer target = resolvePlayer(context);
							if (ticks[0]++ >= duration || living.isRemoved() || target == null) {
								task.cancel();
								return;
							}
							Vec3 delta = target.position().subtract(living.position());
							// A squared length of 1.0E-4 is a distance of 0.01 blocks. Below that,
							// the old velocity is kept instead of normalizing an almost zero
							// vector.
							if (delta.lengthSqr() > 1.0E-4D) {
								living.setDeltaMovement(delta.normalize().scale(speed));
							}
							living.syncVelocity = true;
						});
					}
				}
				case "despawn_entity" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					if (entity != null) {
						entity.discard();
					}
				}
				// Gives amount items of one kind times times, interval ticks apart, starting now.
				// Example: amount 4, times 3 and interval 40 give 4 items at ticks 0, 40 and 80.
				// Targets are chosen again on each delivery, so with target all a player who
				// joined meanwhile is included.
				case "give_item" -> {
					Item item = lookupItem(getStringOr(action, "item", ""), Items.BREAD);
					int amount = getIntOr(action, "amount", 1, 64, 1);
					int times = getIntOr(action, "times", 1, 40, 1);
					int interval = getIntOr(action, "intervalTicks", 1, MAX_DELAY_TICKS, 40);
					final int[] delivered = {0};
					Scheduler.scheduleRepeating(0, interval, task -> {
						if (delivered[0]++ >= times) {
							task.cancel();
							return;
						}
						for (ServerPlayer player : selectTargets(action, context)) {
							player.getInventory().add(new ItemStack(item, amount));
						}
					});
				}
				// Title and subtitle are cut to 96 and 128 characters. showTitle is given no
				// player or target list.
				case "title" -> {
					EffectUtils.showTitle(truncateText(getStringOr(action, "title", ""), 96), truncateText(getStringOr(action, "subtitle", ""), 128), ChatFormatting.AQUA);
				}
				case "message" -> {
					String text = getStringOr(action, "text", "");
					for (ServerPlayer player : selectTargets(action, context)) {
						EffectUtils.sendStyledChat(player, text, ChatFormatting.LIGHT_PURPLE);
					}
				}
				// Goes to every player on the server through the player list, not only those in
				// the context level, and ignores the target key.
				case "broadcast" -> {
					String text = getStringOr(action, "text", "");
					context.server.getPlayerList().broadcastSystemMessage(Component.literal(text).withStyle(ChatFormatting.GOLD), false);
				}
				// Relative mode adds clamped offsets to each player's own position. Absolute mode
				// reads x, y and z, using the player's current coordinate for any axis left out,
				// so {"y": 200} moves a player straight up. Both modes keep rotation, clamp y
				// through clampToWorldY, and move targets into the context level.
				case "teleport" -> {
					boolean relative = action.has("relative") && action.get("relative").getAsBoolean();
					for (ServerPlayer player : selectTargets(action, context)) {
						if (relative) {
							double dx = getDoubleOr(action, "offsetX", -1000.0D, 1000.0D, 0.0D);
							double dy = getDoubleOr(action, "offsetY", -1000.0D, 1000.0D, 0.0D);
							double dz = getDoubleOr(action, "offsetZ", -1000.0D, 1000.0D, 0.0D);
							Vec3 position = player.position();
							player.teleportTo(context.level, position.x + dx, clampToWorldY(context, position.y + dy), position.z + dz, java.util.Set.of(), player.getYRot(), player.getXRot(), false);
						} else {
							Vec3 position = player.position();
							double x = getDoubleOr(action, "x", -3.0E7D, 3.0E7D, position.x);
							double y = clampToWorldY(context, getDoubleOr(action, "y", -64.0D, 2032.0D, position.y));
							double z = getDoubleOr(action, "z", -3.0E7D, 3.0E7D, position.z);
							player.teleportTo(context.level, x, y, z, java.util.Set.of(), player.getYRot(), player.getXRot(), false);
						}
					}
				}
				// Replaces the current motion rather than adding to it, with each axis clamped to
				// -10..10. Setting syncVelocity here follows the same pattern as the other motion
				// actions in this method.
				case "velocity" -> {
					double dx = getDoubleOr(action, "dx", -10.0D, 10.0D, 0.0D);
					double dy = getDoubleOr(action, "dy", -10.0D, 10.0D, 0.0D);
					double dz = getDoubleOr(action, "dz", -10.0D, 10.0D, 0.0D);
					for (ServerPlayer player : selectTargets(action, context)) {
						player.setDeltaMovement(dx, dy, dz);
						player.syncVelocity = true;
					}
				}
				// dy is limited to 0..10, so the launch never pushes downward. Fall distance is
				// reset at the moment of the launch.
				case "launch_player" -> {
					double dx = getDoubleOr(action, "dx", -5.0D, 5.0D, 0.0D);
					double dy = getDoubleOr(action, "dy", 0.0D, 10.0D, 2.0D);
					double dz = getDoubleOr(action, "dz", -5.0D, 5.0D, 0.0D);
					for (ServerPlayer player : selectTargets(action, context)) {
						player.setDeltaMovement(dx, dy, dz);
						player.syncVelocity = true;
						player.resetFallDistance();
					}
				}
				// Unlike the fill actions, this placement is permanent. lookupBlock swaps
				// protected blocks for the fallback, and replaceUnsafeBlock is not applied because
				// the last argument is false.
				case "set_block" -> {
					Vec3 position = resolveAt(action, context, "at");
					BlockState state = lookupBlockState(getStringOr(action, "material", ""), Blocks.GLOWSTONE, false);
					context.level.setBlockAndUpdate(BlockPos.containing(position.x, position.y, position.z), state);
					rememberPosition(action, position, context);
				}
				// An empty or unrecognised equals name falls back to the block already at the
				// spot, so the test passes and the then branch runs.
				case "if_block" -> {
					Vec3 position = resolveAt(action, context, "at");
					BlockPos pos = BlockPos.containing(position.x, position.y, position.z);
					Block expected = lookupBlock(getStringOr(action, "equals", ""), context.level.getBlockState(pos).getBlock());
					runBranch(action, context, context.level.getBlockState(pos).is(expected));
				}
				// Runs else when the entity or the player is missing. The comparison is strict, so
				// at exactly the limit else runs.
				case "if_distance_less_than" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					double limit = getDoubleOr(action, "distance", 0.0D, 1000.0D, 2.0D);
					ServerPlayer player = resolvePlayer(context);
					runBranch(action, context, entity != null && player != null && entity.position().distanceTo(player.position()) < limit);
				}
				// Collects every cell with x² + y² + z² ≤ r² around the center. Radius 1 gives the
				// center and its six neighbours, 7 blocks. Radius 24 gives about 58,000 positions,
				// which capBlockList cuts to the first 12,000 in x-major order, so a large sphere
				// is cut off on its low-x side rather than thinned.
				case "fill_sphere" -> {
					int radius = getIntOr(action, "radius", 1, 24, 7);
					BlockState state = lookupBlockState(getStringOr(action, "material", ""), Blocks.GLASS, true);
					Vec3 position = resolveAt(action, context, "at");
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
					BlockPos center = BlockPos.containing(position.x, position.y, position.z);
					List<BlockPos> blocks = new ArrayList<>();
					int radiusSquared = radius * radius;
					for (int x = -radius; x <= radius; x++) {
						for (int y = -radius; y <= radius; y++) {
							for (int z = -radius; z <= radius; z++) {
								if (x * x + y * y + z * z <= radiusSquared) {
									blocks.add(center.offset(x, y, z));
								}
							}
						}
					}
					// setBlocksTimed puts the previous states back after duration ticks, but only
					// where the placed block still stands.
					setBlocksTimed(context.level, capBlockList(blocks, state), state, duration);
					rememberPosition(action, position, context);
				}
				// The box grows from the resolved corner toward positive x, y and z instead of
				// being centred. The largest, 32³, is 32,768 positions, cut to 12,000, or to 512
				// when the material is TNT.
				case "fill_cube" -> {
					int sizeX = getIntOr(action, "sizeX", 1, 32, 5);
					int sizeY = getIntOr(action, "sizeY", 1, 32, 5);
					int sizeZ = getIntOr(action, "sizeZ", 1, 32, 5);
					BlockState state = lookupBlockState(getStringOr(action, "material", ""), Blocks.COBBLESTONE, true);
					Vec3 position = resolveAt(action, context, "at");
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
					BlockPos origin = BlockPos.containing(position.x, position.y, position.z);
					List<BlockPos> blocks = new ArrayList<>();
					for (int x = 0; x < sizeX; x++) {
						for (int y = 0; y < sizeY; y++) {
							for (int z = 0; z < sizeZ; z++) {
								blocks.add(origin.offset(x, y, z));
							}
						}
					}
					setBlocksTimed(context.level, capBlockList(blocks, state), state, duration);
					rememberPosition(action, position, context);
				}
				// Emits steps + 1 particles, both endpoints included. Example: steps 4 from
				// (0,0,0) to (8,0,0) places particles at x = 0, 2, 4, 6 and 8. The finiteness
				// check skips drawing when the difference is not finite, but the end point is
				// still saved.
				case "line_particles" -> {
					Vec3 start = resolveAt(action, context, "at");
					Vec3 end = resolveAt(action, context, "to");
					int steps = Math.max(2, getIntOr(action, "steps", 2, 500, 50));
					ParticleOptions particle = lookupParticle(getStringOr(action, "particle", ""), ParticleTypes.END_ROD);
					Vec3 delta = end.subtract(start);
					if (isFiniteVec(delta)) {
						for (int step = 0; step <= steps; step++) {
							Vec3 position = start.add(delta.scale((double) step / (double) steps));
							EffectUtils.spawnParticles(context.level, particle, position.x, position.y, position.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
						}
					}
					rememberPosition(action, end, context);
				}
				// Walks from the eyes along the look direction one block length at a time. It
				// stops at the first sample inside a non-air block, or after ceil(maxDistance)
				// steps. Its only output is the end point saved with saveAs, which later actions
				// read through the context position type. With no player it saves the at position
				// instead.
				case "raycast_forward" -> {
					double distance = getDoubleOr(action, "maxDistance", 1.0D, 200.0D, 30.0D);
					ServerPlayer player = resolvePlayer(context);
					Vec3 end;
					if (player != null) {
						Vec3 start = player.getEyePosition();
						Vec3 direction = player.getLookAngle().normalize();
						end = start;
						for (int step = 0; step < distance; step++) {
							Vec3 next = end.add(direction);
							if (!context.level.getBlockState(BlockPos.containing(next.x, next.y, next.z)).isAir()) {
								end = next;
								break;
							}
							end = next;
						}
					} else {
						end = resolveAt(action, context, "at");
					}
					rememberPosition(action, end, context);
				}
				// Blocks start 10 blocks above the resolved point. Each is moved up to 1.5 blocks
				// sideways and 0 to 4 blocks up, and they are released two ticks apart, so 5
				// blocks go out at ticks 0, 2, 4, 6 and 8. The saved position is the raised base,
				// not the ground point.
				case "spawn_falling_block" -> {
					BlockState state = lookupBlockState(getStringOr(action, "material", ""), Blocks.SAND, false);
					int count = getIntOr(action, "count", 1, 200, 5);
					Vec3 base = resolveAt(action, context, "at").add(0.0D, 10.0D, 0.0D);
					for (int i = 0; i < count; i++) {
						Vec3 spot = base.add((nextRandomDouble() - 0.5D) * 3.0D, nextRandomInt(5), (nextRandomDouble() - 0.5D) * 3.0D);
						Scheduler.schedule((long) i * 2L, () -> FallingBlockEntity.fall(context.level, BlockPos.containing(spot.x, spot.y, spot.z), state));
					}
					rememberPosition(action, base, context);
				}
				case "rain_blocks" -> {
					BlockState state = lookupBlockState(getStringOr(action, "material", ""), Blocks.ANVIL, false);
					int count = getIntOr(action, "count", 1, 400, 10);
					double spread = getDoubleOr(action, "radius", 1.0D, 50.0D, 5.0D);
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 100);
					Vec3 base = resolveAt(action, context, "at");
					// Spreads count drops over duration. With 10 drops over 100 ticks the interval
					// is 10. With 400 drops over 100 ticks it is 1 after the minimum, so the rain
					// lasts 400 ticks instead. Each drop appears 20 blocks above the base, at a
					// random angle and a random radius up to spread.
					int interval = Math.max(1, duration / count);
					final int[] dropped = {0};
					Scheduler.scheduleRepeating(0, interval, task -> {
						if (dropped[0]++ >= count) {
							task.cancel();
							return;
						}
						double angle = nextRandomDouble() * Math.PI * 2.0D;
						double radius = nextRandomDouble() * spread;
						double x = base.x + Math.cos(angle) * radius;
						double z = base.z + Math.sin(angle) * radius;
						FallingBlockEntity.fall(context.level, BlockPos.containing(x, base.y + 20.0D, z), state);
					});
				}
				// Permanently replaces every fromMaterial block in a square column around the
				// center with toMaterial. The y range is yMinOffset..yMaxOffset from the center,
				// and when yMinOffset is above yMaxOffset the inner loop never runs. Radius 24
				// with the widest range reads 49 × 49 × 289, about 694,000 block states, in one
				// tick.
				case "set_block_scan" -> {
					int radius = getIntOr(action, "radius", 1, 24, 10);
					Block find = lookupBlock(getStringOr(action, "fromMaterial", ""), Blocks.COBBLESTONE);
					BlockState replace = lookupBlockState(getStringOr(action, "toMaterial", ""), Blocks.LAVA, true);
					int yMinOffset = getIntOr(action, "yMinOffset", -32, 256, -2);
					int yMaxOffset = getIntOr(action, "yMaxOffset", 0, 256, 2);
					Vec3 position = resolveAt(action, context, "at");
					BlockPos center = BlockPos.containing(position.x, position.y, position.z);
					for (int x = -radius; x <= radius; x++) {
						for (int z = -radius; z <= radius; z++) {
							for (int y = yMinOffset; y <= yMaxOffset; y++) {
								BlockPos target = center.offset(x, y, z);
								if (context.level.getBlockState(target).is(find)) {
									context.level.setBlockAndUpdate(target, replace);
								}
							}
						}
					}
					rememberPosition(action, position, context);
				}
				// A preset name containing "cage" in any case counts as temporary. Its material
				// passes through replaceUnsafeBlock, and buildPreset collects the positions for a
				// timed placement instead of placing them for good.
				case "build_preset" -> {
					Vec3 position = resolveAt(action, context, "at");
					String presetName = getStringOr(action, "preset", "castle");
					boolean isCageTipPreset = presetName.toLowerCase(Locale.ROOT).contains("cage");
					Block block = lookupBlock(getStringOr(action, "material", ""), Blocks.STONE_BRICKS);
					if (isCageTipPreset) {
						block = replaceUnsafeBlock(block);
					}
					int size = getIntOr(action, "size", 3, 24, 9);
					buildPreset(context, BlockPos.containing(position.x, position.y, position.z), presetName, block, size, isCageTipPreset);
					rememberPosition(action, position, context);
				}
				case "explosion", "explosion_at" -> {
					String sizeName = getStringOr(action, "size", "medium");
					int requested = getIntOr(action, "count", 1, 100, key.equals("explosion") ? 3 : 1);
					// The requested count, 3 by default for explosion and 1 for explosion_at, is
					// cut to what remains of the budget and charged before any blast. Example:
					// budget 40 with 38 used and count 5 fires 2. Any later explosion in the plan
					// then breaks out at once.
					int remaining = context.explosionBudget - context.explosionsUsed;
					if (requested > remaining) {
						requested = Math.max(0, remaining);
					}
					if (requested <= 0) {
						break;
					}
					context.explosionsUsed += requested;
					float power = explosionPowerFor(sizeName);
					Vec3 center = resolveAt(action, context, "at");
					for (int i = 0; i < requested; i++) {
						EffectUtils.explode(context.level, center.x, center.y, center.z, power, false, true);
					}
					rememberPosition(action, center, context);
				}
				// Up to 50 bolts at one point in the same tick. They are created through
				// spawnTagged, not the rate-limited spawnEffectEntity.
				case "lightning_strike" -> {
					int count = getIntOr(action, "count", 1, 50, 1);
					Vec3 position = resolveAt(action, context, "at");
					for (int i = 0; i < count; i++) {
						EffectUtils.spawnTagged(context.level, EntityTypes.LIGHTNING_BOLT, position.x, position.y, position.z);
					}
				}
				// Runs the nested action count times at equal angles on a flat circle, each
				// through runAtPosition, so a nested at type of self or offset starts from the
				// circle point. Example: count 4 and radius 5 visit x/z offsets of about (5,0),
				// (0,5), (-5,0) and (0,-5). Nested actions with absolute coordinates ignore the
				// pattern.
				case "circular_pattern" -> {
					double radius = getDoubleOr(action, "radius", 1.0D, 50.0D, 5.0D);
					int count = getIntOr(action, "count", 1, 200, 8);
					Vec3 center = resolveAt(action, context, "at");
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						JsonObject nested = action.getAsJsonObject("actionObj");
						for (int i = 0; i < count; i++) {
							double angle = (Math.PI * 2.0D * i) / (double) count;
							Vec3 spot = new Vec3(center.x + radius * Math.cos(angle), center.y, center.z + radius * Math.sin(angle));
							runAtPosition(context, spot, nested);
						}
					}
				}
				// The radius grows linearly from 0 while the angle sweeps rotations full turns. i
				// stops at stepCount - 1, so the last point sits just inside the full radius.
				// Example: radius 5, rotations 2 and stepCount 20 put point 10 at t = 0.5, radius
				// 2.5 and angle 2π, on the positive x side.
				case "spiral_pattern" -> {
					double radius = getDoubleOr(action, "radius", 1.0D, 50.0D, 5.0D);
					double turns = getDoubleOr(action, "rotations", 0.5D, 10.0D, 2.0D);
					int steps = getIntOr(action, "stepCount", 5, 400, 20);
					Vec3 center = resolveAt(action, context, "at");
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						JsonObject nested = action.getAsJsonObject("actionObj");
						for (int i = 0; i < steps; i++) {
							double t = (double) i / (double) steps;
							double angle = Math.PI * 2.0D * turns * t;
							double currentRadius = radius * t;
							Vec3 spot = new Vec3(center.x + currentRadius * Math.cos(angle), center.y, center.z + currentRadius * Math.sin(angle));
							runAtPosition(context, spot, nested);
						}
					}
				}
				// Places points equally spaced positions on a flat circle raised by height, and
				// sends count particles at each position without spread or speed.
				case "ring_particles" -> {
					ParticleOptions particle = lookupParticle(getStringOr(action, "particle", ""), ParticleTypes.FLAME);
					double radius = getDoubleOr(action, "radius", 1.0D, 50.0D, 3.0D);
					int points = getIntOr(action, "points", 8, 400, 32);
					int count = getIntOr(action, "count", 1, 100, 1);
					double heightOffset = getDoubleOr(action, "height", 0.0D, 10.0D, 0.0D);
					Vec3 center = resolveAt(action, context, "at");
					for (int i = 0; i < points; i++) {
						double angle = (Math.PI * 2.0D * i) / (double) points;
						EffectUtils.spawnParticles(context.level, particle, center.x + radius * Math.cos(angle), center.y + heightOffset, center.z + radius * Math.sin(angle), count, 0.0D, 0.0D, 0.0D, 0.0D);
					}
				}
				// Only players in the context level are checked. The squared distance is compared
				// with radius², which avoids a square root. Darkness is applied at amplifier 0.
				case "darkness_aoe" -> {
					int radius = getIntOr(action, "radius", 1, 100, 20);
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 200);
					Vec3 center = resolveAt(action, context, "at");
					double radiusSquared = (double) radius * radius;
					for (ServerPlayer player : context.level.players()) {
						if (player.position().distanceToSqr(center) <= radiusSquared) {
							EffectUtils.applyEffect(player, MobEffects.DARKNESS, duration, 0);
						}
					}
				}
				// Spawns one entity through the rate limit. When it is living, it is steered
				// toward the resolved player every tick, like entity_follow. Once within
				// triggerDistance it explodes with explodePower, is discarded, and the task ends.
				// The task also ends after duration ticks, on removal, or with no player. These
				// blasts do not count against the plan's explosion budget.
				case "homing_entity" -> {
					EntityType<?> type = lookupEntityType(getStringOr(action, "mobType", ""), EntityTypes.CHICKEN);
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
					double speed = getDoubleOr(action, "speed", 0.05D, 1.5D, 0.35D);
					double triggerDistance = getDoubleOr(action, "triggerDistance", 0.5D, 10.0D, 1.5D);
					float blastPower = (float) getDoubleOr(action, "explodePower", 0.5D, 8.0D, 1.5D);
					Vec3 position = resolveAt(action, context, "at");
					if (spawnEffectEntity(context.level, type, position) instanceof LivingEntity living) {
						nameEntity(living, context.viewerName, mobName(type));
						context.lastEntityUuid = living.getUUID();
						if (action.has("saveAs")) {
							context.savedEntityUuids.put(action.get("saveAs").getAsString(), living.getUUID());
						}
						final int[] ticks = {0};
						Scheduler.scheduleRepeating(0, 1, task -> {
							ServerPlayer target = resolvePlayer(context);
							if (ticks[0]++ >= duration || living.isRemoved() || target == null) {
								task.cancel();
								return;
							}
							Vec3 delta = target.position().subtract(living.position());
							if (delta.lengthSqr() > 1.0E-4D) {
								living.setDeltaMovement(delta.normalize().scale(speed));
								living.syncVelocity = true;
							}
							// Checked after the velocity change but against the position from
							// before this tick's movement.
							if (living.position().distanceTo(target.position()) <= triggerDistance) {
								EffectUtils.explode(context.level, living.getX(), living.getY(), living.getZ(), blastPower, false, true);
								living.discard();
								task.cancel();
							}
						});
					}
				}
				// For duration ticks, puts wool of a random dye colour into the air block under
				// the resolved player each tick. placeTemporaryBlock removes it after removeDelay
				// ticks. Solid ground is left alone, so the trail only appears over gaps or while
				// falling.
				case "wool_trail" -> {
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 1200);
					int removeDelay = getIntOr(action, "removeDelayTicks", 20, MAX_DELAY_TICKS, 100);
					final int[] laid = {0};
					Scheduler.scheduleRepeating(0, 1, task -> {
						ServerPlayer player = resolvePlayer(context);
						if (laid[0]++ >= duration || player == null) {
							task.cancel();
							return;
						}
						BlockPos under = player.blockPosition().below();
						if (context.level.getBlockState(under).isAir()) {
							DyeColor[] colors = DyeColor.values();
							// nextRandomDouble is in [0, 1), so the product floors to an index
							// from 0 to length - 1.
							DyeColor chosen = colors[(int) (nextRandomDouble() * colors.length)];
							BlockState wool = Blocks.WOOL.pick(chosen).defaultBlockState();
							EffectUtils.placeTemporaryBlock(context.level, under, wool, removeDelay);
						}
					});
				}
				// Clears a square column from the center's y down to minY and lets it refill with
				// the previous blocks after duration ticks. Radius 3 is 7 × 7 blocks per layer, so
				// from y 64 down to a minimum of -64 that is 129 layers and 6,321 positions. This
				// list does not pass through capBlockList.
				case "void_hole" -> {
					int radius = getIntOr(action, "radius", 1, 8, 3);
					String depthMode = getStringOr(action, "depthType", "world_min");
					// fixedDepthY is clamped between the level minimum and 319. A fixed depth
					// above the center gives an empty list and changes nothing.
					int minY = "fixed".equals(depthMode) ? getIntOr(action, "fixedDepthY", context.level.getMinY(), 319, context.level.getMinY()) : context.level.getMinY();
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 200);
					Vec3 position = resolveAt(action, context, "at");
					BlockPos center = BlockPos.containing(position.x, position.y, position.z);
					List<BlockPos> blocks = new ArrayList<>();
					for (int y = center.getY(); y >= minY; y--) {
						for (int x = -radius; x <= radius; x++) {
							for (int z = -radius; z <= radius; z++) {
								blocks.add(new BlockPos(center.getX() + x, y, center.getZ() + z));
							}
						}
					}
					setBlocksTimed(context.level, blocks, Blocks.AIR.defaultBlockState(), duration);
					rememberPosition(action, position, context);
				}
				// Uses the entity only when an entityRef key is present and resolves. Without the
				// key, lastEntityUuid is not consulted and the at position is used. Players turn
				// their eyes toward the entity's base position.
				case "force_look_at" -> {
					Entity entity = action.has("entityRef") ? resolveEntity(action, context, "entityRef") : null;
					Vec3 target = entity != null ? entity.position() : resolveAt(action, context, "at");
					for (ServerPlayer player : selectTargets(action, context)) {
						player.lookAt(EntityAnchorArgument.Anchor.EYES, target);
					}
				}
				// Follows getVehicle from the player to the outermost vehicle and teleports that
				// entity, with y clamped. When the player rides nothing, the player is moved.
				case "teleport_mount_stack" -> {
					Vec3 position = resolveAt(action, context, "at");
					for (ServerPlayer player : selectTargets(action, context)) {
						Entity top = player;
						while (top.getVehicle() != null) {
							top = top.getVehicle();
						}
						top.teleportTo(context.level, position.x, clampToWorldY(context, position.y), position.z, java.util.Set.of(), top.getYRot(), top.getXRot(), false);
					}
				}
				// Builds a sheet of water one block thick along x at the resolved z, rising height
				// blocks from the center. Only air cells are filled. Duration may be as short as 1
				// tick here.
				case "place_temporary_water" -> {
					int width = getIntOr(action, "width", 1, 64, 10);
					int height = getIntOr(action, "height", 1, 64, 5);
					int duration = getIntOr(action, "durationTicks", 1, MAX_DELAY_TICKS, 60);
					Vec3 position = resolveAt(action, context, "at");
					BlockPos center = BlockPos.containing(position.x, position.y, position.z);
					List<BlockPos> blocks = new ArrayList<>();
					// Integer division gives an even width one extra column: width 10 spans
					// offsets -5..5, which is 11 columns, while width 9 spans -4..4.
					for (int x = -width / 2; x < width / 2 + 1; x++) {
						for (int y = 0; y < height; y++) {
							BlockPos target = center.offset(x, y, 0);
							if (context.level.getBlockState(target).isAir()) {
								blocks.add(target);
							}
						}
					}
					setBlocksTimed(context.level, blocks, Blocks.WATER.defaultBlockState(), duration);
					rememberPosition(action, position, context);
				}
				// Duration is limited to 20..300 ticks. Each target gets a freeze under its own
				// handle and jump boost at amplifier 128 for the same time. When the time is up,
				// unfreezeMovement is called with that handle for both the level's first player
				// and the original target.
				case "freeze_player" -> {
					int duration = getIntOr(action, "durationTicks", 20, 300, 100);
					for (ServerPlayer player : selectTargets(action, context)) {
						// The counter makes each handle unique, so overlapping freezes on one
						// player keep separate ids.
						Identifier handle = Identifier.fromNamespaceAndPath("minecontrol", "cr_freeze_" + freezeCounter.incrementAndGet());
						EffectUtils.freezeMovement(player, handle);
						EffectUtils.applyEffect(player, MobEffects.JUMP_BOOST, duration, 128);
						Scheduler.schedule(duration, () -> {
							EffectUtils.unfreezeMovement(EffectUtils.firstPlayer(context.level), handle);
							EffectUtils.unfreezeMovement(player, handle);
						});
					}
				}
				// Builds an item pool from the materials array and skips unknown names. When
				// nothing valid remains, feather, chicken and gunpowder are used. Items are taken
				// round-robin, so 7 items over a 3-item pool give 3, 2 and 2. Each item is
				// discarded after removeAfter ticks unless it is already gone.
				case "scatter_items" -> {
					int count = getIntOr(action, "count", 1, 300, 10);
					int removeAfter = getIntOr(action, "removeAfterTicks", 1, MAX_DELAY_TICKS, 80);
					Vec3 position = resolveAt(action, context, "at");
					List<Item> pool = new ArrayList<>();
					if (action.has("materials") && action.get("materials").isJsonArray()) {
						for (JsonElement element : action.getAsJsonArray("materials")) {
							if (element.isJsonPrimitive()) {
								Item item = lookupItem(element.getAsString(), null);
								if (item != null) {
									pool.add(item);
								}
							}
						}
					}
					if (pool.isEmpty()) {
						pool.add(Items.FEATHER);
						pool.add(Items.CHICKEN);
						pool.add(Items.GUNPOWDER);
					}
					for (int i = 0; i < count; i++) {
						Item item = pool.get(i % pool.size());
						ItemEntity entity = new ItemEntity(context.level, position.x, position.y, position.z, new ItemStack(item), (nextRandomDouble() - 0.5D) * 0.5D, nextRandomDouble() * 0.5D, (nextRandomDouble() - 0.5D) * 0.5D);
						// A pickup delay of Integer.MAX_VALUE keeps these items from being picked
						// up before they are discarded.
						entity.setPickUpDelay(Integer.MAX_VALUE);
						context.level.addFreshEntity(entity);
						Scheduler.schedule(removeAfter, () -> {
							if (!entity.isRemoved()) {
								entity.discard();
							}
						});
					}
					rememberPosition(action, position, context);
				}
				// For each target, fills air cells in the eight columns around the player, from
				// one block above the feet up to height. It adds one roof block at height straight
				// above the player. The player's own column under the roof and the feet layer stay
				// open. Height 4 gives 8 × 4 + 1 = 33 positions. Everything is removed again after
				// duration ticks.
				case "cage_player" -> {
					Block material = replaceUnsafeBlock(lookupBlock(getStringOr(action, "material", ""), Blocks.GLASS));
					int height = getIntOr(action, "height", 2, 10, 4);
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 100);
					for (ServerPlayer player : selectTargets(action, context)) {
						BlockPos feet = player.blockPosition();
						List<BlockPos> blocks = new ArrayList<>();
						for (int x = -1; x <= 1; x++) {
							for (int z = -1; z <= 1; z++) {
								for (int y = 0; y <= height; y++) {
									// A cell counts as wall when it is off the center column or at
									// the roof level. Cells at y = 0 are skipped as well.
									boolean isWall = x != 0 || z != 0 || y >= height;
									if (!isWall || y == 0) {
										continue;
									}
									BlockPos target = feet.offset(x, y, z);
									if (context.level.getBlockState(target).isAir()) {
										blocks.add(target);
									}
								}
							}
						}
						setBlocksTimed(context.level, blocks, material.defaultBlockState(), duration);
					}
				}
				// Reads both positions before moving either. Only the player's new y is clamped,
				// and both land in the context level.
				case "swap_positions" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					ServerPlayer player = resolvePlayer(context);
					if (entity == null || player == null) {
						break;
					}
					Vec3 playerPos = player.position();
					Vec3 entityPos = entity.position();
					player.teleportTo(context.level, entityPos.x, clampToWorldY(context, entityPos.y), entityPos.z, java.util.Set.of(), player.getYRot(), player.getXRot(), false);
					entity.teleportTo(context.level, playerPos.x, playerPos.y, playerPos.z, java.util.Set.of(), entity.getYRot(), entity.getXRot(), false);
				}
				// Each target gets its own search. If every attempt fails, that player is not
				// moved.
				case "safe_random_teleport" -> {
					int distance = getIntOr(action, "baseDistance", 10, 500, 20);
					int attempts = getIntOr(action, "maxAttempts", 5, 200, 35);
					for (ServerPlayer player : selectTargets(action, context)) {
						randomTeleportNear(context, player, distance, attempts);
					}
				}
				// Ends the action when there is no nether level. Each target is placed by
				// findNetherSpot at its coordinates divided by 8. With returnAfterTicks above 0, a
				// later task moves that player, looked up again by UUID so a respawned player is
				// found, back to the saved level and position, unless the player has been removed.
				case "teleport_to_nether" -> {
					int returnDelay = getIntOr(action, "returnAfterTicks", 0, MAX_DELAY_TICKS, 0);
					ServerLevel nether = context.server.getLevel(Level.NETHER);
					if (nether == null) {
						break;
					}
					for (ServerPlayer player : selectTargets(action, context)) {
						ServerLevel fromLevel = player.level() instanceof ServerLevel serverLevel ? serverLevel : context.level;
						Vec3 fromPos = player.position();
						// The nether spot comes from the position captured before the teleport, so
						// every target is measured from its own starting point.
						Vec3 spot = findNetherSpot(nether, player.position());
						player.teleportTo(nether, spot.x, spot.y, spot.z, java.util.Set.of(), player.getYRot(), player.getXRot(), false);
						if (returnDelay > 0) {
							Scheduler.schedule(returnDelay, () -> {
								ServerPlayer current = context.server.getPlayerList().getPlayer(player.getUUID());
								ServerPlayer returning = current != null ? current : player;
								if (!returning.isRemoved()) {
									returning.teleportTo(fromLevel, fromPos.x, fromPos.y, fromPos.z, java.util.Set.of(), returning.getYRot(), returning.getXRot(), false);
								}
							});
						}
					}
				}
				// Runs the nested action once for each living entity inside a cube of half-width
				// radius, players included. lastEntityUuid is set first, so nested actions without
				// a resolvable entityRef act on that entity. After the loop, lastEntityUuid still
				// holds the last entity visited.
				case "area_effect" -> {
					double radius = getDoubleOr(action, "radius", 1.0D, 50.0D, 5.0D);
					Vec3 center = resolveAt(action, context, "at");
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						JsonObject nested = action.getAsJsonObject("actionObj");
						AABB area = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
						for (LivingEntity living : context.level.getEntitiesOfClass(LivingEntity.class, area, candidate -> !candidate.isRemoved())) {
							context.lastEntityUuid = living.getUUID();
							runAction(context, nested);
						}
					}
				}
				// Each tick, teleports the resolved player to a point radius blocks from the
				// entity at the current angle and at the entity's y, then adds speed radians to
				// the angle. At speed 0.3 one circle takes about 21 ticks (2π / 0.3 ≈ 20.9).
				case "orbit_entity" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					double radius = getDoubleOr(action, "radius", 1.0D, 20.0D, 3.0D);
					double speed = getDoubleOr(action, "speed", 0.1D, 2.0D, 0.3D);
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 100);
					if (entity != null) {
						final double[] angle = {0.0D};
						final int[] ticks = {0};
						Scheduler.scheduleRepeating(0, 1, task -> {
							ServerPlayer target = resolvePlayer(context);
							if (ticks[0]++ >= duration || entity.isRemoved() || target == null) {
								task.cancel();
								return;
							}
							Vec3 position = entity.position();
							double x = position.x + radius * Math.cos(angle[0]);
							double z = position.z + radius * Math.sin(angle[0]);
							target.teleportTo(context.level, x, position.y, z, java.util.Set.of(), target.getYRot(), target.getXRot(), false);
							angle[0] += speed;
						});
					}
				}
				// Runs the nested action once per selected target, but the nested action picks its
				// own targets. With target all and three players, it runs three times with its own
				// target setting.
				case "mirror_actions" -> {
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						JsonObject nested = action.getAsJsonObject("actionObj");
						for (ServerPlayer player : selectTargets(action, context)) {
							runAction(context, nested);
						}
					}
				}
				// elapsed grows by interval each run, so duration stays in ticks whatever the
				// interval. Duration 600 at interval 2 gives 300 bursts.
				case "particle_trail_follow" -> {
					Entity entity = resolveEntity(action, context, "entityRef");
					ParticleOptions particle = lookupParticle(getStringOr(action, "particle", ""), ParticleTypes.FLAME);
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
					int interval = getIntOr(action, "intervalTicks", 1, 100, 2);
					int count = getIntOr(action, "count", 1, 50, 2);
					double offsetX = getDoubleOr(action, "offsetX", 0.0D, 2.0D, 0.1D);
					double offsetY = getDoubleOr(action, "offsetY", -2.0D, 2.0D, 0.1D);
					double offsetZ = getDoubleOr(action, "offsetZ", 0.0D, 2.0D, 0.1D);
					if (entity != null) {
						final int[] elapsed = {0};
						Scheduler.scheduleRepeating(0, interval, task -> {
							if (elapsed[0] >= duration || entity.isRemoved()) {
								task.cancel();
								return;
							}
							Vec3 position = entity.position();
							EffectUtils.spawnParticles(context.level, particle, position.x, position.y, position.z, count, offsetX, offsetY, offsetZ, 0.01D);
							elapsed[0] += interval;
						});
					}
				}
				// Adds one layer per interval, from size 1 up to maxSize, and the blocks stay for
				// good. Layer n fills only air cells of a box 2n + 1 wide and n high. It keeps the
				// cells on the |x| = n or |z| = n ring and the top row y = n - 1, so each layer
				// wraps the previous one in a taller shell. Layer 1 is a full 3 × 3 slab.
				case "grow_structure" -> {
					BlockState material = lookupBlockState(getStringOr(action, "material", ""), Blocks.STONE, false);
					int maxSize = getIntOr(action, "maxSize", 1, 20, 5);
					int interval = getIntOr(action, "growthTicks", 1, MAX_DELAY_TICKS, 40);
					Vec3 base = resolveAt(action, context, "at");
					BlockPos origin = BlockPos.containing(base.x, base.y, base.z);
					final int[] layer = {1};
					Scheduler.scheduleRepeating(0, interval, task -> {
						if (layer[0] > maxSize) {
							task.cancel();
							return;
						}
						int size = layer[0];
						for (int x = -size; x <= size; x++) {
							for (int y = 0; y < size; y++) {
								for (int z = -size; z <= size; z++) {
									// A cell is skipped only when it is inside the ring and below
									// the top row, which leaves the hollow interior untouched.
									if (Math.abs(x) != size && Math.abs(z) != size && y != size - 1) {
										continue;
									}
									BlockPos target = origin.offset(x, y, z);
									if (context.level.getBlockState(target).isAir()) {
										context.level.setBlockAndUpdate(target, material);
									}
								}
							}
						}
						layer[0]++;
					});
				}
				// Acts only on the resolved player, whatever target says. which can be held,
				// hotbar, main, armor, offhand or all, and any other value behaves as all. Stacks
				// are copied and their slots emptied first. Each is then dropped with the given
				// pickup delay and a random push scaled by scatter.
				case "drop_inventory" -> {
					ServerPlayer player = resolvePlayer(context);
					if (player == null) {
						break;
					}
					String mode = getStringOr(action, "which", "all").toLowerCase(Locale.ROOT);
					int pickupDelay = getIntOr(action, "pickupDelayTicks", 0, MAX_DELAY_TICKS, 40);
					double spread = getDoubleOr(action, "scatter", 0.0D, 2.0D, 0.6D);
					int dropped = 0;
					List<ItemStack> harvested = new ArrayList<>();
					if ("held".equals(mode)) {
						ItemStack held = player.getMainHandItem();
						if (!held.isEmpty()) {
							harvested.add(held.copy());
							player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
						}
					} else {
						Inventory inventory = player.getInventory();
						int size = inventory.getContainerSize();
						for (int slot = 0; slot < size; slot++) {
							// Slot groups are fixed index ranges: 0–8 hotbar, 9–35 main, 36–39
							// armor, and 40 and above offhand.
							boolean isHotbar = slot < 9;
							boolean isMain = slot >= 9 && slot < 36;
							boolean isArmor = slot >= 36 && slot < 40;
							boolean isOffhand = slot >= 40;
							boolean match = switch (mode) {
								case "hotbar" -> isHotbar;
								case "main" -> isMain;
								case "armor" -> isArmor;
								case "offhand" -> isOffhand;
								default -> true;
							};
							if (!match) {
								continue;
							}
							ItemStack stack = inventory.getItem(slot);
							if (stack != null && !stack.isEmpty()) {
								harvested.add(stack.copy());
								inventory.setItem(slot, ItemStack.EMPTY);
							}
						}
						// For all and armor, the humanoid armor equipment slots are also checked.
						// A slot already emptied above is empty by then and is skipped.
						if ("all".equals(mode) || "armor".equals(mode)) {
							for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
								if (equipmentSlot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
									ItemStack equipment = player.getItemBySlot(equipmentSlot);
									if (equipment != null && !equipment.isEmpty()) {
										harvested.add(equipment.copy());
										player.setItemSlot(equipmentSlot, ItemStack.EMPTY);
									}
								}
							}
						}
					}
					for (ItemStack stack : harvested) {
						// dropped counts each harvested stack even when drop returns null, so the
						// sound plays once whenever anything was taken.
						ItemEntity entity = player.drop(stack, true, Prediction.PREDICTED);
						if (entity != null) {
							entity.setPickUpDelay(pickupDelay);
							entity.setDeltaMovement(entity.getDeltaMovement().add((nextRandomDouble() - 0.5D) * spread, nextRandomDouble() * spread * 0.5D, (nextRandomDouble() - 0.5D) * spread));
						}
						dropped++;
					}
					if (dropped > 0) {
						EffectUtils.playSoundAt(context.level, player.position(), SoundEvents.ITEM_PICKUP, 1.0F, 0.6F);
					}
				}
				// Registers the hook once, then adds a watcher that runs actionObj on each later
				// block break by a player, until times runs are used or the deadline passes.
				case "on_block_break" -> {
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						hookBlockBreak();
						int times = getIntOr(action, "times", 1, 500, 1);
						int durationTicks = getIntOr(action, "durationTicks", 20, 12000, 6000);
						// The deadline is wall-clock time at 50 ms per tick, so the default 6000
						// ticks is 300,000 ms, five minutes, however fast the server actually
						// ticks.
						blockBreakWatchers.add(new ScheduledAction(context, action.getAsJsonObject("actionObj"), times, System.currentTimeMillis() + durationTicks * 50L));
					}
				}
				// Works like on_block_break, but the trigger is positive damage taken by any
				// player, as filtered in hookDamage.
				case "on_damage" -> {
					if (action.has("actionObj") && action.get("actionObj").isJsonObject()) {
						hookDamage();
						int times = getIntOr(action, "times", 1, 500, 1);
						int durationTicks = getIntOr(action, "durationTicks", 20, 12000, 6000);
						damageWatchers.add(new ScheduledAction(context, action.getAsJsonObject("actionObj"), times, System.currentTimeMillis() + durationTicks * 50L));
					}
				}
				// With entityRef, arms only that entity by UUID, and nothing is armed when the
				// reference does not resolve. Without it, arms every entity of mobType (skeleton
				// by default) on the server until the deadline, replacing any earlier power and
				// deadline for that type. The hook is registered even when nothing is armed.
				case "on_death_explode" -> {
					hookDeathExplode();
					float power = (float) getDoubleOr(action, "power", 0.5D, 8.0D, 2.0D);
					int durationTicks = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 1200);
					long expiry = System.currentTimeMillis() + durationTicks * 50L;
					if (action.has("entityRef")) {
						Entity entity = resolveEntity(action, context, "entityRef");
						if (entity != null) {
							explodeOnDeathByUuid.put(entity.getUUID(), new float[]{power});
							explodeDeadlineByUuid.put(entity.getUUID(), expiry);
						}
					} else {
						EntityType<?> type = lookupEntityType(getStringOr(action, "mobType", ""), EntityTypes.SKELETON);
						explodeOnDeathByType.put(type, power);
						explodeDeadlineByType.put(type, expiry);
					}
				}
				// Each tick, finds projectiles owned by the resolved player within 96 blocks and
				// tracks their latest position. A tracked projectile that is missing, removed or
				// on the ground explodes at its current or last known position and is dropped from
				// tracking for good. The map lives only inside this task. These blasts do not count
				// against the explosion budget.
				case "mark_projectiles_explosive" -> {
					ServerPlayer marker = resolvePlayer(context);
					if (marker == null) {
						break;
					}
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
					float power = (float) getDoubleOr(action, "power", 0.5D, 8.0D, 1.5D);
					Map<UUID, Vec3> tracked = new HashMap<>();
					Set<UUID> exploded = new HashSet<>();
					final int[] elapsed = {0};
					Scheduler.scheduleRepeating(0, 1, task -> {
						ServerPlayer current = resolvePlayer(context);
						if (elapsed[0]++ >= duration || current == null) {
							task.cancel();
							return;
						}
						AABB area = new AABB(current.blockPosition()).inflate(96.0D);
						for (Projectile projectile : context.level.getEntitiesOfClass(Projectile.class, area, entity -> true)) {
							if (projectile.getOwner() == current && !projectile.isRemoved() && !exploded.contains(projectile.getUUID())) {
								tracked.put(projectile.getUUID(), projectile.position());
							}
						}
						Iterator<Map.Entry<UUID, Vec3>> iterator = tracked.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<UUID, Vec3> entry = iterator.next();
							Entity live = context.level.getEntity(entry.getKey());
							// A projectile still in flight only has its position updated, so it
							// explodes at most once.
							if (live != null && !live.isRemoved() && !live.onGround()) {
								entry.setValue(live.position());
								continue;
							}
							Vec3 where = live != null ? live.position() : entry.getValue();
							EffectUtils.explode(context.level, where.x, where.y, where.z, power, false, true);
							exploded.add(entry.getKey());
							iterator.remove();
						}
					});
				}
				// Stores one challenge under the player's UUID, replacing any earlier one, and
				// sends the prompt. onChatMessage removes the entry on a match and runs onSuccess.
				// The timed task runs onFail only if its own entry is still present, so a solved
				// challenge does not also fail.
				case "typing_challenge" -> {
					hookChat();
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
					ServerPlayer player = resolvePlayer(context);
					if (player == null) {
						break;
					}
					TypingChallenge challenge = new TypingChallenge();
					challenge.context = context;
					challenge.deadline = Scheduler.getTick() + duration;
					challenge.caseInsensitive = action.has("caseInsensitive") && action.get("caseInsensitive").getAsBoolean();
					challenge.expected = getStringOr(action, "expected", "");
					challenge.regex = getStringOr(action, "regex", "");
					challenge.onSuccess = getObjectOrNull(action, "onSuccess");
					challenge.onFail = getObjectOrNull(action, "onFail");
					typingChallenges.put(player.getUUID(), challenge);
					EffectUtils.sendStyledChat(player, getStringOr(action, "promptText", "Answer the challenge in chat now!"), ChatFormatting.AQUA);
					UUID playerId = player.getUUID();
					// The timer removes the entry only while it still holds this challenge, so a
					// newer challenge for the same player is left alone.
					Scheduler.schedule(duration, () -> {
						if (typingChallenges.remove(playerId, challenge) && challenge.onFail != null) {
							runAction(context, challenge.onFail);
						}
					});
				}
				// Steps are answered in order with exact matches that ignore case. A correct
				// answer advances stepIndex and announces the next question. A wrong answer runs
				// that step's onWrong without advancing. The timer removes the quiz and runs
				// onFail if this quiz is still stored, so a newer quiz for the player is left alone.
				case "quiz" -> {
					hookChat();
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 900);
					ServerPlayer player = resolvePlayer(context);
					if (player == null) {
						break;
					}
					Quiz quiz = new Quiz();
					quiz.context = context;
					quiz.deadline = Scheduler.getTick() + duration;
					quiz.onComplete = getObjectOrNull(action, "onComplete");
					quiz.onFail = getObjectOrNull(action, "onFail");
					if (action.has("steps") && action.get("steps").isJsonArray()) {
						for (JsonElement element : action.getAsJsonArray("steps")) {
							if (!element.isJsonObject()) {
								continue;
							}
							JsonObject stepJson = element.getAsJsonObject();
							QuizStep step = new QuizStep();
							step.expected = getStringOr(stepJson, "expected", "");
							step.onWrong = getObjectOrNull(stepJson, "onWrong");
							quiz.steps.add(step);
						}
					}
					quizzes.put(player.getUUID(), quiz);
					// A quiz without valid steps is still stored but announces nothing. Chat never
					// advances it, so only the timer ends it, by running onFail.
					if (!quiz.steps.isEmpty()) {
						EffectUtils.sendStyledChat(player, "Quiz: Question 1 of " + quiz.steps.size(), ChatFormatting.LIGHT_PURPLE);
					}
					UUID playerId = player.getUUID();
					Scheduler.schedule(duration, () -> {
						if (quizzes.remove(playerId, quiz) && quiz.onFail != null) {
							runAction(context, quiz.onFail);
						}
					});
				}
				// Only the style name and duration are passed to DistortEffects. The target and
				// position keys are not read.
				case "screen_distort" -> {
					int duration = getIntOr(action, "durationTicks", 20, MAX_DELAY_TICKS, 600);
					DistortEffects.startEffect(getStringOr(action, "style", ""), duration);
				}
				// When an at key is present, the shake is tied to the resolved position through
				// addShakeNear. Otherwise addShake gets no position.
				case "screen_shake" -> {
					double intensity = getDoubleOr(action, "intensity", 0.0D, 1.0D, 0.6D);
					int duration = getIntOr(action, "durationTicks", 1, MAX_DELAY_TICKS, 40);
					if (hasAtOverride(action)) {
						ScreenShake.addShakeNear(intensity, duration, resolveAt(action, context, "at"));
					} else {
						ScreenShake.addShake(intensity, duration);
					}
				}
				default -> MineControl.LOGGER.debug("[CreateRedeem] unknown action '{}'", key);
			}
		} catch (Throwable t) {
			// The onFail fallback runs inside its own try, so a failing fallback cannot escape
			// runAction. Because the fallback goes through runAction, it can have an onFail of its
			// own.
			MineControl.LOGGER.warn("[CreateRedeem] action '{}' failed: {}", key, t.toString());
			JsonObject fallback = getObjectOrNull(action, "onFail");
			if (fallback != null) {
				try {
					runAction(context, fallback);
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * Records each position's previous state, places the new state at once, and schedules one
	 * restore after at least 1 tick. The restore only touches positions whose block still matches
	 * the placed block, so anything changed in the meantime is kept. An empty list schedules
	 * nothing.
	 */
	private static void setBlocksTimed(ServerLevel world, List<BlockPos> positions, BlockState placed, int durationTicks) {
		if (positions.isEmpty()) {
			return;
		}
		final BlockState[] previous = new BlockState[positions.size()];
		for (int i = 0; i < positions.size(); i++) {
			previous[i] = world.getBlockState(positions.get(i));
			world.setBlockAndUpdate(positions.get(i), placed);
		}
		Block placedBlock = placed.getBlock();
		Scheduler.schedule(Math.max(1, durationTicks), () -> {
			for (int i = 0; i < positions.size(); i++) {
				// Compares the block rather than the full state, so placed water that has since
				// changed its level still counts as placed and is restored.
				if (world.getBlockState(positions.get(i)).is(placedBlock)) {
					world.setBlockAndUpdate(positions.get(i), previous[i]);
				}
			}
		});
	}

	/**
	 * Replaces unbreakable or technical blocks with glass.
	 */
	private static Block replaceUnsafeBlock(Block block) {
		// Blocks are single registry instances, so identity comparison is enough here.
		if (block == Blocks.BEDROCK
			|| block == Blocks.BARRIER
			|| block == Blocks.REINFORCED_DEEPSLATE
			|| block == Blocks.END_PORTAL_FRAME
			|| block == Blocks.COMMAND_BLOCK
			|| block == Blocks.CHAIN_COMMAND_BLOCK
			|| block == Blocks.REPEATING_COMMAND_BLOCK
			|| block == Blocks.STRUCTURE_BLOCK
			|| block == Blocks.JIGSAW
			|| block == Blocks.LIGHT
			|| block == Blocks.MOVING_PISTON) {
			return Blocks.GLASS;
		}
		return block;
	}

	/**
	 * Size is clamped again to 3..24, and the preset name is lower-cased and trimmed. Unknown
	 * names build the castle. When temporary, addBlock only collects positions, and at the end
	 * every collected position gets iron bars, through replaceUnsafeBlock, for 600 ticks, whatever
	 * material the shape used. Otherwise each block is placed at once and stays.
	 */
	private static void buildPreset(PlanContext context, BlockPos origin, String preset, Block material, int requestedSize, boolean temporary) {
		ServerLevel world = context.level;
		int baseX = origin.getX();
		int baseY = origin.getY();
		int baseZ = origin.getZ();
		int size = Math.max(3, Math.min(24, requestedSize));
		String key = preset == null ? "castle" : preset.toLowerCase(Locale.ROOT).trim();
		List<BlockPos> timedBlocks = temporary ? new ArrayList<>() : null;
		BlockState fill = material.defaultBlockState();
		switch (key) {
			// Height is twice the size: size 9 gives an 18-block column.
			case "pillar" -> {
				int height = Math.max(3, size * 2);
				for (int y = 0; y < height; y++) {
					addBlock(world, timedBlocks, baseX, baseY + y, baseZ, fill);
				}
			}
			// Size 9 gives a wall 9 wide and 9 / 2 + 2 = 6 high, with one-block battlements on top
			// at x = 0, 2, 4, 6 and 8.
			case "wall" -> {
				int height = Math.max(3, size / 2 + 2);
				for (int x = 0; x < size; x++) {
					for (int y = 0; y < height; y++) {
						addBlock(world, timedBlocks, baseX + x, baseY + y, baseZ, fill);
					}
				}
				for (int battlement = 0; battlement < size; battlement += 2) {
					addBlock(world, timedBlocks, baseX + battlement, baseY + height, baseZ, fill);
				}
			}
			// Three blocks wide, centred on x, running toward positive z for twice the size, at
			// the base y only.
			case "bridge" -> {
				int length = Math.max(4, size * 2);
				for (int z = 0; z < length; z++) {
					for (int x = -1; x <= 1; x++) {
						addBlock(world, timedBlocks, baseX + x, baseY, baseZ + z, fill);
					}
				}
			}
			// levels is size / 2 with a minimum of 3. Each level shrinks by one on every side.
			// Size 9 gives 4 levels of 9×9, 7×7, 5×5 and 3×3.
			case "pyramid" -> {
				int levels = Math.max(3, size / 2);
				for (int level = 0; level < levels; level++) {
					int span = levels - level;
					for (int x = -span; x <= span; x++) {
						for (int z = -span; z <= span; z++) {
							addBlock(world, timedBlocks, baseX + x, baseY + level, baseZ + z, fill);
						}
					}
				}
			}
			// Keeps cells whose squared distance lies between (r - 1)² and r², a shell about one
			// block thick, and only for y ≥ 0, the upper half. At size 24 the loops check 49 × 25
			// × 49 = 60,025 cells.
			case "dome" -> {
				int radius = size;
				int outer = radius * radius;
				int inner = (radius - 1) * (radius - 1);
				for (int x = -radius; x <= radius; x++) {
					for (int y = 0; y <= radius; y++) {
						for (int z = -radius; z <= radius; z++) {
							int distance = x * x + y * y + z * z;
							if (distance <= outer && distance >= inner) {
								addBlock(world, timedBlocks, baseX + x, baseY + y, baseZ + z, fill);
							}
						}
					}
				}
			}
			// A hollow cube 3 to 7 wide, centred on the origin in x and z and rising from the
			// origin's y. It always uses iron bars, after replaceUnsafeBlock, rather than the
			// chosen material.
			case "cage" -> {
				int span = Math.max(3, Math.min(7, size));
				BlockState bars = replaceUnsafeBlock(Blocks.IRON_BARS).defaultBlockState();
				for (int x = 0; x < span; x++) {
					for (int y = 0; y < span; y++) {
						for (int z = 0; z < span; z++) {
							boolean shell = x == 0 || x == span - 1 || y == 0 || y == span - 1 || z == 0 || z == span - 1;
							if (shell) {
								addBlock(world, timedBlocks, baseX + x - span / 2, baseY + y, baseZ + z - span / 2, bars);
							}
						}
					}
				}
			}
			// Perimeter walls 4 high and a full oak plank roof at height 4.
			case "house" -> {
				int height = 4;
				for (int x = 0; x < size; x++) {
					for (int z = 0; z < size; z++) {
						for (int y = 0; y < height; y++) {
							if (x == 0 || x == size - 1 || z == 0 || z == size - 1) {
								addBlock(world, timedBlocks, baseX + x, baseY + y, baseZ + z, fill);
							}
						}
					}
				}
				for (int x = 0; x < size; x++) {
					for (int z = 0; z < size; z++) {
						addBlock(world, timedBlocks, baseX + x, baseY + height, baseZ + z, Blocks.OAK_PLANKS.defaultBlockState());
					}
				}
				// The doorway is two blocks high, cut into the z = 0 wall at x = size / 2. It is
				// written straight to the world rather than through addBlock.
				world.setBlockAndUpdate(new BlockPos(baseX + size / 2, baseY, baseZ), Blocks.AIR.defaultBlockState());
				world.setBlockAndUpdate(new BlockPos(baseX + size / 2, baseY + 1, baseZ), Blocks.AIR.defaultBlockState());
			}
			// Width is clamped to 3..7, and height is twice the size with a minimum of 6.
			case "tower" -> {
				int towerSize = Math.max(3, Math.min(7, size));
				buildTower(world, timedBlocks, baseX, baseZ, baseY, towerSize, Math.max(6, size * 2), fill);
			}
			// Perimeter walls 5 high, with crenels on the top cells where x + z is even.
			default -> {
				// "castle" and any unknown preset
				int height = 5;
				for (int x = 0; x < size; x++) {
					for (int z = 0; z < size; z++) {
						if (x == 0 || x == size - 1 || z == 0 || z == size - 1) {
							for (int y = 0; y < height; y++) {
								addBlock(world, timedBlocks, baseX + x, baseY + y, baseZ + z, fill);
							}
							if (((x + z) & 1) == 0) {
								addBlock(world, timedBlocks, baseX + x, baseY + height, baseZ + z, fill);
							}
						}
					}
				}
				// The towers start at offset 0 or size - 3, so their 3-wide footprints stay inside
				// the square. They are 9 high plus their own crenels.
				int[][] corners = {{0, 0}, {size - 3, 0}, {0, size - 3}, {size - 3, size - 3}};
				for (int[] corner : corners) {
					buildTower(world, timedBlocks, baseX + corner[0], baseZ + corner[1], baseY, 3, height + 4, fill);
				}
			}
		}
		// The timedBlocks null check covers the non-temporary case, where no list was created.
		if (temporary && timedBlocks != null && !timedBlocks.isEmpty()) {
			setBlocksTimed(world, timedBlocks, replaceUnsafeBlock(Blocks.IRON_BARS).defaultBlockState(), 600);
		}
	}

	/**
	 * A hollow ring of walls height blocks tall, with crenels one block higher where x + z is
	 * even. The inside of the ring is never filled.
	 */
	private static void buildTower(ServerLevel world, List<BlockPos> timedBlocks, int originX, int originZ, int originY, int size, int height, BlockState state) {
		for (int x = 0; x < size; x++) {
			for (int z = 0; z < size; z++) {
				if (x == 0 || x == size - 1 || z == 0 || z == size - 1) {
					for (int y = 0; y < height; y++) {
						addBlock(world, timedBlocks, originX + x, originY + y, originZ + z, state);
					}
					if (((x + z) & 1) == 0) {
						addBlock(world, timedBlocks, originX + x, originY + height, originZ + z, state);
					}
				}
			}
		}
	}

	/**
	 * With a list, only the position is collected and the state is ignored. Without one, the state
	 * is placed now.
	 */
	private static void addBlock(ServerLevel world, List<BlockPos> timedBlocks, int x, int y, int z, BlockState state) {
		BlockPos pos = new BlockPos(x, y, z);
		if (timedBlocks != null) {
			timedBlocks.add(pos);
		} else {
			world.setBlockAndUpdate(pos, state);
		}
	}

	/**
	 * Prefers EffectUtils.firstPlayer for the context level over the player the plan started for.
	 * The stored player is used only when that level gives none and the stored player is not
	 * removed. Every target lookup goes through here, so effects follow whichever player
	 * firstPlayer returns at each call.
	 */
	private static ServerPlayer resolvePlayer(PlanContext context) {
		ServerPlayer found = EffectUtils.firstPlayer(context.level);
		if (found != null) {
			return found;
		}
		return context.player != null && !context.player.isRemoved() ? context.player : null;
	}

	/**
	 * all takes every player in the context level. nearest and the default self both return
	 * resolvePlayer, so they behave the same. Matching is case-insensitive.
	 */
	private static List<ServerPlayer> selectTargets(JsonObject action, PlanContext context) {
		String mode = getStringOr(action, "target", "self").toLowerCase(Locale.ROOT);
		List<ServerPlayer> targets = new ArrayList<>();
		switch (mode) {
			case "all" -> {
				targets.addAll(context.level.players());
			}
			case "nearest" -> {
				ServerPlayer nearest = resolvePlayer(context);
				if (nearest != null) {
					targets.add(nearest);
				}
			}
			default -> {
				ServerPlayer self = resolvePlayer(context);
				if (self != null) {
					targets.add(self);
				}
			}
		}
		// An all list that comes out empty, for example from an empty level, falls back to
		// resolvePlayer, which may still find the stored player.
		if (targets.isEmpty()) {
			ServerPlayer fallback = resolvePlayer(context);
			if (fallback != null) {
				targets.add(fallback);
			}
		}
		return targets;
	}

	/**
	 * Only these at keys count, so atY or atZ given alone does not turn on the positioned shake.
	 */
	private static boolean hasAtOverride(JsonObject action) {
		return action.has("atType") || action.has("atX") || action.has("atOffsetX")
			|| action.has("atDistance") || action.has("atName");
	}

	/**
	 * The base is forcedPosition while a pattern runs, otherwise the resolved player's position,
	 * or the origin when there is none. prefix picks the key family, at or to, and the Type key
	 * picks how the base is used. Unknown types return the base.
	 */
	private static Vec3 resolveAt(JsonObject action, PlanContext context, String prefix) {
		ServerPlayer player = resolvePlayer(context);
		Vec3 base = player != null ? player.position() : Vec3.ZERO;
		if (context.forcedPosition != null) {
			base = context.forcedPosition;
		}
		String type = getStringOr(action, prefix + "Type", "self").toLowerCase(Locale.ROOT);
		return switch (type) {
			case "self" -> base;
			// Any axis left out keeps the base value, so atType absolute with only atY 100 keeps
			// the base x and z. y is clamped to -64..2032 and then to the level range.
			case "absolute" -> new Vec3(
				getDoubleOr(action, prefix + "X", -3.0E7D, 3.0E7D, base.x),
				clampToWorldY(context, getDoubleOr(action, prefix + "Y", -64.0D, 2032.0D, base.y)),
				getDoubleOr(action, prefix + "Z", -3.0E7D, 3.0E7D, base.z)
			);
			case "offset" -> base.add(
				getDoubleOr(action, prefix + "OffsetX", -1000.0D, 1000.0D, 0.0D),
				getDoubleOr(action, prefix + "OffsetY", -1000.0D, 1000.0D, 0.0D),
				getDoubleOr(action, prefix + "OffsetZ", -1000.0D, 1000.0D, 0.0D)
			);
			case "in_front" -> {
				double distance = getDoubleOr(action, prefix + "Distance", 0.0D, 200.0D, 3.0D);
				Vec3 direction = player != null ? player.getLookAngle() : new Vec3(0.0D, 0.0D, 1.0D);
				// A near-zero look vector is replaced by +z, so the distance still moves the
				// point.
				if (direction.lengthSqr() < 1.0E-6D) {
					direction = new Vec3(0.0D, 0.0D, 1.0D);
				}
				yield base.add(direction.normalize().scale(distance));
			}
			case "highest" -> {
				int x = (int) Math.floor(base.x);
				int z = (int) Math.floor(base.z);
				// Uses the motion-blocking heightmap height for the base column and centres the
				// point on the block in x and z.
				int y = context.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
				yield new Vec3(x + 0.5D, y, z + 0.5D);
			}
			case "context" -> {
				String name = getStringOr(action, prefix + "Name", "");
				Vec3 saved = context.savedPositions.get(name);
				yield saved != null ? saved : base;
			}
			default -> base;
		};
	}

	/**
	 * Saves forcedPosition and restores it in finally, so nested patterns stack and an exception
	 * cannot leave a stale position. A run_later inside a pattern resolves its position when it
	 * fires, after the restore, so it does not see the pattern point.
	 */
	private static void runAtPosition(PlanContext context, Vec3 position, JsonObject action) {
		Vec3 previous = context.forcedPosition;
		context.forcedPosition = position;
		try {
			runAction(context, action);
		} finally {
			context.forcedPosition = previous;
		}
	}

	/**
	 * Reusing a saveAs name overwrites the earlier position. Entity saves use a separate map.
	 */
	private static void rememberPosition(JsonObject action, Vec3 position, PlanContext context) {
		if (action.has("saveAs")) {
			context.savedPositions.put(action.get("saveAs").getAsString(), position);
		}
	}

	/**
	 * Runs every object in the then or else array now, in order. A missing or non-array branch
	 * does nothing.
	 */
	private static void runBranch(JsonObject action, PlanContext context, boolean matched) {
		String branch = matched ? "then" : "else";
		if (action.has(branch) && action.get(branch).isJsonArray()) {
			for (JsonElement element : action.getAsJsonArray(branch)) {
				if (element.isJsonObject()) {
					runAction(context, element.getAsJsonObject());
				}
			}
		}
	}

	/**
	 * Looks up the named reference first. It falls back to lastEntityUuid when the key is missing
	 * or unknown, or when that entity is no longer in the context level. Any error, such as a
	 * reference that is not a string, returns null instead of failing the action.
	 */
	private static Entity resolveEntity(JsonObject action, PlanContext context, String key) {
		try {
			if (action.has(key)) {
				String ref = action.get(key).getAsString();
				UUID uuid = context.savedEntityUuids.get(ref);
				if (uuid != null) {
					Entity entity = context.level.getEntity(uuid);
					if (entity != null) {
						return entity;
					}
				}
			}
			return context.lastEntityUuid == null ? null : context.level.getEntity(context.lastEntityUuid);
		} catch (Throwable t) {
			return null;
		}
	}

	// Spawn rate limit: at most MAX_ENTITY_SPAWNS entities per 1200-tick window.
	private static long spawnWindowStart = -1L;
	private static int spawnsInWindow = 0;

	/**
	 * Up to MAX_ENTITY_SPAWNS spawns are allowed per window across all plans. If the target is
	 * within 3 blocks horizontally and 3 vertically of a player, EffectUtils.findSpawnPos is asked
	 * for a spot around that player's x and z, and the first such player decides. Each success is
	 * tagged mc_fx, given an owner through TrapOwners, and counted. Failures are logged at debug
	 * level, return null and are not counted.
	 */
	private static Entity spawnEffectEntity(ServerLevel world, EntityType<?> type, Vec3 pos) {
		try {
			long tick = Scheduler.getTick();
			// Opens a new window on the first call or once 1200 ticks have passed. A call at tick
			// 1250 after a window opened at 0 starts a new window and resets the count.
			if (spawnWindowStart < 0 || tick - spawnWindowStart >= 1200L) {
				spawnWindowStart = tick;
				spawnsInWindow = 0;
			}
			if (spawnsInWindow >= MAX_ENTITY_SPAWNS) {
				return null;
			}
			Vec3 spawnPos = pos;
			for (ServerPlayer player : world.players()) {
				double dx = spawnPos.x - player.getX();
				double dz = spawnPos.z - player.getZ();
				if (dx * dx + dz * dz < 9.0D && Math.abs(spawnPos.y - player.getY()) < 3.0D) {
					Vec3 safe = EffectUtils.findSpawnPos(world, type,
						new Vec3(player.getX(), spawnPos.y, player.getZ()), 3.0D, 5.0D, false, 0.0D, 1.0D, -1.0D);
					if (safe != null) {
						spawnPos = safe;
					}
					break;
				}
			}
			Entity entity = type.spawn(world, BlockPos.containing(spawnPos.x, spawnPos.y, spawnPos.z), EntitySpawnReason.EVENT);
			if (entity != null) {
				// spawn places the entity at a block position, and setPos restores the exact
				// fractional coordinates.
				entity.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
				entity.addTag("mc_fx");
				TrapOwners.tagOwner(entity);
				spawnsInWindow++;
			}
			return entity;
		} catch (Throwable t) {
			MineControl.LOGGER.debug("[CreateRedeem] spawn failed: {}", t.toString());
			return null;
		}
	}

	/**
	 * Shows the viewer name, after EffectUtils.stripTrailingParens, in gold above the entity and
	 * keeps it visible.
	 */
	private static void nameEntity(Entity entity, String viewerName, String fallback) {
		entity.setCustomName(Component.literal(EffectUtils.stripTrailingParens(viewerName)).withStyle(ChatFormatting.GOLD));
		entity.setCustomNameVisible(true);
	}

	/**
	 * Entities without the attribute are left unchanged.
	 */
	private static void setAttributeBase(LivingEntity living, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = living.getAttribute(attribute);
		if (instance != null) {
			instance.setBaseValue(value);
		}
	}

	/**
	 * Each attempt picks a random angle and a radius between half and all of distance, so distance
	 * 20 lands 10 to 20 blocks away. It takes the heightmap top of that column and accepts it only
	 * when the feet and head cells are air and the block below is solid and neither lava nor
	 * magma. The first success teleports with random yaw and pitch and plays a chime. If all
	 * attempts fail, nothing happens.
	 */
	private static void randomTeleportNear(PlanContext context, ServerPlayer player, double distance, int attempts) {
		ServerLevel world = context.level;
		Vec3 center = player.position();
		for (int i = 0; i < attempts; i++) {
			double angle = nextRandomDouble() * Math.PI * 2.0D;
			double radius = distance * (0.5D + nextRandomDouble() * 0.5D);
			double x = center.x + Math.cos(angle) * radius;
			double z = center.z + Math.sin(angle) * radius;
			int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
			BlockPos feet = BlockPos.containing(x, y, z);
			if (!world.getBlockState(feet).isAir() || !world.getBlockState(feet.above()).isAir()) {
				continue;
			}
			BlockState ground = world.getBlockState(feet.below());
			if (!ground.isSolid() || ground.is(Blocks.LAVA) || ground.is(Blocks.MAGMA_BLOCK)) {
				continue;
			}
			player.teleportTo(world, x, y, z, java.util.Set.of(), (float) randomBetween(0.0D, 360.0D), (float) randomBetween(-90.0D, 90.0D), false);
			EffectUtils.playSoundHolderAt(world, player.position(), SoundEvents.NOTE_BLOCK_CHIME, 2.0F, 2.0F);
			return;
		}
	}

	/**
	 * Divides x and z by 8 and floors them, so x = -12 becomes -2. It then looks for two air cells
	 * over a solid block that is not lava.
	 */
	private static Vec3 findNetherSpot(ServerLevel nether, Vec3 fallback) {
		int x = (int) Math.floor(fallback.x / 8.0D);
		int z = (int) Math.floor(fallback.z / 8.0D);
		int ceiling = 118;
		int floor = nether.getMinY() + 2;
		// Scans down from y 118 to two blocks above the level's minimum and takes the first
		// fitting spot, which is the highest one in that column.
		for (int y = ceiling; y >= floor; y--) {
			BlockPos feet = new BlockPos(x, y, z);
			BlockState below = nether.getBlockState(feet.below());
			if (nether.getBlockState(feet).isAir()
				&& nether.getBlockState(feet.above()).isAir()
				&& below.isSolid() && !below.is(Blocks.LAVA)) {
				return new Vec3(x + 0.5D, y, z + 0.5D);
			}
		}
		// When no spot fits, places a 3 × 3 netherrack pad just under y 64, clears the two cells
		// above its centre, and returns the point above its centre.
		int y = 64;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				nether.setBlockAndUpdate(new BlockPos(x + dx, y - 1, z + dz), Blocks.NETHERRACK.defaultBlockState());
			}
		}
		nether.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
		nether.setBlockAndUpdate(new BlockPos(x, y + 1, z), Blocks.AIR.defaultBlockState());
		return new Vec3(x + 0.5D, y, z + 0.5D);
	}

	/**
	 * Case-insensitive. null and unrecognised names get the medium power of 4.
	 */
	private static float explosionPowerFor(String size) {
		return switch (size == null ? "medium" : size.toLowerCase(Locale.ROOT)) {
			case "small" -> 2.0F;
			case "large", "big", "huge" -> 6.0F;
			case "nuke" -> 8.0F;
			default -> 4.0F;
		};
	}

	/**
	 * Clamps to the level's minimum y and 2400 blocks above it. The upper bound is a fixed offset,
	 * not the level's build height.
	 */
	private static double clampToWorldY(PlanContext context, double y) {
		double minY = context.level.getMinY();
		double maxY = minY + 2400.0D;
		return y < minY ? minY : (y > maxY ? maxY : y);
	}

	/**
	 * Lookup tables keyed by normalizeKey of each registry path and filled once on the first
	 * lookup. Only the path is used, so entries from different namespaces with the same path
	 * collide, and putIfAbsent keeps the first one iterated.
	 */
	private static final Map<String, SoundEvent> soundEvents = new HashMap<>();
	private static final Map<String, ParticleOptions> particleOptions = new HashMap<>();
	private static final Map<String, Item> items = new HashMap<>();
	private static final Map<String, Block> blocks = new HashMap<>();
	private static final Map<String, EntityType<?>> entityTypes = new HashMap<>();
	private static final Map<String, Holder<MobEffect>> mobEffects = new HashMap<>();
	/**
	 * Set before the maps are filled, so later callers return at once even while the first build
	 * is still running.
	 */
	private static final AtomicBoolean registriesBuilt = new AtomicBoolean(false);
	/**
	 * Caps for capBlockList in fill_sphere and fill_cube. TNT fills get the much smaller cap.
	 */
	private static final int MAX_BLOCK_LIST_SIZE = 12_000;
	private static final int MAX_TNT_BLOCK_LIST_SIZE = 512;

	/**
	 * compareAndSet lets only the first caller build. If a failure stops the build part-way, the
	 * maps keep what was added so far, and the build is not tried again.
	 */
	private static void buildRegistryMaps() {
		if (!registriesBuilt.compareAndSet(false, true)) {
			return;
		}
		try {
			for (Identifier key : BuiltInRegistries.SOUND_EVENT.keySet()) {
				BuiltInRegistries.SOUND_EVENT.getOptional(key)
					.ifPresent(event -> soundEvents.putIfAbsent(normalizeKey(key.getPath()), event));
			}
			for (Identifier key : BuiltInRegistries.PARTICLE_TYPE.keySet()) {
				ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(key);
				// Only particle types that are also ParticleOptions can be used by name. Types
				// that need extra options are left out.
				if (type instanceof ParticleOptions particle) {
					particleOptions.putIfAbsent(normalizeKey(key.getPath()), particle);
				}
			}
			// FLASH needs a ColorParticleOption, so one is added under the key FLASH unless the
			// loop already stored one.
			particleOptions.putIfAbsent("FLASH", ColorParticleOption.create(ParticleTypes.FLASH, -1));
			for (Identifier key : BuiltInRegistries.ITEM.keySet()) {
				BuiltInRegistries.ITEM.getOptional(key)
					.ifPresent(item -> items.putIfAbsent(normalizeKey(key.getPath()), item));
			}
			for (Identifier key : BuiltInRegistries.BLOCK.keySet()) {
				BuiltInRegistries.BLOCK.getOptional(key)
					.ifPresent(block -> blocks.putIfAbsent(normalizeKey(key.getPath()), block));
			}
			for (Identifier key : BuiltInRegistries.ENTITY_TYPE.keySet()) {
				BuiltInRegistries.ENTITY_TYPE.getOptional(key)
					.ifPresent(type -> entityTypes.putIfAbsent(normalizeKey(key.getPath()), type));
			}
			for (Identifier key : BuiltInRegistries.MOB_EFFECT.keySet()) {
				BuiltInRegistries.MOB_EFFECT.get(key)
					.ifPresent(effect -> mobEffects.putIfAbsent(normalizeKey(key.getPath()), effect));
			}
		} catch (Throwable t) {
			MineControl.LOGGER.warn("[CreateRedeem] registry map build failed: {}", t.toString());
		}
	}

	/**
	 * Keeps ASCII letters and digits, upper-cased, and drops everything else, so "stone_bricks",
	 * "Stone Bricks" and "STONEBRICKS" all become STONEBRICKS. A namespaced name keeps its
	 * namespace letters: "minecraft:stone" becomes MINECRAFTSTONE and matches nothing.
	 */
	private static String normalizeKey(String text) {
		StringBuilder normalized = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char current = text.charAt(i);
			if ((current >= 'a' && current <= 'z') || (current >= 'A' && current <= 'Z') || (current >= '0' && current <= '9')) {
				normalized.append(Character.toUpperCase(current));
			}
		}
		return normalized.toString();
	}

	/**
	 * null, blank and unmatched names all return the fallback. lookupParticle, lookupItem and
	 * lookupEntityType follow the same pattern.
	 */
	private static SoundEvent lookupSound(String name, SoundEvent fallback) {
		buildRegistryMaps();
		if (name == null || name.isBlank()) {
			return fallback;
		}
		SoundEvent found = soundEvents.get(normalizeKey(name));
		return found != null ? found : fallback;
	}

	private static ParticleOptions lookupParticle(String name, ParticleOptions fallback) {
		buildRegistryMaps();
		if (name == null || name.isBlank()) {
			return fallback;
		}
		ParticleOptions found = particleOptions.get(normalizeKey(name));
		return found != null ? found : fallback;
	}

	private static Item lookupItem(String name, Item fallback) {
		buildRegistryMaps();
		if (name == null || name.isBlank()) {
			return fallback;
		}
		Item found = items.get(normalizeKey(name));
		return found != null ? found : fallback;
	}

	/**
	 * lookupBlock never returns these blocks and swaps them for its fallback or stone. The list
	 * overlaps replaceUnsafeBlock but applies to every block lookup.
	 */
	private static boolean isProtectedBlock(Block block) {
		return block == Blocks.TRIAL_SPAWNER
			|| block == Blocks.SPAWNER
			|| block == Blocks.VAULT
			|| block == Blocks.COMMAND_BLOCK
			|| block == Blocks.CHAIN_COMMAND_BLOCK
			|| block == Blocks.REPEATING_COMMAND_BLOCK
			|| block == Blocks.STRUCTURE_BLOCK
			|| block == Blocks.JIGSAW
			|| block == Blocks.BEDROCK
			|| block == Blocks.BARRIER
			|| block == Blocks.END_PORTAL
			|| block == Blocks.END_PORTAL_FRAME
			|| block == Blocks.END_GATEWAY
			|| block == Blocks.NETHER_PORTAL
			|| block == Blocks.REINFORCED_DEEPSLATE;
	}

	/**
	 * Returns the same list when it is within the cap. Otherwise it returns a copy of the first
	 * max entries in list order.
	 */
	private static List<BlockPos> capBlockList(List<BlockPos> blocks, BlockState material) {
		int max = material.is(Blocks.TNT) ? MAX_TNT_BLOCK_LIST_SIZE : MAX_BLOCK_LIST_SIZE;
		if (blocks.size() <= max) {
			return blocks;
		}
		return new ArrayList<>(blocks.subList(0, max));
	}

	/**
	 * A protected fallback itself becomes stone, and a protected match returns that fallback.
	 * "bedrock" with fallback glass gives glass, and a blank name with fallback bedrock gives
	 * stone.
	 */
	private static Block lookupBlock(String name, Block fallback) {
		buildRegistryMaps();
		Block safeFallback = isProtectedBlock(fallback) ? Blocks.STONE : fallback;
		if (name == null || name.isBlank()) {
			return safeFallback;
		}
		Block found = blocks.get(normalizeKey(name));
		if (found == null) {
			return safeFallback;
		}
		return isProtectedBlock(found) ? safeFallback : found;
	}

	/**
	 * requestTipPreset also runs replaceUnsafeBlock, which catches light, moving piston and the
	 * other blocks on that list that are not protected. Only default states are returned.
	 */
	private static BlockState lookupBlockState(String name, Block fallback, boolean requestTipPreset) {
		Block block = lookupBlock(name, fallback);
		if (requestTipPreset) {
			block = replaceUnsafeBlock(block);
		}
		return block.defaultBlockState();
	}

	private static EntityType<?> lookupEntityType(String name, EntityType<?> fallback) {
		buildRegistryMaps();
		if (name == null || name.isBlank()) {
			return fallback;
		}
		EntityType<?> found = entityTypes.get(normalizeKey(name));
		return found != null ? found : fallback;
	}

	/**
	 * Normalizes the name, maps it through effectAliases, and normalizes again. "slow" and "SLOW"
	 * both become SLOW, map to slowness, and find the SLOWNESS entry. Names without an alias are
	 * looked up as given.
	 */
	private static Holder<MobEffect> lookupMobEffect(String name, Holder<MobEffect> fallback) {
		buildRegistryMaps();
		if (name == null || name.isBlank()) {
			return fallback;
		}
		String normalized = normalizeKey(name);
		String aliased = effectAliases.getOrDefault(normalized, name);
		Holder<MobEffect> found = mobEffects.get(normalizeKey(aliased));
		return found != null ? found : fallback;
	}

	/**
	 * Keys are normalized when stored, so an alias matches whatever case or separators the plan
	 * uses.
	 */
	private static final Map<String, String> effectAliases = new HashMap<>();
	static {
		effectAliases.put(normalizeKey("SLOW"), "slowness");
		effectAliases.put(normalizeKey("FAST_DIGGING"), "haste");
		effectAliases.put(normalizeKey("SLOW_DIGGING"), "mining_fatigue");
		effectAliases.put(normalizeKey("INCREASE_DAMAGE"), "strength");
		effectAliases.put(normalizeKey("HEAL"), "instant_health");
		effectAliases.put(normalizeKey("HARM"), "instant_damage");
		effectAliases.put(normalizeKey("JUMP"), "jump_boost");
		effectAliases.put(normalizeKey("CONFUSION"), "nausea");
		effectAliases.put(normalizeKey("DAMAGE_RESISTANCE"), "resistance");
	}

	/**
	 * Returns the registry path of the type, such as zombie, or "mob" if the lookup throws.
	 */
	private static String mobName(EntityType<?> type) {
		try {
			return BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
		} catch (Throwable t) {
			return "mob";
		}
	}

	/**
	 * One armed event watcher: the plan context it runs in, the action, the runs left, and an
	 * absolute wall-clock deadline in milliseconds. tickWatchers lowers remainingRuns.
	 */
	static final class ScheduledAction {
		final PlanContext owner;
		final JsonObject action;
		int remainingRuns;
		final long expiresAt;

		ScheduledAction(PlanContext owner, JsonObject action, int remainingRuns, long expiresAt) {
			this.owner = owner;
			this.action = action;
			this.remainingRuns = remainingRuns;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * CopyOnWriteArrayList lets tickWatchers remove entries while looping, because its iterator
	 * walks a snapshot taken when the loop starts.
	 */
	private static final List<ScheduledAction> blockBreakWatchers = new CopyOnWriteArrayList<>();
	private static final List<ScheduledAction> damageWatchers = new CopyOnWriteArrayList<>();
	private static final AtomicBoolean blockBreakHooked = new AtomicBoolean(false);
	private static final AtomicBoolean damageHooked = new AtomicBoolean(false);
	/**
	 * Explode-on-death settings per entity and per type. Each has a separate deadline map with the
	 * same keys, and the AFTER_DEATH hook consumes or expires the entries.
	 */
	private static final Map<UUID, float[]> explodeOnDeathByUuid = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> explodeDeadlineByUuid = new ConcurrentHashMap<>();
	private static final Map<EntityType<?>, Float> explodeOnDeathByType = new ConcurrentHashMap<>();
	private static final Map<EntityType<?>, Long> explodeDeadlineByType = new ConcurrentHashMap<>();
	private static final AtomicBoolean deathHooked = new AtomicBoolean(false);

	/**
	 * Called once per matching event. Expired or used-up watchers are dropped, and every other
	 * watcher runs its action once and loses one run, so times 2 fires on the first two events and
	 * is removed right after the second. Errors are logged and do not stop other watchers. Expiry
	 * is only checked when an event arrives.
	 */
	private static void tickWatchers(List<ScheduledAction> watchers) {
		long now = System.currentTimeMillis();
		for (ScheduledAction scheduledAction : watchers) {
			if (now > scheduledAction.expiresAt || scheduledAction.remainingRuns <= 0) {
				watchers.remove(scheduledAction);
				continue;
			}
			scheduledAction.remainingRuns--;
			try {
				runAction(scheduledAction.owner, scheduledAction.action);
			} catch (Throwable t) {
				MineControl.LOGGER.warn("[CreateRedeem] watcher failed: {}", t.toString());
			}
			if (scheduledAction.remainingRuns <= 0) {
				watchers.remove(scheduledAction);
			}
		}
	}

	/**
	 * Registers the listener once per process. It stays registered and does nothing while the list
	 * is empty. Only breaks by a ServerPlayer count, and any such player counts.
	 */
	private static void hookBlockBreak() {
		if (!blockBreakHooked.compareAndSet(false, true)) {
			return;
		}
		PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
			if (!blockBreakWatchers.isEmpty() && player instanceof ServerPlayer) {
				tickWatchers(blockBreakWatchers);
			}
		});
	}

	/**
	 * Counts only damage actually taken by a player, and any player counts. Hits that did no
	 * damage are ignored.
	 */
	private static void hookDamage() {
		if (!damageHooked.compareAndSet(false, true)) {
			return;
		}
		ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
			if (!damageWatchers.isEmpty() && entity instanceof ServerPlayer && !(damageTaken <= 0.0F)) {
				tickWatchers(damageWatchers);
			}
		});
	}

	/**
	 * A UUID entry is removed when that entity dies, even if it has expired, and while present it
	 * takes priority over the type entry. A type entry stays until a death after its deadline
	 * removes it. The blast uses the death position in the entity's own level.
	 */
	private static void hookDeathExplode() {
		if (!deathHooked.compareAndSet(false, true)) {
			return;
		}
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			try {
				float power = 0.0F;
				boolean found = false;
				// remove rather than get, so one entity explodes at most once on death.
				float[] powerRef = explodeOnDeathByUuid.remove(entity.getUUID());
				Long deadline = explodeDeadlineByUuid.remove(entity.getUUID());
				if (powerRef != null && deadline != null) {
					if (System.currentTimeMillis() <= deadline) {
						power = powerRef[0];
						found = true;
					}
				} else {
					Float typePower = explodeOnDeathByType.get(entity.getType());
					Long typeDeadline = explodeDeadlineByType.get(entity.getType());
					if (typePower != null && typeDeadline != null) {
						if (System.currentTimeMillis() <= typeDeadline) {
							power = typePower;
							found = true;
						} else {
							explodeOnDeathByType.remove(entity.getType());
							explodeDeadlineByType.remove(entity.getType());
						}
					}
				}
				if (!found) {
					return;
				}
				if (entity.level() instanceof ServerLevel world) {
					Vec3 pos = entity.position();
					EffectUtils.explode(world, pos.x, pos.y, pos.z, power, false, true);
				}
			} catch (Throwable ignored) {
			}
		});
	}

	/**
	 * A pending chat challenge for one player. A non-empty regex decides the match against the
	 * whole message. Otherwise expected is compared exactly, or ignoring case when caseInsensitive
	 * is set.
	 */
	static final class TypingChallenge {
		PlanContext context;
		long deadline;
		boolean caseInsensitive;
		String expected;
		String regex;
		JsonObject onSuccess;
		JsonObject onFail;
	}

	/**
	 * One quiz question: the expected answer, compared ignoring case, and an optional action for
	 * wrong answers.
	 */
	static final class QuizStep {
		String expected;
		JsonObject onWrong;
	}

	/**
	 * stepIndex counts correctly answered steps. The chat callback reads and advances it.
	 */
	static final class Quiz {
		PlanContext context;
		long deadline;
		int stepIndex;
		final List<QuizStep> steps = new ArrayList<>();
		JsonObject onComplete;
		JsonObject onFail;
	}

	/**
	 * Keyed by player UUID, so a player has at most one challenge and one quiz, and a new one
	 * replaces the old entry.
	 */
	private static final Map<UUID, TypingChallenge> typingChallenges = new ConcurrentHashMap<>();
	private static final Map<UUID, Quiz> quizzes = new ConcurrentHashMap<>();
	private static final AtomicBoolean chatHooked = new AtomicBoolean(false);
	/**
	 * Supplies the unique suffix for each freeze handle.
	 */
	private static final AtomicInteger freezeCounter = new AtomicInteger();

	/**
	 * ClientSendMessageEvents.CHAT reports chat sent from the local client. Registration happens
	 * only once.
	 */
	private static void hookChat() {
		if (!chatHooked.compareAndSet(false, true)) {
			return;
		}
		ClientSendMessageEvents.CHAT.register(RedeemActions::onChatMessage);
	}

	/**
	 * Uses the local client player's UUID and checks both the typing challenge and the quiz
	 * against the same message, so one message can satisfy both. Every resulting action goes to
	 * the plan's server through execute, so world changes run on the server thread. All errors are
	 * swallowed.
	 */
	private static void onChatMessage(String message) {
		try {
			Minecraft client = Minecraft.getInstance();
			if (client.player == null) {
				return;
			}
			UUID playerId = client.player.getUUID();
			TypingChallenge challenge = typingChallenges.get(playerId);
			if (challenge != null) {
				boolean matched;
				if (challenge.regex != null && !challenge.regex.isEmpty()) {
					try {
						// String.matches needs the whole message to match. An invalid pattern
						// counts as a miss instead of an error.
						matched = message.matches(challenge.regex);
					} catch (Throwable ignored) {
						matched = false;
					}
				} else {
					matched = challenge.caseInsensitive
						? message.equalsIgnoreCase(challenge.expected)
						: message.equals(challenge.expected);
				}
				if (matched) {
					typingChallenges.remove(playerId);
					TypingChallenge matchedChallenge = challenge;
					if (matchedChallenge.onSuccess != null) {
						matchedChallenge.context.server.execute(() -> runAction(matchedChallenge.context, matchedChallenge.onSuccess));
					}
				}
			}

			// The bounds check keeps a finished quiz that is still in the map from indexing past
			// its steps.
			Quiz quiz = quizzes.get(playerId);
			if (quiz != null && quiz.stepIndex < quiz.steps.size()) {
				QuizStep step = quiz.steps.get(quiz.stepIndex);
				if (message.equalsIgnoreCase(step.expected)) {
					quiz.stepIndex++;
					if (quiz.stepIndex >= quiz.steps.size()) {
						quizzes.remove(playerId);
						Quiz completedQuiz = quiz;
						if (completedQuiz.onComplete != null) {
							completedQuiz.context.server.execute(() -> runAction(completedQuiz.context, completedQuiz.onComplete));
						}
					} else {
						Quiz progressedQuiz = quiz;
						progressedQuiz.context.server.execute(() -> {
							ServerPlayer player = resolvePlayer(progressedQuiz.context);
							if (player != null) {
								EffectUtils.sendStyledChat(player, "Quiz: Question " + (progressedQuiz.stepIndex + 1) + " of " + progressedQuiz.steps.size(), ChatFormatting.LIGHT_PURPLE);
							}
						});
					}
				} else if (step.onWrong != null) {
					Quiz wrongAnswerQuiz = quiz;
					wrongAnswerQuiz.context.server.execute(() -> runAction(wrongAnswerQuiz.context, step.onWrong));
				}
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Returns null when the key is missing or its value is not a JSON object.
	 */
	private static JsonObject getObjectOrNull(JsonObject action, String name) {
		return action.has(name) && action.get(name).isJsonObject() ? action.getAsJsonObject(name) : null;
	}

	/**
	 * Returns the fallback for a missing key or JSON null. A number or boolean comes back as its
	 * text, and a value getAsString cannot convert, such as an object, also gives the fallback.
	 */
	private static String getStringOr(JsonObject action, String name, String fallback) {
		try {
			return action.has(name) && !action.get(name).isJsonNull() ? action.get(name).getAsString() : fallback;
		} catch (Throwable t) {
			return fallback;
		}
	}

	/**
	 * Clamps a readable value into min..max. When reading fails, the fallback comes back
	 * unclamped. Example: count "many" with fallback 10 gives 10, while count 500 with max 60
	 * gives 60.
	 */
	private static int getIntOr(JsonObject action, String name, int min, int max, int fallback) {
		try {
			int value = action.has(name) && !action.get(name).isJsonNull()
				? action.get(name).getAsInt()
				: fallback;
			return value < min ? min : (value > max ? max : value);
		} catch (Throwable t) {
			return fallback;
		}
	}

	/**
	 * Follows the same rules as getIntOr, for doubles.
	 */
	private static double getDoubleOr(JsonObject action, String name, double min, double max, double fallback) {
		try {
			double value = action.has(name) && !action.get(name).isJsonNull()
				? action.get(name).getAsDouble()
				: fallback;
			return value < min ? min : (value > max ? max : value);
		} catch (Throwable t) {
			return fallback;
		}
	}

	private static boolean isFiniteVec(Vec3 vector) {
		return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
	}

	/**
	 * Null becomes empty text. Longer text is cut to its first maxLength chars.
	 */
	private static String truncateText(String text, int maxLength) {
		if (text == null) {
			return "";
		}
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/**
	 * All randomness in these actions comes from EffectUtils.threadRandom.
	 */
	private static double nextRandomDouble() {
		return EffectUtils.threadRandom().nextDouble();
	}

	private static double randomBetween(double min, double max) {
		return EffectUtils.randomBetween(min, max);
	}

	private static int nextRandomInt(int bound) {
		return EffectUtils.threadRandom().nextInt(bound);
	}
}
