/*
 * Picks the bot's next task from the world around the player. chooseEmergencyGoal checks urgent
 * dangers. chooseGoal handles ordinary planning: it keeps a running crafting task, tries a
 * crafting plan at most every ten seconds, follows the Narrator's situation name, and otherwise
 * falls back to chooseDefaultGoal. Helper predicates count hostiles, spot dangerous mobs and
 * decide whether fighting beats fleeing, while grid searches find nearby lava and standing room.
 * All state is static and shared across calls: the last emergency reason, the time of the last
 * crafting check, and the name and object of the last goal built from a situation.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;

final class GoalRules {

    private GoalRules() {
    }

    /**
     * Text explaining the latest emergency choice. Only chooseEmergencyGoal writes it and nothing
     * here clears it, so it keeps old text after a call that returns null.
     */
    static String reason = "";


/**
 * Counts each entity the context returns for the range that BotController.isHostile accepts, and
 * gives 0 when there are none.
 */
static int countNearbyHostiles(BotController.Context context, double range) {
        int count = 0;
        for (Entity entity : context.nearbyEntities(Entity.class, range)) {
            if (BotController.isHostile(entity)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true at the first creeper, boss, or entity whose lower-cased type string contains
     * one of the listed names. Matching is by substring, so any type id that includes such a name
     * also counts.
     */
    static boolean hasDangerousMobNearby(BotController.Context context, double range) {
        for (Entity entity : context.nearbyEntities(Entity.class, range)) {
            if (entity instanceof Creeper || BotController.isBossType(entity)) {
                return true;
            }
            String id = entity.getType().toString().toLowerCase(Locale.ROOT);
            if (id.contains("vindicator") || id.contains("ravager") || id.contains("evoker")
                    || id.contains("piglin_brute") || id.contains("elder_guardian")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides by thresholds. Any dangerous mob within 8 blocks, or no hostile within 6, gives
     * false. One hostile needs more than 3 health, two need more than 10, and three or more always
     * give false. For example, two hostiles at health 12 give true, and the same at health 10 give
     * false.
     */
    static boolean shouldFightBack(BotController.Context context) {
        // Read before the checks but used only once at least one hostile is found.
        float health = context.player.getHealth();
        if (hasDangerousMobNearby(context, 8.0)) {
            return false;
        }
        int hostiles = countNearbyHostiles(context, 6.0);
        if (hostiles == 0) {
            return false;
        }
        if (hostiles == 1) {
            return health > 3.0f;
        }
        return health > 10.0f && hostiles <= 2;
    }

    /**
     * Checks dangers in a fixed priority: lava or fire, then a long fall with a water bucket, then
     * per-entity threats. It sets reason and returns the first matching task, or returns null when
     * nothing is urgent.
     */
    static BotController.Task chooseEmergencyGoal(BotController.Context context) {
        // By Java precedence this reads as in lava OR (on fire AND lava within reach), so being on
        // fire away from lava does not enter this branch.
        if (context.player.isInLava() || context.player.isOnFire() &&
                findNearestWalkableBlock(context, 2) != null) {
            // The nearest lava block within 2 blocks horizontally and one vertically. When the
            // player is only on fire it is non-null, because the condition already found it.
            BlockPos lava = findNearestWalkableBlock(context, 2);
            // A standing spot is searched only while in lava; when only burning, the bot flees
            // from the lava instead.
            BlockPos safe = context.player.isInLava() ? findNearestSafeGroundPos(context, 6) : null;
            GoalFactory.FleeGoal flee;
            if (safe != null && !safe.equals(context.player.blockPosition())) {
                Vec3 playerPos = context.player.position();
                Vec3 safeCenter = Vec3.atBottomCenterOf(safe);
                // Fleeing from the point mirrored across the player moves the bot toward the safe spot.
                Vec3 away = playerPos.subtract(safeCenter.subtract(playerPos));
                flee = new GoalFactory.FleeGoal(away, 30);
            } else {
                // Used when no safe spot was found or the spot is the block already occupied; the
                // target is null if no lava was found either.
                flee = new GoalFactory.FleeGoal(lava != null ? Vec3.atCenterOf(lava) : null, 30);
            }
            flee.flagged = context.player.isInLava();
            reason = "standing in lava";
            return flee;
        }
        // All five must hold: airborne, y velocity below -0.6, a fall distance already over 4,
        // more than 4 air blocks below within the probe depth of 12, and the context reports a
        // water bucket.
        if (!context.player.onGround() && context.player.getDeltaMovement().y < -0.6
                && context.player.fallDistance > 4.0 && context.airDepth(context.player.blockPosition(), 12) > 4
                && context.hasWaterBucket()) {
            reason = "falling a long way";
            return new GoalFactory.WaterClutchGoal();
        }
        // Entities are tested in the order the context returns them, and the first one matching
        // any rule decides, so a creeper later in the list can lose to an earlier low-health
        // match.
        for (Entity entity : context.nearbyEntities(Entity.class, 16.0)) {
            double dist = context.player.distanceTo(entity);
            // A creeper counts within 4.5 blocks, or within 7 once ignited.
            if (entity instanceof Creeper creeper && (dist < 4.5 || creeper.isIgnited() && dist < 7.0)) {
                reason = "a creeper is about to blow";
                return new GoalFactory.FleeGoal(entity.position(), 50);
            }
            if (BotController.isBossType(entity) && dist < 14.0) {
                reason = "a boss is too close";
                return new GoalFactory.FleeGoal(entity.position(), 70);
            }
            // Flees only at 6 health or less when shouldFightBack rejects fighting; with exactly
            // one hostile near and health above 3, the bot stays.
            if (context.player.getHealth() <= 6.0f && BotController.isHostile(entity)
                    && dist < 8.0 && !shouldFightBack(context)) {
                reason = "low health and outnumbered";
                return new GoalFactory.FleeGoal(entity.position(), 60);
            }
        }
        return null;
    }

    /**
     * An active crafting task is returned unchanged, so nothing below can replace it while it
     * runs.
     */
    static BotController.Task chooseGoal(BotController.Context context, boolean autonomous, BotController.Task currentGoal) {
        if (currentGoal instanceof CraftingHelper.CraftingTask) {
            return currentGoal;
        }
        long now = System.currentTimeMillis();
        // The timestamp moves only when the safety check passes, and then even if no plan is
        // found, so after unsafe calls the next attempt is due as soon as it is safe.
        if (now - lastRuleCheckMillis > 10000L && isSafeToPlanCrafting(context)) {
            lastRuleCheckMillis = now;
            CraftingHelper.refreshRecipeUnlocks(context);
            if (CraftingHelper.bestToolFilter(context, true) != null) {
                Narrator.status = "rules";
                Narrator.reply = "can make better tools";
                return new CraftingHelper.CraftingTask(null);
            }
        }
        // A non-null name overrides the default rules; "flee" becomes "fight" when shouldFightBack
        // allows it.
        String situation = Narrator.situationSummary(autonomous, currentGoal == null);
        if (situation != null) {
            if (situation.equals("flee") && shouldFightBack(context)) {
                situation = "fight";
                Narrator.reply = "only one mob, fighting back";
            }
            // The current goal is kept if it is the very object built last time for the same name,
            // or if its type already matches the name, which avoids rebuilding it on every call.
            if (currentGoal != null && (situation.equals(lastGoalName) && currentGoal == lastGoal || matchesGoalName(currentGoal, situation))) {
                return currentGoal;
            }
            // Both fields are updated together so the identity check above can recognise this goal
            // on the next call.
            lastGoalName = situation;
            lastGoal = GoalFactory.createNamedGoal(situation, context, autonomous);
            return lastGoal;
        }
        // Reached only when the Narrator offers no situation; status and reply are reset before
        // the fallback.
        Narrator.status = "rules";
        Narrator.reply = "";
        return chooseDefaultGoal(context, autonomous, currentGoal);
    }

    /**
     * Milliseconds of the last crafting check; starting at 0 makes the first safe call check at
     * once.
     */
    static long lastRuleCheckMillis = 0L;

    static String lastGoalName = "";

    static BotController.Task lastGoal = null;

    /**
     * Crafting is planned only on ground, out of water, lava and fire, with
     * GoalFactory.lastMinedBlock null and no hostile within 10 blocks.
     */
    static boolean isSafeToPlanCrafting(BotController.Context context) {
        if (!context.player.onGround() || context.player.isInWater() || context.player.isInLava() || context.player.isOnFire()) {
            return false;
        }
        if (GoalFactory.lastMinedBlock != null) {
            return false;
        }
        for (Entity entity : context.nearbyEntities(Entity.class, 10.0)) {
            if (BotController.isHostile(entity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a situation name to the task types that already fulfil it. MineNearestGoal satisfies
     * both "mine" and "explore", and unknown names give false, so chooseGoal builds a new goal for
     * them.
     */
    static boolean matchesGoalName(BotController.Task task, String name) {
        return switch (name) {
            case "go_to" -> task instanceof GoalFactory.GoToGoal;
            case "pick_up" -> task instanceof GoalFactory.PickUpGoal;
            case "mine" -> task instanceof GoalFactory.TunnelMineGoal || task instanceof GoalFactory.MineNearestGoal;
            case "eat" -> task instanceof GoalFactory.EatGoal;
            case "explore" -> task instanceof GoalFactory.ExploreGoal || task instanceof GoalFactory.MineNearestGoal;
            case "idle" -> task instanceof GoalFactory.IdleGoal;
            case "craft" -> task instanceof CraftingHelper.CraftingTask;
            case "flee" -> task instanceof GoalFactory.FleeGoal;
            case "fight" -> task instanceof GoalFactory.AttackGoal;
            case "build_escape" -> task instanceof GoalFactory.PillarGoal || task instanceof GoalFactory.WaterClutchGoal;
            default -> false;
        };
    }

    /**
     * Priority: eat when the food level is 6 or less, food is at hand and no hostile is near; then
     * attack; then mine in autonomous mode; otherwise collect items; then, after idling, eating or
     * fighting, start a random explore or tunnel task.
     */
    static BotController.Task chooseDefaultGoal(BotController.Context context, boolean autonomous, BotController.Task currentGoal) {
        Entity nearestHostile = null;
        // Takes the first hostile non-creeper the context returns, looking 4 blocks out in
        // autonomous mode and 8 otherwise; creepers are left to the emergency rules.
        for (Entity entity : context.nearbyEntities(Entity.class, autonomous ? 4.0 : 8.0)) {
            if (BotController.isHostile(entity) && !(entity instanceof Creeper)) {
                nearestHostile = entity;
                break;
            }
        }
        boolean needsFood = context.player.getFoodData().getFoodLevel() <= 6 && context.hasFood();
        if (needsFood && nearestHostile == null && !(currentGoal instanceof GoalFactory.EatGoal)) {
            return new GoalFactory.EatGoal();
        }
        // Attacks when health exceeds 6 (autonomous) or 10 (otherwise), or when shouldFightBack
        // agrees. An existing AttackGoal is kept even if it targets another entity.
        if (nearestHostile != null && (context.player.getHealth() > (autonomous ? 6 : 10) || shouldFightBack(context))) {
            return currentGoal instanceof GoalFactory.AttackGoal ? currentGoal : new GoalFactory.AttackGoal(nearestHostile);
        }
        if (autonomous) {
            if (currentGoal instanceof GoalFactory.TunnelMineGoal || currentGoal instanceof GoalFactory.MineNearestGoal) {
                return currentGoal;
            }
            return GoalFactory.createNamedGoal("mine", context, true);
        }
        // Dropped items within 8 blocks start a pickup unless one is already running.
        if (!context.nearbyEntities(ItemEntity.class, 8.0).isEmpty() && !(currentGoal instanceof GoalFactory.PickUpGoal)) {
            return new GoalFactory.PickUpGoal();
        }
        if (currentGoal == null || currentGoal instanceof GoalFactory.EatGoal || currentGoal instanceof GoalFactory.AttackGoal) {
            // Chances: 0.6 explore and 0.4 tunnel mine, of which 0.3 digs down, so 0.12 down and
            // 0.28 ahead overall.
            return BotController.random().nextDouble() < 0.6
                    ? new GoalFactory.ExploreGoal(240, true)
                    : new GoalFactory.TunnelMineGoal(context, BotController.random().nextDouble() < 0.3 ? "down" : "ahead", 12, true, 300);
        }
        return currentGoal;
    }

    /**
     * Returns the lava block closest to the player by squared distance, within the radius
     * horizontally and one block up or down, or null when there is none; on ties the first one
     * found is kept.
     */
    static BlockPos findNearestWalkableBlock(BotController.Context context, int radius) {
        BlockPos base = context.player.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-radius, -1, -radius), base.offset(radius, 1, radius))) {
            if (!context.isLavaAt(pos)) {
                continue;
            }
            double distance = pos.distSqr(base);
            if (distance < bestDistance) {
                bestDistance = distance;
                // Copied because betweenClosed reuses one mutable position while iterating.
                best = pos.immutable();
            }
        }
        return best;
    }

    /**
     * Scans the same box for a cell with solid ground below, empty collision at body and head
     * height, no lava in those three cells, and a clear path from the player, then keeps the
     * lowest score.
     */
    static BlockPos findNearestSafeGroundPos(BotController.Context context, int radius) {
        BlockPos base = context.player.blockPosition();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-radius, -1, -radius), base.offset(radius, 1, radius))) {
            if (!hasClearLineOfSight(context, base, pos)) {
                continue;
            }
            BlockPos below = pos.below();
            BlockPos above = pos.above();
            if (context.isLavaAt(pos) || context.isLavaAt(above) || context.isLavaAt(below)) {
                continue;
            }
            if (context.blockAt(below).getCollisionShape(context.level, below).isEmpty()
                    || !context.blockAt(pos).getCollisionShape(context.level, pos).isEmpty()
                    || !context.blockAt(above).getCollisionShape(context.level, above).isEmpty()) {
                continue;
            }
            boolean adjacentLava = false;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (context.isLavaAt(pos.relative(direction))) {
                    adjacentLava = true;
                    break;
                }
            }
            // Score is the squared distance, plus 4 when beside lava, plus 2 per block of height
            // change. For a spot 2 east and 1 up beside lava: 5 + 4 + 2 = 11.
            double score = pos.distSqr(base) + (adjacentLava ? 4 : 0) + Math.abs(pos.getY() - base.getY()) * 2;
            if (score < bestScore) {
                bestScore = score;
                best = pos.immutable();
            }
        }
        return best;
    }

    /**
     * Samples the horizontal line from the centre of start to the centre of end at start's height,
     * twice per block of distance; dx 3 and dz 4 give 10 samples. Each sample needs an empty cell
     * above it, and all but the end column also need an empty body cell. When start equals end
     * there are no samples and the result is true.
     */
    static boolean hasClearLineOfSight(BotController.Context context, BlockPos start, BlockPos end) {
        double dx = end.getX() - start.getX();
        double dz = end.getZ() - start.getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) * 2.0);
        for (int i = 1; i <= steps; i++) {
            double fraction = i / (double) steps;
            BlockPos point = BlockPos.containing(start.getX() + 0.5 + dx * fraction, start.getY(), start.getZ() + 0.5 + dz * fraction);
            boolean atEnd = point.getX() == end.getX() && point.getZ() == end.getZ();
            BlockPos above = point.above();
            if (!context.blockAt(above).getCollisionShape(context.level, above).isEmpty()) {
                return false;
            }
            if (!atEnd && !context.blockAt(point).getCollisionShape(context.level, point).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
