/* Stand-in for Minecraft's Entity: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps type, level, position, rotation, motion, tags, name, riders and removal; no physics. */
public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED }

    private static int nextId = 1;
    private final EntityType<?> type;
    private Level level;
    private final int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.create();
    private double x, y, z;
    private float yRot, xRot, yHeadRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, glowingTag, noGravity, silent, invulnerable, shiftKeyDown;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    public boolean syncVelocity, needsSync, horizontalCollision;
    public double fallDistance;
    public int tickCount, invulnerableTime;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }

    /**
     * This only counts ticks, unlike Minecraft, where ticking also moves the entity by its motion
     * and applies gravity and fire, so setDeltaMovement never changes the position here.
     */
    public void tick() { tickCount++; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockY() { return (int) Math.floor(y); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public float getBbHeight() { return type.getHeight(); }
    public AABB getBoundingBox() { return type.getSpawnAABB(x, y, z); }
    /**
     * Every type gets 0.85 of its box height, while Minecraft gives some types, such as the
     * standing player at 1.62, their own eye height.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    /**
     * The partial tick is ignored, unlike Minecraft, which blends the previous and current values
     * for a frame.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getViewYRot(float partialTick) { return getYRot(); }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public Vec3 getLookAngle() {
        double yr = Math.toRadians(yRot), xr = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yr) * Math.cos(xr), -Math.sin(xr), Math.cos(yr) * Math.cos(xr));
    }

    public Direction getDirection() {
        return switch (Math.floorMod(Math.round(yRot / 90f), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        // Unlike Minecraft, neither angle is wrapped into -180 to 180, so yaw can come out as low
        // as -270.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        setYHeadRot(getYRot());
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }
    public void resetFallDistance() { fallDistance = 0; }

    /** Moves the entity and its riders, each standing on top of its vehicle. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        // Each rider is placed exactly at its vehicle's box height, not at Minecraft's per-type
        // riding attachment offset.
        getIndirectPassengersStream().forEach(p -> p.setPos(p.vehicle.x, p.vehicle.y + p.vehicle.getBbHeight(), p.vehicle.z));
    }

    /**
     * The relatives and resetCamera arguments are ignored and the result is always true; on a
     * level change the same object is added to the target level, where Minecraft creates a copy
     * there and removes the original.
     */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        teleportTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        if (to != level) {
            level = to;
            to.addFreshEntity(this);
        }
        return true;
    }

    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    /**
     * Worked out from the block just below the feet, while Minecraft keeps a flag that movement
     * sets.
     */
    public boolean onGround() { return !level.getBlockState(BlockPos.containing(x, y - 0.01, z)).isAir(); }
    public boolean isInWater() { return level.getBlockState(blockPosition()).is(Blocks.WATER); }
    public boolean isUnderWater() { return level.getBlockState(BlockPos.containing(x, y + getEyeHeight(), z)).is(Blocks.WATER); }
    public boolean isInLava() { return level.getBlockState(blockPosition()).is(Blocks.LAVA); }
    /**
     * True whenever the level is raining, even under a roof; Minecraft checks rain at the entity's
     * own position.
     */
    public boolean isInWaterOrRain() { return isInWater() || level.isRaining(); }
    /**
     * Read from the block at the entity's position, while Minecraft tracks remaining fire ticks.
     */
    public boolean isOnFire() { return isInLava() || level.getBlockState(blockPosition()).is(Blocks.FIRE); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : Component.literal(type.toString()); }
    public void setGlowingTag(boolean glowing) { glowingTag = glowing; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setInvulnerableTime(int ticks) { invulnerableTime = ticks; }

    public boolean ignoreExplosion(Explosion explosion) { return false; }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) {
        removalReason = reason;
        stopRiding();
        ejectPassengers();
    }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public List<Entity> getPassengers() { return passengers; }
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }
    /**
     * Unlike Minecraft, force and sendEvent are ignored, and the only checks are against riding
     * itself or a rider of its own.
     */
    public boolean startRiding(Entity ride, boolean force, boolean sendEvent) {
        if (ride == this || ride.getRootVehicle() == this) return false;
        stopRiding();
        vehicle = ride;
        ride.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }
    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }
    public Stream<Entity> getIndirectPassengersStream() {
        return passengers.stream().flatMap(p -> Stream.concat(Stream.of(p), p.getIndirectPassengersStream()));
    }
    public Stream<Entity> getPassengersAndSelf() {
        return Stream.concat(passengers.stream().flatMap(Entity::getPassengersAndSelf), Stream.of(this));
    }
}
