/*
 * Static helpers shared by the effect handlers for particles, sounds, explosions, client titles,
 * spawned entities, temporary blocks, movement locks, boss bars, knockback fields, spawn-position
 * search and donor-name formatting. Spawned entities get the "mc_fx" tag and pass through
 * TrapOwners. Each temporary block stays in pendingBlocks until its scheduled removal runs or
 * restoreTemporaryBlocks sweeps everything at once. freezeMovement and unfreezeMovement must be
 * given the same Identifier, because that id is the only handle to the modifier. Random geometry
 * draws from ThreadLocalRandom, so each calling thread uses its own generator.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EffectUtils {
    private EffectUtils() {}

    public static ThreadLocalRandom threadRandom() {
        return ThreadLocalRandom.current();
    }

    public static void spawnParticles(ServerLevel level, ParticleOptions type, double x, double y, double z,
                                      int count, double dx, double dy, double dz, double speed) {
        level.sendParticles(type, x, y, z, count, dx, dy, dz, speed);
    }

    /**
     * Uses the same spread on all three axes.
     */
    public static void spawnParticlesAt(ServerLevel level, ParticleOptions type, Vec3 pos, int count,
                                        double spread, double speed) {
        level.sendParticles(type, pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    public static void spawnParticlesForced(ServerLevel level, ParticleOptions type, Vec3 pos,
                                            int count, double spread, double speed) {
        level.sendParticles(type, true, false, pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    public static DustParticleOptions dustOptions(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }

    public static void playSound(Level level, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                                 net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        // A null player means no listener is excluded, so everyone in range hears the sound.
        level.playSound(null, x, y, z, sound, source, volume, pitch);
    }

    public static void playSoundHolder(Level level, double x, double y, double z,
                                       net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
                                       net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, source, volume, pitch);
    }

    public static void playSoundAt(Level level, Vec3 pos, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        playSound(level, pos.x, pos.y, pos.z, sound, net.minecraft.sounds.SoundSource.MASTER, volume, pitch);
    }

    public static void playSoundHolderAt(Level level, Vec3 pos, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
                                         float volume, float pitch) {
        playSoundHolder(level, pos.x, pos.y, pos.z, sound, net.minecraft.sounds.SoundSource.MASTER, volume, pitch);
    }

    public static void explode(ServerLevel level, double x, double y, double z,
                               float power, boolean createFire, boolean breakBlocks) {
        // No source entity is passed. With breakBlocks false the interaction is NONE, so the blast
        // still hits entities but leaves blocks intact. With true it uses MOB, which follows the
        // mob-griefing game rule.
        level.explode(null, x, y, z, power, createFire,
                breakBlocks ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
    }

    public static void applyEffect(LivingEntity target, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect,
                                   int duration, int amplifier) {
        // A wither effect first reports its duration to TrapOwners.rememberWitherOwner, before the
        // effect is added to the target.
        if (MobEffects.WITHER.equals(effect)) {
            TrapOwners.rememberWitherOwner(duration);
        }
        // Flags are ambient false, particles visible and icon shown.
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, duration, amplifier, false, true, true));
    }

    /**
     * This is client-side only, since it uses Minecraft.getInstance(). The work is queued with
     * mc.execute onto the client thread and the method returns at once. Any error inside is
     * swallowed, which just leaves no title on screen.
     */
    public static void showTitle(String title, String subtitle, ChatFormatting titleColor) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                Hud hud = mc.gui.hud;
                int fadeIn = 10;
                int stay = 60;
                int fadeOut = 20;
                // Times are in ticks: at 20 ticks per second, 10, 60 and 20 give half a second
                // fading in, three seconds shown and one second fading out.
                hud.setTimes(fadeIn, stay, fadeOut);

                // A null or empty subtitle becomes an empty literal, which still overwrites a
                // subtitle left over from an earlier title.
                String sub = (subtitle == null || subtitle.isEmpty()) ? "" : subtitle;
                Component subtitleComp = sub.isEmpty()
                        ? Component.literal("")
                        : Component.literal(sub).withStyle(ChatFormatting.GRAY);
                hud.setSubtitle(subtitleComp);

                Component titleComp = Component.literal(title)
                        .withStyle(titleColor, ChatFormatting.BOLD);
                hud.setTitle(titleComp);
            } catch (Throwable ignored) {

            }
        });
    }

    public static void sendStyledChat(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }

    /**
     * a and b are joined with no separator, e.g. "Thanks " and "Bob" give "Thanks Bob".
     */
    public static MutableComponent styledText(String a, String b, ChatFormatting color) {
        return Component.literal(a + b).withStyle(color);
    }

    public static <T extends Entity> T spawnTagged(ServerLevel level, EntityType<T> type,
                                                   double x, double y, double z) {
        // BlockPos.containing floors each coordinate, e.g. 10.7 becomes 10, so setPos moves the
        // entity back to the exact requested position. When spawn returns null, tagging and owner
        // registration are skipped and null is returned.
        T entity = type.spawn(level, BlockPos.containing(x, y, z), EntitySpawnReason.EVENT);
        if (entity != null) {
            entity.setPos(x, y, z);
            entity.addTag("mc_fx");
            TrapOwners.tagOwner(entity);
        }
        return entity;
    }

    public static <T extends Entity> T spawnTaggedAt(ServerLevel level, EntityType<T> type, Vec3 pos) {
        return spawnTagged(level, type, pos.x, pos.y, pos.z);
    }

    public static void placeTemporaryBlock(ServerLevel level, BlockPos pos,
                                           BlockState state, int removeAfterTicks) {
        level.setBlockAndUpdate(pos, state);
        final TempBlockKey key = new TempBlockKey(level, pos.immutable());
        final Block block = state.getBlock();
        // The block is recorded before scheduling, so restoreTemporaryBlocks can find it while its
        // removal is still pending.
        pendingBlocks.put(key, block);
        // Math.max keeps the delay at one tick or more, so a zero or negative removeAfterTicks
        // still removes the block on a later tick.
        Scheduler.schedule(Math.max(1, removeAfterTicks), () -> {
            // The two-argument remove drops the entry only while it still maps to this block. A
            // different block placed later at the same spot keeps its own entry.
            pendingBlocks.remove(key, block);
            // Air is set only if the position still holds the placed block; anything put there
            // since is left alone.
            if (level.getBlockState(pos).is(block)) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        });
    }

    /**
     * Keys include the level, so the same coordinates in two dimensions are tracked separately.
     */
    record TempBlockKey(ServerLevel level, BlockPos pos) {}

    /**
     * Holds every temporary block whose scheduled removal has not run yet.
     */
    private static final java.util.Map<TempBlockKey, Block> pendingBlocks = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Sweeps all tracked blocks at once and turns each position back to air only if it still holds
     * the recorded block. An error on one entry is swallowed so the rest still run, and the map is
     * cleared at the end. Removal tasks that were already scheduled still fire later, find no
     * entry, and clear a block only if it is again the recorded type.
     */
    public static void restoreTemporaryBlocks() {
        if (pendingBlocks.isEmpty()) {
            return;
        }
        for (var entry : pendingBlocks.entrySet()) {
            try {
                var key = entry.getKey();
                if (key.level().getBlockState(key.pos()).is(entry.getValue())) {
                    key.level().setBlockAndUpdate(key.pos(), Blocks.AIR.defaultBlockState());
                }
            } catch (Throwable ignored) {
            }
        }
        pendingBlocks.clear();
    }

    /**
     * A modifier of -1.0 with ADD_MULTIPLIED_TOTAL multiplies final movement speed by (1 - 1) = 0.
     * addOrUpdateTransientModifier replaces any modifier with the same id, so repeated freezes do
     * not stack, and a transient modifier is not saved with the player. Nothing happens when the
     * player lacks the attribute.
     */
    public static void freezeMovement(ServerPlayer player, Identifier attrId) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = player.getAttribute(
                net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (attr == null) {
            return;
        }
        attr.addOrUpdateTransientModifier(new AttributeModifier(attrId, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Must receive the same attrId that was given to freezeMovement. A null player or a missing
     * attribute is ignored.
     */
    public static void unfreezeMovement(ServerPlayer player, Identifier attrId) {
        if (player == null) {
            return;
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = player.getAttribute(
                net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (attr != null) {
            attr.removeModifier(attrId);
        }
    }

    /**
     * Prefers a player in this level, then falls back to the first player anywhere on the server.
     * Returns null only when nobody is online.
     */
    public static ServerPlayer firstPlayer(ServerLevel level) {
        java.util.List<ServerPlayer> levelPlayers = level.players();
        if (!levelPlayers.isEmpty()) {
            return levelPlayers.get(0);
        }
        java.util.List<ServerPlayer> all = level.getServer().getPlayerList().getPlayers();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * A thin wrapper over one ServerBossEvent whose setters return this for chaining. A null
     * player, color or component is ignored rather than passed on.
     */
    public static final class BossBarHandle {
        private final net.minecraft.server.level.ServerBossEvent bar;

        BossBarHandle(net.minecraft.server.level.ServerBossEvent bar) {
            this.bar = bar;
        }

        public net.minecraft.server.level.ServerBossEvent getBossEvent() {
            return bar;
        }

        public BossBarHandle addPlayer(ServerPlayer player) {
            if (player != null) {
                bar.addPlayer(player);
            }
            return this;
        }

        public BossBarHandle setProgress(float progress) {
            // Clamps into 0..1, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
            float clamped = progress < 0.0f ? 0.0f : (progress > 1.0f ? 1.0f : progress);
            bar.setProgress(clamped);
            return this;
        }

        public BossBarHandle setColor(net.minecraft.world.BossEvent.BossBarColor color) {
            if (color != null) {
                bar.setColor(color);
            }
            return this;
        }

        public BossBarHandle setStyledName(String text, ChatFormatting... styles) {
            Component comp;
            // With no styles the name is plain text; otherwise all the given formats are applied
            // together.
            if (styles == null || styles.length == 0) {
                comp = Component.literal(text);
            } else {
                comp = Component.literal(text).withStyle(styles);
            }
            bar.setName(comp);
            return this;
        }

        public BossBarHandle setName(Component component) {
            if (component != null) {
                bar.setName(component);
            }
            return this;
        }

        /**
         * Hides the bar from every viewer and swallows any error; the handle has no other cleanup.
         */
        public void close() {
            try {
                bar.removeAllPlayers();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Each bar gets a fresh random UUID. A null title becomes empty text, and a null color or
     * overlay falls back to WHITE or PROGRESS. The bar has no viewers until addPlayer is called.
     */
    public static BossBarHandle createBossBar(String title, net.minecraft.world.BossEvent.BossBarColor color,
                                              net.minecraft.world.BossEvent.BossBarOverlay overlay) {
        net.minecraft.server.level.ServerBossEvent bar = new net.minecraft.server.level.ServerBossEvent(
                java.util.UUID.randomUUID(),
                Component.literal(title == null ? "" : title),
                color == null ? net.minecraft.world.BossEvent.BossBarColor.WHITE : color,
                overlay == null ? net.minecraft.world.BossEvent.BossBarOverlay.PROGRESS : overlay);
        return new BossBarHandle(bar);
    }

    // Pulls nearby living entities toward the center, harder the closer they are.
    public static void pushOutward(ServerLevel level, Vec3 center, double radius, double magnitude) {
        // Does nothing for a null level or center, or for a radius that is not positive.
        if (level == null || center == null || radius <= 0.0) {
            return;
        }
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        double radiusSqr = radius * radius;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, e -> !e.isRemoved())) {
            Vec3 toCenter = center.subtract(living.position());
            double distSqr = toCenter.lengthSqr();
            // The box query returns a cube, and the distSqr check trims it to a sphere. Entities
            // within 0.01 blocks of the center are skipped, because a len near zero would blow up
            // the scale.
            if (distSqr > radiusSqr || distSqr < 1.0E-4) {
                continue;
            }
            double len = Math.sqrt(distSqr);
            // Dividing by len normalises the direction, so the added speed is magnitude /
            // max(distSqr, 0.5). With magnitude 1, an entity 2 blocks away gets 0.25. Inside about
            // 0.71 blocks the 0.5 floor caps the speed at 2.0. A negative magnitude pushes
            // entities away instead.
            double scale = magnitude / Math.max(distSqr, 0.5) / len;
            living.addDeltaMovement(toCenter.scale(scale));
            living.syncVelocity = true;
        }
    }

    /**
     * Swirls living entities around center with a tangential push plus a radial component, both
     * stronger near the middle, and an optional upward lift. Distance is measured horizontally
     * only. The search box reaches 1.6 times radius above the center but only radius below it.
     */
    public static void shockwave(ServerLevel level, Vec3 center, double radius, double horizontal, double side, double lift) {
        if (level == null || center == null || radius <= 0.0) {
            return;
        }
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius * 1.6, center.z + radius);
        java.util.List<LivingEntity> live = level.getEntitiesOfClass(LivingEntity.class, box, e -> !e.isRemoved());
        for (LivingEntity living : live) {
            double dx = living.getX() - center.x;
            double dz = living.getZ() - center.z;
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            if (horizontalDist > radius || horizontalDist < 1.0E-3) {
                continue;
            }
            // Attenuation runs from 1 at the center to 0 at the rim.
            double attenuation = 1.0 - horizontalDist / radius;

            // Worked example: radius 10, an entity 5 blocks east (dx=5, dz=0), horizontal 1.0,
            // side 0.4 and lift 0.6. Attenuation is 0.5, mainHoriz 0.675, sideHoriz 0.26 and perp
            // (0, 1). That gives vx -0.26, vz 0.675 and vy 0.3.
            double mainHoriz = horizontal * (0.35 + 0.65 * attenuation);
            double sideHoriz = side * (0.30 + 0.70 * attenuation);
            double perpX = -dz / horizontalDist;
            double perpZ =  dx / horizontalDist;
            // The perpendicular (-dz, dx) gives the swirl. Subtracting the outward unit vector
            // times sideHoriz draws entities inward when side is positive.
            double vx = perpX * mainHoriz - dx / horizontalDist * sideHoriz;
            double vz = perpZ * mainHoriz - dz / horizontalDist * sideHoriz;
            // Lift applies only where attenuation exceeds 0.35, that is, within the inner 65% of
            // the radius.
            double vy = attenuation > 0.35 ? lift * attenuation : 0.0;
            Vec3 delta = living.getDeltaMovement().add(vx, vy, vz);
            double horizSpeed = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            final double maxDzdh = 0.9;
            // Horizontal speed, including the entity's existing motion, is scaled down to at most
            // 0.9 with its direction kept, e.g. 1.8 is halved. Vertical speed is then capped at
            // 0.55.
            if (horizSpeed > maxDzdh) {
                double down = maxDzdh / horizSpeed;
                delta = new Vec3(delta.x * down, delta.y, delta.z * down);
            }
            if (delta.y > 0.55) {
                delta = new Vec3(delta.x, 0.55, delta.z);
            }
            living.setDeltaMovement(delta);
            // While moving down, fall distance shrinks by three quarters of the downward speed and
            // is floored at 0, which lowers the fall damage built up so far.
            if (delta.y < 0.0) {
                living.fallDistance = Math.max(0.0, living.fallDistance + delta.y * 0.75);
            }
            // Non-players are flagged on every call; players only on ticks where tickCount is a
            // multiple of 4.
            if (!(living instanceof ServerPlayer) || (living.tickCount & 3) == 0) {
                living.syncVelocity = true;
            }
        }
    }

    /**
     * The result lies in [min, max) because nextDouble never returns 1. If min is greater than
     * max, the range is simply reversed.
     */
    public static double randomBetween(double min, double max) {
        return min + threadRandom().nextDouble() * (max - min);
    }

    /**
     * The radius is uniform rather than area-weighted, so points bunch toward the inner edge. y
     * stays at center.y.
     */
    public static Vec3 randomPointInRing(Vec3 center, double innerRadius, double outerRadius) {
        double angle = threadRandom().nextDouble() * Math.PI * 2.0;
        double radius = innerRadius + threadRandom().nextDouble() * (outerRadius - innerRadius);
        return new Vec3(center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius);
    }

    /**
     * When no candidate passes, falls back to center raised by the first y offset, or to center
     * itself when no offsets are given.
     */
    public static Vec3 findSpawnPosOrDefault(ServerLevel level, EntityType<?> type, Vec3 center,
                                             double minRadius, double maxRadius, boolean requiresFloor, double... yOffsets) {
        Vec3 spawn = findSpawnPos(level, type, center, minRadius, maxRadius, requiresFloor, yOffsets);
        double yOff = yOffsets.length > 0 ? yOffsets[0] : 0.0;
        return spawn != null ? spawn : new Vec3(center.x, center.y + yOff, center.z);
    }

    /**
     * Tries 16 random points in the ring between minRadius and maxRadius, and at each point tries
     * every y offset in order. It returns the first candidate that passes all checks, or null if
     * none does. A candidate passes when the entity's spawn box is free of collisions and liquid,
     * and has a solid collision shape under it when requiresFloor is set. It must also be visible
     * from 1.2 blocks above center through block colliders, with fluids ignored. Any exception
     * discards just that candidate.
     */
    public static Vec3 findSpawnPos(ServerLevel level, EntityType<?> type, Vec3 center,
                                    double minRadius, double maxRadius, boolean requiresFloor,
                                    double... yOffsets) {
        if (yOffsets.length == 0) {
            // Only the local array is replaced, so a call with no offsets behaves as a single
            // offset of 0.
            yOffsets = new double[]{0.0};
        }
        Vec3 eye = center.add(0.0, 1.2, 0.0);
        // The sight line aims at half the entity height above the feet, capped at one block, e.g.
        // 0.9 for a mob 1.8 blocks tall.
        double footprint = Math.min(1.0, type.getHeight() * 0.5);
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = threadRandom().nextDouble() * Math.PI * 2.0;
            double radius = minRadius + threadRandom().nextDouble() * (maxRadius - minRadius);
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            for (double yOff : yOffsets) {
                double y = center.y + yOff;
                try {
                    net.minecraft.world.phys.AABB box = type.getSpawnAABB(x, y, z);
                    if (!level.noCollision(box) || level.containsAnyLiquid(box)) {
                        continue;
                    }
                    if (requiresFloor) {
                        // Subtracting 0.01 picks the block under the feet, e.g. y=64.0 checks
                        // block 63 rather than 64.
                        BlockPos below = BlockPos.containing(x, y - 0.01, z);
                        net.minecraft.world.phys.shapes.VoxelShape shape =
                                level.getBlockState(below).getCollisionShape(level, below);
                        if (shape.isEmpty()) {
                            continue;
                        }
                    }
                    Vec3 target = new Vec3(x, y + footprint, z);
                    net.minecraft.world.phys.HitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                            eye, target,
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE,
                            net.minecraft.world.phys.shapes.CollisionContext.empty()));
                    if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                        continue;
                    }
                    return new Vec3(x, y, z);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Repeatedly removes a trailing " (...)" group and trims, e.g. "Alex (mod) (vip)" becomes
     * "Alex". It stops when no " (" appears after the first character, so "(vip)" is returned
     * unchanged. Null gives an empty string.
     */
    public static String stripTrailingParens(String displayName) {
        if (displayName == null) {
            return "";
        }
        String result = displayName.trim();
        while (result.endsWith(")")) {
            int open = result.lastIndexOf(" (");
            if (open <= 0) break;
            result = result.substring(0, open).trim();
        }
        return result;
    }

    public static String toMention(String displayName) {
        String stripped = stripTrailingParens(displayName);
        while (stripped.startsWith("@")) {
            stripped = stripped.substring(1).trim();
        }
        return stripped.isEmpty() ? "" : "@" + stripped;
    }

    /**
     * Distance is uniform rather than square-rooted, so points cluster toward the center.
     */
    public static Vec3 randomPointInDisc(Vec3 center, double radius) {
        double angle = threadRandom().nextDouble() * Math.PI * 2.0;
        double distance = threadRandom().nextDouble() * radius;
        return new Vec3(center.x + Math.cos(angle) * distance, center.y, center.z + Math.sin(angle) * distance);
    }
}
