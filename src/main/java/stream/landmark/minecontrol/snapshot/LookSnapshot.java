/*
 * Captures what the player is looking at and what lies around the view. The crosshair hit becomes
 * an exact target, and candidates come from a fan of block rays plus nearby visible living or item
 * entities. Each candidate records its distance, angular offset, signed side angle and a count of
 * water steps on the way. scan builds the snapshot with candidates sorted by angular offset. find
 * then resolves a spoken keyword and an optional modifier ("far", "near", "left", "right",
 * "water") against it. latest is a shared slot for the newest snapshot, which isFresh treats as
 * usable for 20 seconds.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LookSnapshot
{

    /**
     * One thing that can be referred to: scan fills pos for blocks or entity for entities, never
     * both. off is degrees from the view direction, side is a signed yaw offset where negative is
     * left, and water comes from countWaterAlong; the exact hit has all three at zero.
     */
    public record Target(String name, BlockPos pos, Entity entity, double dist, double off, double side, int water)
    {
        public boolean hasPos()
        {
            return this.pos != null;
        }

        public String getName()
        {
            return this.name;
        }

        public BlockPos getPos()
        {
            return this.pos;
        }

        public Entity getEntity()
        {
            return this.entity;
        }

        public double getDist()
        {
            return this.dist;
        }

        public double getOff()
        {
            return this.off;
        }

        public double getSide()
        {
            return this.side;
        }

        public int getWater()
        {
            return this.water;
        }
    }

    /**
     * Null when the crosshair points at nothing.
     */
    public final Target hit;
    /**
     * Ordered by ascending off, so the first entry is the one closest to the view direction.
     */
    public final List<Target> candidates;
    public final long timestampMillis;

    private LookSnapshot(long timestampMillis, Target hit, List<Target> candidates)
    {
        this.timestampMillis = timestampMillis;
        this.hit = hit;
        this.candidates = candidates;
    }

    /**
     * Volatile so a snapshot stored by one thread is seen by readers on another; scan itself never
     * assigns it.
     */
    public volatile static LookSnapshot latest = null;

    /**
     * Serves both as the length of each scan ray and as how far the player's bounding box is
     * inflated for the entity search.
     */
    private final static double SCAN_RANGE = 48;

    public static LookSnapshot scan(final Minecraft client)
    {
        final LocalPlayer player = client.player;
        final Level world = client.level;

        // No snapshot is possible outside a loaded world.
        if (player == null || world == null)
            return null;

        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        Target exact = null;
        final HitResult hit = client.hitResult;

        if (hit instanceof final EntityHitResult entityHit)
        {
            // Entity distance is measured from the player's position, while block distance below
            // is measured from the eye to the block centre.
            exact = new Target(entityId(entityHit.getEntity()), null, entityHit.getEntity(),
                    entityHit.getEntity().distanceTo(player), 0, 0, 0);
        }
        else if (hit instanceof final BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK)
        {
            exact = new Target(blockId(world.getBlockState(blockHit.getBlockPos())), blockHit.getBlockPos().immutable(), null,
                    Vec3.atCenterOf(blockHit.getBlockPos()).distanceTo(eye), 0, 0, 0);
        }

        final Map<String, List<Target>> surfaces = new HashMap<>();

        // Cast a fan of rays around the view direction, keeping up to four spread-out hits per surface kind
        for (int pitchOff = -30; pitchOff <= 30; pitchOff += 10)
        for (int yawOff = -60; yawOff <= 60; yawOff += 8)
        {
            // The loops cover 7 pitch offsets (-30 to 30 step 10) times 16 yaw offsets (-60 to 60
            // step 8), so 112 rays are cast per scan.
            final Vec3 direction = Vec3.directionFromRotation(player.getXRot() + pitchOff, player.getYRot() + yawOff);
            // Fluid.ANY lets rays stop on water or lava surfaces, so fluids become candidates too.
            final BlockHitResult ray = world.clip(new ClipContext(eye, eye.add(direction.scale(SCAN_RANGE)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));

            if (ray.getType() == HitResult.Type.BLOCK)
            {
                final BlockPos rayPos = ray.getBlockPos().immutable();
                final BlockState state = world.getBlockState(rayPos);
                // Fluid hits are keyed by fluid name with "flowing_" stripped, so flowing and
                // still water share the key "water".
                final String surface = state.getFluidState().isEmpty() ? blockId(state) : BuiltInRegistries.FLUID
                        .getKey(state.getFluidState().getType()).getPath().replace("flowing_", "");
                final List<Target> seen = surfaces.computeIfAbsent(surface, k -> new ArrayList<>());
                boolean close = false;

                for (final Target target : seen)
                {
                    // A hit within Manhattan distance 4 of an already kept hit of the same kind is
                    // dropped. For example, with stone kept at (10,64,0), a stone hit at (12,65,1)
                    // is at distance 4 and is skipped.
                    if (target.getPos().distManhattan(rayPos) < 5)
                    {
                        close = true;
                        break;
                    }
                }

                if (!close && seen.size() < 4)
                {
                    // off combines the ray's pitch and yaw offsets rather than measuring a true
                    // angle: pitch 10 and yaw 20 give sqrt(500), about 22.4. side is simply the
                    // yaw offset.
                    seen.add(new Target(surface, rayPos, null, ray.getLocation().distanceTo(eye),
                            Math.sqrt(pitchOff * pitchOff + yawOff * yawOff), yawOff,
                            countWaterAlong(world, player, Vec3.atCenterOf(rayPos))));
                }
            }
        }

        final List<Target> candidates = new ArrayList<>();

        // HashMap order is unspecified, but the sort at the end fixes the final order.
        for (final List<Target> perSurface : surfaces.values())
            candidates.addAll(perSurface);

        // The player itself is excluded, and only alive living or item entities are considered.
        final List<Entity> nearby = world.getEntities(player, player.getBoundingBox().inflate(SCAN_RANGE),
                entity -> entity.isAlive() && (entity instanceof LivingEntity || entity instanceof ItemEntity));

        for (final Entity entity : nearby)
        {
            // Vector from the eye to the middle of the entity's height.
            final Vec3 to = entity.position().add(0, entity.getBbHeight() * 0.5, 0).subtract(eye);
            // Angle in degrees between the view direction and the entity's centre
            final double off = Math.toDegrees(
                    Math.acos(Math.max(-1, Math.min(1, to.normalize().dot(look)))));

            // Entities more than 70 degrees off the view, or not in line of sight, are left out.
            if (off > 70 || !player.hasLineOfSight(entity))
                continue;

            // Signed horizontal angle relative to the player's yaw
            final double side = Mth.wrapDegrees(
                    Math.toDegrees(Math.atan2(to.z, to.x)) - 90 - player.getYRot());
            candidates.add(new Target(entityId(entity), null, entity, entity.distanceTo(player), off, side,
                    countWaterAlong(world, player, entity.position())));
        }

        // Blocks and entities are interleaved here purely by angular offset.
        candidates.sort(Comparator.comparingDouble(Target::getOff));
        // The wall-clock timestamp is what isFresh compares against.
        return new LookSnapshot(System.currentTimeMillis(), exact, candidates);
    }

    /** Counts the horizontal steps between the player and the target that have water near foot level. */
    static int countWaterAlong(final Level world, final LocalPlayer player, final Vec3 target)
    {
        final Vec3 from = player.position();
        final double span = Math.sqrt((target.x - from.x) * (target.x - from.x) + (target.z - from.z) * (target.z - from.z));
        int water = 0;

        // Samples at 1-block steps from 1.5 blocks out and stops before the last block, over
        // horizontal distance only. A span of 5 samples t = 1.5, 2.5 and 3.5; a span of 2.5 or
        // less, including zero, runs no step and returns 0.
        for (double t = 1.5; t < span - 1; t += 1.0)
        {
            final double x = from.x + (target.x - from.x) * t / span;
            final double z = from.z + (target.z - from.z) * t / span;
            // Checks are anchored to the lower of the two heights, so water below a target on a
            // slope is still found.
            final int baseY = (int) Math.floor(Math.min(from.y, target.y));

            // Four levels are tried, from one above baseY to two below; each step counts at most
            // once.
            for (int dy = 1; dy >= -2; dy--)
            {
                if (world.getFluidState(BlockPos.containing(x, baseY + dy, z)).is(FluidTags.WATER))
                {
                    water++;
                    break;
                }
            }
        }

        return water;
    }

    /**
     * Same lookup with no modifier, so the first match wins.
     */
    public Target find(final String keyword, final boolean needPos)
    {
        return this.find(keyword, needPos, null);
    }

    public Target find(final String keyword, final boolean needPos, final String modifier)
    {
        if (keyword == null)
            return null;

        final List<Target> pool = new ArrayList<>();

        if (keyword.equals("it"))
        {
            // For "it" the exact crosshair hit wins when there is no modifier and its kind (block
            // when needPos, entity otherwise) fits. Otherwise the pool is every candidate of that
            // kind, and the hit itself is not added.
            if (modifier == null && this.hit != null && this.hit.hasPos() == needPos)
                return this.hit;

            for (final Target candidate : this.candidates)
            {
                if (candidate.hasPos() == needPos)
                    pool.add(candidate);
            }
        }
        else
        {
            // For other keywords a matching hit goes first, followed by matching candidates in off
            // order; when needPos is set only targets with a position are pooled.
            if (this.hit != null && (!needPos || this.hit.hasPos()) && matches(this.hit, keyword))
                pool.add(this.hit);

            for (final Target candidate : this.candidates)
            {
                // contains uses record equality, so a candidate equal in all fields to one already
                // pooled is skipped.
                if ((!needPos || candidate.hasPos()) && matches(candidate, keyword) && !pool.contains(candidate))
                    pool.add(candidate);
            }
        }

        if (pool.isEmpty())
            return null;
        if (modifier == null)
            return pool.get(0);

        return switch (modifier)
        {
            // The orElse fallbacks cannot trigger, since the pool is known to be non-empty here.
            case "far" -> pool.stream().max(Comparator.comparingDouble(Target::getDist)).orElse(pool.get(0));
            case "near" -> pool.stream().min(Comparator.comparingDouble(Target::getDist)).orElse(pool.get(0));
            // Left is the most negative side and right the most positive; the exact hit sits at 0.
            case "left" -> pool.stream().min(Comparator.comparingDouble(Target::getSide)).orElse(pool.get(0));
            case "right" -> pool.stream().max(Comparator.comparingDouble(Target::getSide)).orElse(pool.get(0));
            case "water" ->
            {
                Target best = null;

                for (final Target target : pool)
                {
                    // Picks the target whose path crosses the most water steps, and on ties the
                    // earlier target in the pool stays. If none crosses water, the farthest target
                    // is used instead.
                    if (target.getWater() > 0 && (best == null || target.getWater() > best.getWater()))
                        best = target;
                }

                yield best != null ? best
                        : pool.stream().max(Comparator.comparingDouble(Target::getDist)).orElse(pool.get(0));
            }
            // An unrecognised modifier behaves like no modifier.
            default -> pool.get(0);
        };
    }

    public boolean isFresh()
    {
        // A snapshot counts as fresh for 20 seconds after scan.
        return System.currentTimeMillis() - this.timestampMillis < 20_000;
    }

    static boolean matches(final Target target, final String keyword)
    {
        // Entities match by substring of their id or by class for the words "animal" and "mob";
        // blocks and fluids go through matchesCategory.
        if (target.getEntity() != null)
        {
            return target.getName().contains(keyword) || keyword.equals("animal") && target.getEntity() instanceof Animal
                    || keyword.equals("mob") && target.getEntity() instanceof Monster;
        }

        return matchesCategory(target.getName(), keyword);
    }

    /**
     * Maps spoken words to block id rules. For example, "diamond" matches "deepslate_diamond_ore"
     * but not "diamond_block", and "block" matches everything. Unlisted words fall back to a
     * substring test on the lowercased id.
     */
    public static boolean matchesCategory(String id, String keyword)
    {
        final String lower = id.toLowerCase(Locale.ROOT);

        return switch (keyword)
        {
            case "ore" -> lower.endsWith("_ore");
            case "diamond", "iron", "gold", "coal", "copper", "emerald", "redstone", "lapis" ->
                    lower.contains(keyword) && lower.endsWith("_ore");
            case "log", "tree", "wood", "trunk" ->
                    lower.endsWith("_log") || lower.endsWith("_wood") || lower.endsWith("_stem");
            case "leaves", "leaf" -> lower.contains("leaves");
            case "table" -> lower.contains("table");
            case "stone", "rock" -> lower.equals("stone") || lower.equals("cobblestone") || lower.contains("deepslate")
                    || lower.equals("andesite") || lower.equals("diorite") || lower.equals("granite");
            case "grass" -> lower.equals("grass_block") || lower.contains("grass");
            case "shore", "land", "island" -> lower.equals("grass_block") || lower.equals("sand") || lower.equals("dirt");
            case "block" -> true;
            default -> lower.contains(keyword);
        };
    }

    static String blockId(final BlockState state)
    {
        // Registry path without namespace, such as "oak_log".
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }

    static String entityId(final Entity entity)
    {
        // Dropped items are named after the item they carry, so a dropped diamond is "diamond" and
        // matches that keyword by substring.
        if (entity instanceof final ItemEntity item)
        {
            return BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath();
        }

        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
    }

    public String summary()
    {
        // Names are deduplicated in insertion order: the hit first, then candidates by off. The
        // size check runs before each add, so at most 14 names are returned.
        final LinkedHashSet<String> names = new LinkedHashSet<>();

        if (this.hit != null)
            names.add(this.hit.getName().replace('_', ' '));

        for (final Target candidate : this.candidates)
        {
            if (names.size() >= 14)
                break;

            names.add(candidate.getName().replace('_', ' '));
        }

        return String.join(", ", names);
    }

    public static String describe(final Target target)
    {
        // Underscores become spaces, so "oak_log" reads as "the oak log".
        return "the " + target.getName().replace('_', ' ');
    }
}
