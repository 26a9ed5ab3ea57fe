/*
 * Tests for mob-spawning redeems. Each test queues a redeem at the bridge for a slug and a viewer,
 * ticks the game and inspects mobs near the player with the near and said helpers shared from
 * TrollEffectsTest. A mob counts as the viewer's only if named accepts it. Further tests push a
 * bee and a chicken into the player to trigger their contact effects. Others build a ridden mount
 * stack through saddle_pig, zap and flashbang redeems, and check the passenger-walk order and a
 * 50,000-deep stack.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;
import static stream.landmark.minecontrol.TrollEffectsTest.near;
import static stream.landmark.minecontrol.TrollEffectsTest.said;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MobEventsTest {
    static boolean named(Entity e, String user) {
        // Both the custom name and the "mc_by:<user>" entity tag must match, so a mob that only
        // carries the viewer's name does not count.
        return e.getCustomName() != null && e.getCustomName().getString().equals(user) && e.entityTags().contains("mc_by:" + user);
    }

    @ParameterizedTest
    @ValueSource(strings = {"cow_cow_cow", "saddle_pig", "bee_swarm", "homing_chickens", "giant", "warden", "wither"})
    void eachMobSkillRedeemedByAViewerBringsItsMobs(String slug) {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        String user = "mob_" + slug;
        // Remembers how many chat messages existed before the redeem, and said is given this
        // index.
        int from = Minecraft.messages.size();
        // Each slug gets its own check with its own search radius; for example, bee_swarm needs
        // exactly five of the viewer's bees with max health 1 within 24 blocks, while wither, the
        // default case, needs a named Wither Boss and the wither effect on the player.
        BooleanSupplier mark = switch (slug) {
            case "cow_cow_cow" -> () -> near(Cow.class, p, 8).stream().filter(c -> named(c, user)).count() >= 2 && said(from, "[title] COW COW COW");
            case "saddle_pig" -> () -> p.getVehicle() instanceof Pig pig && pig.getCustomName().getString().equals(user) && said(from, "put you on a pig!");
            case "bee_swarm" -> () -> near(Bee.class, p, 24).stream().filter(b -> named(b, user) && b.getMaxHealth() == 1).count() == 5;
            case "homing_chickens" -> () -> near(Chicken.class, p, 40).stream().anyMatch(c -> named(c, user));
            case "giant" -> () -> near(Giant.class, p, 8).stream().anyMatch(g -> named(g, user) && g.getHealth() == 250) && said(from, "a Giant with 250 HP!");
            case "warden" -> () -> near(Warden.class, p, 8).stream().anyMatch(w -> named(w, user)) && p.hasEffect(MobEffects.DARKNESS);
            default -> () -> near(WitherBoss.class, p, 12).stream().anyMatch(w -> named(w, user)) && p.hasEffect(MobEffects.WITHER);
        };
        TestGame.bridge.queueRedeem(slug, user, 1);
        assertTrue(TestGame.tickUntil(400, mark), slug);
    }

    @Test
    void aBeeThatReachesThePlayerStingsAndLeavesAfterItsThirdSting() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        TestGame.bridge.queueRedeem("bee_swarm", "stinger", 1);
        assertTrue(TestGame.tickUntil(200, () -> !near(Bee.class, p, 24).isEmpty()));
        Bee bee = near(Bee.class, p, 24).get(0);
        // Puts the bee half a block along +X from the player, so that it stings.
        bee.teleportTo(p.getX() + 0.5, p.getY(), p.getZ());
        assertTrue(TestGame.tickUntil(60, bee::isRemoved));
        // Three stings at 0.25 each take full health from 20 to 19.25 before the bee is removed.
        assertEquals(20f - 3 * 0.25f, p.getHealth());
        // The bee sits on the +X side, so being pushed away means negative X velocity.
        assertTrue(p.getDeltaMovement().x < 0, "each sting shoves the player away from the bee");
    }

    @Test
    void aHomingChickenThatReachesThePlayerExplodesIntoLoot() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        TestGame.bridge.queueRedeem("homing_chickens", "chickener", 1);
        assertTrue(TestGame.tickUntil(200, () -> !near(Chicken.class, p, 40).isEmpty()));
        Chicken chicken = near(Chicken.class, p, 40).get(0);
        // A chicken one block above the player must explode within 5 ticks.
        chicken.teleportTo(p.getX(), p.getY() + 1, p.getZ());
        assertTrue(TestGame.tickUntil(5, chicken::isRemoved));
        assertFalse(p.level().explosions.isEmpty());
        // Exactly 15 item entities named Chicken-something or Explosive Charge must lie within 4
        // blocks of the player.
        assertEquals(15, near(ItemEntity.class, p, 4).stream().filter(i -> i.getCustomName().getString().startsWith("Chicken")
                || i.getCustomName().getString().equals("Explosive Charge")).count());
    }

    @Test
    void pigRideStacksNewMountsUnderTheRiderAndTheStackMovesAsOne() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        int from = Minecraft.messages.size();
        TestGame.bridge.queueRedeem("saddle_pig", "rider1", 1);
        // The first saddle_pig seats the player on a pig; the second must add a mount without
        // changing that seat.
        assertTrue(TestGame.tickUntil(200, () -> p.getVehicle() instanceof Pig));
        Entity seat = p.getVehicle();
        TestGame.bridge.queueRedeem("saddle_pig", "rider2", 1);
        assertTrue(TestGame.tickUntil(200, () -> said(from, "rider2 added a saddle pig")));
        TestGame.bridge.queueRedeem("zap", "rider3", 1);
        assertTrue(TestGame.tickUntil(200, () -> said(from, "rider3 zapped your pigs!")));
        assertSame(seat, p.getVehicle());
        // After zap, the bottom of the stack is a Zombified Piglin while the player keeps the same
        // seat, so new mounts go in below the rider.
        assertInstanceOf(ZombifiedPiglin.class, p.getRootVehicle());
        assertTrue(TestGame.tickUntil(40, () -> said(from, "Stack: 3 | Pigs: 2 | Zombie Piglins: 1")));

        TestGame.bridge.queueRedeem("flashbang", "rider4", 1);
        // Waits until flashbang has moved the player at least 12 blocks across from x 0.5, z 0.5.
        assertTrue(TestGame.tickUntil(200, () -> Math.hypot(p.getX() - 0.5, p.getZ() - 0.5) >= 12));
        Entity base = p.getRootVehicle();
        assertInstanceOf(ZombifiedPiglin.class, base);
        // The base is not among its own passengers, so 3 means two pigs plus the player are still
        // stacked on it.
        assertEquals(3, base.getIndirectPassengersStream().filter(e -> e instanceof Mob || e == p).count());
        // Every passenger stays within 0.01 blocks of the base horizontally, which shows the stack
        // moved as one.
        assertTrue(base.getIndirectPassengersStream().allMatch(e -> Math.hypot(e.getX() - base.getX(), e.getZ() - base.getZ()) < 0.01));
    }

    @Test
    void passengerWalksKeepTheirOrderAndNeedNoNestedCallsForDeepStacks() {
        TestGame.start();
        var level = TestGame.newWorld("Play with Skills").level();
        Pig a = EntityTypes.PIG.create(level, EntitySpawnReason.EVENT), b = EntityTypes.PIG.create(level, EntitySpawnReason.EVENT);
        Pig c = EntityTypes.PIG.create(level, EntitySpawnReason.EVENT), d = EntityTypes.PIG.create(level, EntitySpawnReason.EVENT);
        // Builds a tree: a carries b and c, and b carries d.
        b.startRiding(a, true, true);
        c.startRiding(a, true, true);
        d.startRiding(b, true, true);
        // Indirect passengers come depth first in boarding order: b, then b's rider d, then c.
        assertEquals(List.of(b, d, c), a.getIndirectPassengersStream().toList());
        // getPassengersAndSelf lists riders before their mounts and ends with a itself.
        assertEquals(List.of(d, b, c, a), a.getPassengersAndSelf().toList());

        // Each new pig becomes the mount of the previous one, giving a chain of 50,001 pigs with
        // the first created on top.
        List<Pig> stack = new ArrayList<>(List.of(EntityTypes.PIG.create(level, EntitySpawnReason.EVENT)));
        for (int i = 0; i < 50_000; i++) {
            Pig under = EntityTypes.PIG.create(level, EntitySpawnReason.EVENT);
            stack.get(stack.size() - 1).startRiding(under, true, true);
            stack.add(under);
        }
        Pig base = stack.get(stack.size() - 1);
        base.teleportTo(100, -60, 100);
        // A walk that recursed once per level would need 50,000 nested calls here; teleporting the
        // base must also carry the top pig to x 100.
        assertEquals(50_000, base.getIndirectPassengersStream().count());
        assertEquals(100, stack.get(0).getX());
    }
}
