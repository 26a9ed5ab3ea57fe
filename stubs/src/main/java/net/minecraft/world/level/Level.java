/* Stand-in for Minecraft's Level: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A map of positions to block states over flat default ground (bedrock at -64, dirt -63..-62,
 * grass at -61, air above), with block entities and a list of entities. Explosions and sounds are
 * recorded in lists.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld"), NETHER = dimension("the_nether"), END = dimension("the_end");

    public enum ExplosionInteraction { NONE, MOB, TNT }

    public record PlayedSound(Vec3 pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    public final List<Entity> entities = new ArrayList<>();
    public final List<Explosion> explosions = new ArrayList<>();
    public final List<PlayedSound> sounds = new ArrayList<>();
    protected final WeatherData weatherData = new WeatherData();
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    private final RegistryAccess registryAccess = new RegistryAccess() {};
    protected int topSetY = -61;
    protected long gameTime;
    public int skyFlashTime;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace(name));
    }

    /** The blocks of a flat generator's layers, bottom up from the lowest y; null for the flat default. */
    protected java.util.List<net.minecraft.world.level.block.Block> layers;

    /** The default ground at height y. */
    public static BlockState flatGround(int y) {
        return (y == -64 ? Blocks.BEDROCK : y == -63 || y == -62 ? Blocks.DIRT : y == -61 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
    }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Fixed at false, whereas Minecraft's client-side levels return true.
     */
    public boolean isClientSide() { return false; }
    public DamageSources damageSources() { return damageSources; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public long getGameTime() { return gameTime; }
    public boolean isRaining() { return weatherData.isRaining(); }
    public boolean isThundering() { return weatherData.isThundering(); }
    public void setSkyFlashTime(int ticks) { skyFlashTime = ticks; }
    public abstract long getOverworldClockTime();
    /**
     * Every dimension spans y -64 to 319 here, while Minecraft takes the range from the dimension
     * type, so its Nether and End span 0 to 255.
     */
    public int getMinY() { return -64; }
    public int getHeight() { return 384; }

    /** This level's ground at height y: the flat default, or the layers its flat generator was given. */
    public BlockState ground(int y) {
        if (layers == null) return flatGround(y);
        int i = y - getMinY();
        return (i >= 0 && i < layers.size() ? layers.get(i) : Blocks.AIR).defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : ground(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Stores the state (dropping entries equal to the ground) and makes or drops the block entity. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored, so no neighbour updates or client notifications follow;
        // Minecraft chooses these by the flag bits, 3 in setBlockAndUpdate.
        BlockState old = getBlockState(pos);
        if (pos.getY() < getMinY() || pos.getY() > getMaxY() || old == state) return false;
        BlockPos key = pos.immutable();
        if (state == ground(key.getY())) blocks.remove(key);
        else blocks.put(key, state);
        topSetY = Math.max(topSetY, key.getY());
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock block) blockEntities.put(key, block.newBlockEntity(key, state));
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Replaces a non-air block with air; the stand-in drops no items. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    /** One above the highest block of the column that counts for the heightmap type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = topSetY; y >= getMinY(); y--) {
            if (type.blocks(getBlockState(pos.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    public boolean noCollision(AABB box) {
        // Each block cell the box touches counts whole: a box from x 0 to 1 reaches the cell at x
        // 1, so a solid block there reports a collision, where Minecraft intersects the box with
        // the shapes and finds none for faces that only touch.
        return !anyBlock(box, (state, pos) -> !state.getCollisionShape(this, pos).isEmpty());
    }

    public boolean containsAnyLiquid(AABB box) {
        return anyBlock(box, (state, pos) -> !state.getFluidState().isEmpty());
    }

    private boolean anyBlock(AABB box, java.util.function.BiPredicate<BlockState, BlockPos> test) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (test.test(getBlockState(pos), pos)) return true;
        }
        return false;
    }

    /** Walks the ray in tenths of a block and stops in the first block the context stops at. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 ray = context.to.subtract(context.from);
        // Sampling every tenth of a block can skip a block's corner, and the hit location is the
        // first sample inside the block, not the point on its face that Minecraft's exact
        // traversal gives.
        int steps = (int) Math.ceil(ray.length() * 10);
        BlockPos last = BlockPos.containing(context.from);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = steps == 0 ? context.from : context.from.add(ray.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            if (i > 0 && pos.equals(last)) continue;
            if (context.stopsAt(this, pos)) return new BlockHitResult(at, facing(last.getX() - pos.getX(), last.getY() - pos.getY(), last.getZ() - pos.getZ()), pos, false);
            last = pos;
        }
        return BlockHitResult.miss(context.to, facing(-ray.x, -ray.y, -ray.z), BlockPos.containing(context.to));
    }

    private static Direction facing(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        return ax >= ay && ax >= az ? (dx > 0 ? Direction.EAST : Direction.WEST) : ay >= az ? (dy > 0 ? Direction.UP : Direction.DOWN) : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Adds the entity to the list and fires Fabric's entity load event. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, (ServerLevel) this);
        return true;
    }

    /** The entities not removed and still in this level, as a copy that may be changed while iterating. */
    public List<Entity> getAllEntities() {
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        return new ArrayList<>(entities);
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            AABB b = e.getBoundingBox();
            if (type.isInstance(e) && b.minX < box.maxX && b.maxX > box.minX && b.minY < box.maxY && b.maxY > box.minY
                    && b.minZ < box.maxZ && b.maxZ > box.minZ && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /**
     * The sound is only recorded and no player hears it, unlike Minecraft, which sends it to
     * nearby players.
     */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record(sounds, new PlayedSound(new Vec3(x, y, z), sound, source, volume, pitch));
    }

    /** Adds to a record list that keeps the latest 1000 entries. */
    protected static <T> void record(List<T> list, T entry) {
        if (list.size() >= 1000) list.remove(0);
        list.add(entry);
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    /**
     * Records the explosion; unless the interaction is NONE, blocks within the radius with a blast
     * resistance under 1200 become air. Entities within twice the radius that do not ignore it are
     * pushed away and living ones take damage, both falling off with distance.
     */
    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Vec3 center = new Vec3(x, y, z);
        Explosion explosion = new Explosion(source, center, radius, fire, interaction, new ArrayList<>());
        explosions.add(explosion);
        // MOB and TNT are treated alike and the fire flag is only recorded, while Minecraft lets
        // the mob-griefing rule govern MOB explosions and sets fires when the flag is on.
        if (interaction != ExplosionInteraction.NONE) {
            int r = (int) Math.ceil(radius);
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(x - r, y - r, z - r), BlockPos.containing(x + r, y + r, z + r))) {
                BlockState state = getBlockState(pos);
                if (!state.isAir() && !state.liquid() && state.getBlock().getExplosionResistance() < 1200
                        && Vec3.atCenterOf(pos).distanceTo(center) <= radius) setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        double reach = radius * 2;
        for (Entity e : getEntities(null, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach))) {
            Vec3 away = e.position().subtract(center);
            double distance = away.length();
            if (distance > reach || e.ignoreExplosion(explosion)) continue;
            double impact = 1 - distance / reach;
            explosion.hit().add(e);
            if (distance > 0) e.push(away.x / distance * impact, away.y / distance * impact, away.z / distance * impact);
            // Damage here is impact × radius × 4, e.g. 8 for radius 4 at half reach (impact 0.5),
            // with no check for blocks in between; Minecraft also scales damage by how much of the
            // entity the blast can reach.
            if (e instanceof LivingEntity living) living.hurtServer((ServerLevel) this, damageSources.generic(), (float) (impact * radius * 4));
        }
    }
}
