/*
 * Gives marked cobblestone to players who cannot get out of a spot, and carries the mark through
 * placing and breaking. tick runs on the server tick. Every CHECK_INTERVAL ticks it calls
 * isSafeSpot for each player, counts strikes and calls giveGift, which tags the stack through
 * tagGift. trackStack records placed gift cells per dimension, markBrokenGiftSpot queues a break
 * at one of them in pendingDrops, and convertDrop re-tags the cobblestone item that spawns there.
 * tick clears pendingDrops first thing, so a drop must spawn before the next tick call to be
 * matched. All state is static and is reset when tick is handed a different server instance.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gives a stack of marked cobblestone to a player who is stuck: nothing within reach can be broken
 * and no solid block is carried to build out with. Placed gift blocks are tracked, so the drop of a
 * broken one keeps the mark.
 */
public final class EscapeGift {

    /** The size of one escape stack, in cobblestone. */
    public static final int GIFT_STACK_SIZE = 32;

    /** How often, in ticks, players are checked. */
    static final int CHECK_INTERVAL = 20;

    /** How many consecutive stuck checks a player must accumulate before a gift is considered. */
    static final int STRIKES_REQUIRED = 3;

    /** Minimum tick gap between two gifts to the same player. One minute. */
    static final long COOLDOWN_TICKS = 1200L;

    /** Half-width of the box the flood search walks, in blocks around the player's feet. */
    static final int MAX_SEARCH_RADIUS = 6;

    /** Cap on how many positions the search will look at, so one cannot run away on a wide gap. */
    private static final int MAX_VISITED = 512;

    /** Farthest the search follows a drop down to a ledge below. */
    private static final int MAX_DROP_DEPTH = 16;

    /** The custom-data marker of a gift stack. */
    private static final String GIFT_TAG = "minecontrol_escape_gift";

    private EscapeGift() {
    }

    /**
     * Holds the last server seen by tick; it is null until the first call, so the first tick
     * always takes the reset branch, which has no effect on empty maps.
     */
    private static MinecraftServer server;

    /** Consecutive stuck checks so far, per player. */
    private static final Map<UUID, Integer> strikes = new HashMap<>();

    /** The tick of the last gift to each player. */
    private static final Map<UUID, Long> lastGiftTick = new HashMap<>();

    /** Positions of placed gift blocks, per dimension. */
    private static final List<PendingDrop> pendingDrops = new ArrayList<>();

    /** Positions of placed gift blocks, per dimension. */
    private static final Map<String, Set<Long>> giftPositions = new HashMap<>();

    /** A broken gift spot waiting to be matched with the item it dropped, in the level it broke in. */
    record PendingDrop(ServerLevel level, BlockPos pos) {
        public ServerLevel level() {
            return level;
        }

        public BlockPos pos() {
            return pos;
        }
    }

    /**
     * Runs the check every {@link #CHECK_INTERVAL} ticks and gives a gift to a player found stuck
     * {@link #STRIKES_REQUIRED} checks in a row, at most once per {@link #COOLDOWN_TICKS}.
     *
     * @param miningActive whether the feature is on; when off, strike counts are cleared
     */
    public static void tick(MinecraftServer server, boolean miningActive) {
        // Pending breaks live only until the next tick call, so convertDrop can match only item
        // entities that spawn between a break and this line, and an entry that never meets its
        // drop does not pile up.
        pendingDrops.clear();
        // A different server instance means the UUIDs, cooldown ticks and positions held here were
        // recorded against another server's getTickCount and levels, so all three maps are emptied
        // before use.
        if (server != EscapeGift.server) {
            EscapeGift.server = server;
            strikes.clear();
            lastGiftTick.clear();
            giftPositions.clear();
        }
        // With the feature off, only the strike counts are cleared; cooldowns and tracked gift
        // cells are kept, so switching back on does not allow an early second gift.
        if (!miningActive) {
            strikes.clear();
            return;
        }
        long now = server.getTickCount();
        // Checks land on ticks 0, 20, 40 and so on; the other 19 ticks of each second return here.
        if (now % CHECK_INTERVAL != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            final UUID id = player.getUUID();
            boolean safe;
            try {
                // A true result from isSafeSpot is the stuck case that earns a strike.
                safe = isSafeSpot(player);
            } catch (Throwable t) {
                // A check that fails counts as not stuck.
                safe = false;
            }
            // Any check that finds a way out resets the run, so the strikes must come from
            // consecutive checks.
            if (!safe) {
                strikes.remove(id);
                continue;
            }
            // merge starts the count at 1 and adds 1 per stuck check. Stuck at ticks 20, 40 and 60
            // gives 1, 2 and 3, so the gift is first considered at tick 60, forty ticks after the
            // first stuck check.
            int count = strikes.merge(id, 1, Integer::sum);
            if (count < STRIKES_REQUIRED) {
                continue;
            }
            Long last = lastGiftTick.get(id);
            // Example: a gift at tick 1000 blocks another until tick 2200, where 2200 - 1000
            // equals COOLDOWN_TICKS and this test fails.
            if (last != null && now - last < COOLDOWN_TICKS) {
                // Waits out the cooldown with its count intact, so the next check may pay out.
                continue;
            }
            giveGift(player);
            lastGiftTick.put(id, now);
            // Clearing the count after a gift means another gift needs three fresh stuck checks as
            // well as the expired cooldown.
            strikes.remove(id);
        }
    }

    /**
     * Whether the player is stuck: standing on the ground without a solid block to place, and no
     * cell reachable on foot within {@link #MAX_SEARCH_RADIUS} has a block near it that the player
     * can break.
     */
    static boolean isSafeSpot(ServerPlayer player) {
        // These states are ruled out before any block is read, so none of them can ever earn a
        // strike.
        if (!player.isAlive()
                || player.isCreative()
                || player.isSpectator()
                || player.isSleeping()
                || player.isPassenger()
                || player.getAbilities().flying
                || player.isFallFlying()) {
            return false;
        }
        // The flood search starts from a standing cell, so a player in the air, in water or lava,
        // or on a climbable block is never counted as stuck.
        if (!player.onGround() || player.isInWater() || player.isInLava() || player.onClimbable()) {
            return false;
        }
        if (holdsPlaceableBlock(player)) {
            // A player with a solid block can build out.
            return false;
        }
        ServerLevel level = player.level();
        BlockPos feet = player.blockPosition();
        // The feet cell must pass the same standing test as every later cell; otherwise the search
        // would begin from a cell it could not itself reach.
        if (!isStandable(level, feet)) {
            return false;
        }
        // How high above each visited cell a block can still be reached: floor(eye height + block
        // interaction range) - 1, clamped to 2..8. With eye height 1.62 and range 4.5 this is
        // floor(6.12) - 1 = 5.
        int swingHeight = Math.max(2,
                Math.min(8, (int) Math.floor(player.getEyeHeight() + player.blockInteractionRange()) - 1));
        // Breadth-first search over standing cells, keyed by BlockPos.asLong, so a cell is queued
        // at most once.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(feet);
        visited.add(feet.asLong());
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            // Reaching 6 blocks sideways in x or z, or 6 blocks up, means the player can walk
            // away, so the spot is not stuck. Depth is not bounded here; downward paths are
            // limited only by MAX_DROP_DEPTH per step and by the MAX_VISITED cap.
            if (Math.abs(pos.getX() - feet.getX()) >= MAX_SEARCH_RADIUS
                    || Math.abs(pos.getZ() - feet.getZ()) >= MAX_SEARCH_RADIUS
                    || pos.getY() - feet.getY() >= MAX_SEARCH_RADIUS) {
                return false;
            }
            // One breakable block in reach from any reachable cell is enough to dig out, so the
            // whole search ends as not stuck.
            if (hasBreakableAbove(level, player, pos, swingHeight)) {
                return false;
            }
            // For each horizontal neighbour, three kinds of step are tried in order: a level walk,
            // a one-block step up, and a drop.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.relative(dir);
                BlockPos step = null;
                if (isStandable(level, next)) {
                    step = next;
                } else if (isOpen(level, pos.above(2)) && isStandable(level, next.above())) {
                    step = next.above();
                } else if (isOpen(level, next) && isOpen(level, next.above())) {
                    BlockPos down = next;
                    for (int i = 0; i < MAX_DROP_DEPTH && isOpen(level, down.below()); i++, down = down.below()) {
                    }
                    if (isStandable(level, down)) {
                        step = down;
                    }
                }
                // visited.add returns false for a cell already seen, which skips it without
                // queueing it again.
                if (step == null || !visited.add(step.asLong())) {
                    continue;
                }
                // More than 512 distinct standing cells is judged a wide open area and ends the
                // search as not stuck.
                if (visited.size() > MAX_VISITED) {
                    return false;
                }
                queue.add(step);
            }
        }
        // The queue emptied inside the box with no breakable block and no way out found, so the
        // player is stuck.
        return true;
    }

    /**
     * Whether the player could break the block under this cell, a block beside the column above it
     * up to {@code swingHeight}, or the first solid block over it.
     */
    private static boolean hasBreakableAbove(ServerLevel level, ServerPlayer player, BlockPos pos, int swingHeight) {
        // The floor under the cell is tried first, since digging down is one way out.
        if (isBreakable(level, player, pos.below())) {
            return true;
        }
        // dy 0 and 1 are the body cells, open by isStandable, so only their four side neighbours
        // matter; from dy 2 up, the first solid cell is the ceiling. With swingHeight 5 and open
        // air overhead, six layers of four side blocks are checked.
        for (int dy = 0; dy <= swingHeight; dy++) {
            BlockPos cell = pos.above(dy);
            if (dy >= 2 && !isOpen(level, cell)) {
                // The first solid block overhead ends the column.
                return isBreakable(level, player, cell);
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (isBreakable(level, player, cell.relative(dir))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A block counts as breakable when it has collision, its destroy speed is not negative, and it
     * either drops without a tool or some inventory slot holds a correct tool.
     */
    private static boolean isBreakable(ServerLevel level, ServerPlayer player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getCollisionShape(level, pos).isEmpty()) {
            return false;
        }
        if (state.getDestroySpeed(level, pos) < 0f) {
            // Unbreakable blocks such as bedrock.
            return false;
        }
        if (!state.requiresCorrectToolForDrops()) {
            return true;
        }
        Inventory inventory = player.getInventory();
        // Every slot is scanned, not only the hotbar, so a correct tool anywhere in the inventory
        // counts.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.isCorrectToolForDrops(state)) {
                return true;
            }
        }
        return false;
    }

    /** No collision shape and no fluid. */
    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    /**
     * A cell is standable when the feet and head cells are open and the block below has any
     * collision shape.
     */
    private static boolean isStandable(ServerLevel level, BlockPos feet) {
        return isOpen(level, feet)
                && isOpen(level, feet.above())
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty();
    }

    /** Whether the player carries a {@link BlockItem} whose block has a collision shape. */
    static boolean holdsPlaceableBlock(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) {
                continue;
            }
            try {
                // The shape is read from the block's default state at the origin of an empty
                // world, so it ignores shapes that depend on state or neighbours; blocks such as
                // flowers or torches have none and are skipped.
                if (blockItem.getBlock().defaultBlockState()
                        .getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                        .isEmpty()) {
                    continue;
                }
            } catch (Throwable t) {
                // Assumed solid when the shape cannot be read.
            }
            return true;
        }
        return false;
    }

    private static void giveGift(ServerPlayer player) {
        // A new stack is built for each gift and tagged before it is added, so every item that
        // lands in the inventory or on the ground already carries the mark.
        ItemStack stack = new ItemStack(Items.COBBLESTONE, GIFT_STACK_SIZE);
        tagGift(stack);
        // Into the inventory; whatever does not fit is dropped at the player.
        if (!player.getInventory().add(stack) || !stack.isEmpty()) {
            ItemEntity drop = player.drop(stack, false, Prediction.PREDICTED);
            if (drop != null) {
                // With no pickup delay, the player can collect the drop at once.
                drop.setNoPickUpDelay();
                // Only this player can pick it up.
                drop.setTarget(player.getUUID());
            }
        }
        // A null player sends the sound to everyone nearby. The pitch is ((r1 - r2) * 0.7 + 1) * 2
        // with r1 and r2 in 0..1, so it falls between about 0.6 and 3.4, at volume 0.2.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2f,
                ((player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.7f + 1.0f) * 2.0f);
        // Pushes the changed slots to the client right away.
        player.containerMenu.broadcastChanges();
    }

    private static void tagGift(ItemStack stack) {
        // Sets a boolean under GIFT_TAG in the stack's custom data component, alongside any keys
        // already there.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(GIFT_TAG, true));
    }

    /** Whether a stack carries the gift marker. */
    public static boolean isGift(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data, or without the key, reads as not a gift.
        return data != null && data.copyTag().getBooleanOr(GIFT_TAG, false);
    }

    private static String dimensionKey(Level level) {
        // The dimension key in string form indexes giftPositions, so each dimension has its own
        // set of cells.
        return level.dimension().toString();
    }

    /** Remembers, or forgets, a cell by whether the stack there is a gift. */
    public static void trackStack(Level level, BlockPos pos, ItemStack stack) {
        // Only the server side keeps gift cells.
        if (level.isClientSide()) {
            return;
        }
        // A non-gift stack at a cell forgets that cell, so a gift cell reused for another block
        // stops being tracked.
        if (isGift(stack)) {
            giftPositions.computeIfAbsent(dimensionKey(level), k -> new HashSet<>()).add(pos.asLong());
        } else {
            Set<Long> set = giftPositions.get(dimensionKey(level));
            if (set != null) {
                set.remove(pos.asLong());
            }
        }
    }

    /**
     * Notes a block breaking in a tracked gift cell, so the drop it leaves can be recognised.
     * Breaking in any other cell is left alone.
     */
    public static void markBrokenGiftSpot(Level level, BlockPos pos) {
        // Client levels are ignored and only cells in the dimension's gift set are queued; the
        // cell stays tracked here, and removing it is left to untrackPos.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Set<Long> set = giftPositions.get(dimensionKey(level));
        if (set == null || !set.contains(pos.asLong())) {
            return;
        }
        // immutable() pins the position, because the caller may pass a mutable BlockPos that
        // changes after this returns.
        pendingDrops.add(new PendingDrop(serverLevel, pos.immutable()));
    }

    /** Forgets a tracked gift cell, returning whether one was there. */
    public static boolean untrackPos(Level level, BlockPos pos) {
        Set<Long> set = giftPositions.get(dimensionKey(level));
        // Returns false when the dimension has no set or the cell was not in it.
        return set != null && set.remove(pos.asLong());
    }

    /**
     * Marks a plain cobblestone item spawned at a broken gift cell, so the dropped item stays a gift.
     */
    public static void convertDrop(Entity entity, ServerLevel serverLevel) {
        // The empty check keeps the common case, any entity spawning with no gift break pending,
        // to a single test.
        if (pendingDrops.isEmpty() || !(entity instanceof ItemEntity itemEntity)) {
            return;
        }
        ItemStack drop = itemEntity.getItem();
        // Only unmarked cobblestone is converted; an already marked drop or any other item is left
        // as it is.
        if (!drop.is(Items.COBBLESTONE) || isGift(drop)) {
            return;
        }
        // The drop is matched by the whole block it sits in, so it must spawn inside the broken
        // cell and in the same level instance.
        BlockPos pos = itemEntity.blockPosition();
        for (int i = 0; i < pendingDrops.size(); i++) {
            PendingDrop pd = pendingDrops.get(i);
            if (pd.level() == serverLevel && pd.pos().equals(pos)) {
                ItemStack marked = drop.copy();
                tagGift(marked);
                itemEntity.setItem(marked);
                // Removing the entry means one break marks one drop; a second cobblestone item in
                // the same cell in the same tick stays plain.
                pendingDrops.remove(i);
                return;
            }
        }
    }

}
