/*
 * Redeems each troll skill through the bridge and ticks until its visible mark appears in the
 * world, the player or the chat. Helpers find entities in a cube around the player and search chat
 * recorded after the redeem, and TrySkillsTest and SpecialEffectsTest import them. Further tests
 * cover edge cases: a part stack kept by bucket clutch, absorption and lethal zaps, the greeting
 * stand's drop, and void traps stacking.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stream.landmark.minecontrol.snapshot.Cooldowns;
import stream.landmark.minecontrol.snapshot.DistortEffects;

class TrollEffectsTest {
    /**
     * Holds the message list's monitor while scanning it, and matches a line that contains the
     * text anywhere.
     */
    static boolean said(int from, String text) {
        synchronized (Minecraft.messages) {
            return Minecraft.messages.subList(from, Minecraft.messages.size()).stream().anyMatch(m -> m.contains(text));
        }
    }

    static <T extends Entity> List<T> near(Class<T> type, ServerPlayer p, double r) {
        // The box is the player's block grown by r on every side, so it is a cube, not a sphere.
        return p.level().getEntitiesOfClass(type, new AABB(p.blockPosition()).inflate(r), e -> true);
    }

    static double horizontalDistance(ServerPlayer p, double x, double z) {
        // Ignores height, so jumps and falls do not change the result.
        return Math.hypot(p.getX() - x, p.getZ() - z);
    }

    @ParameterizedTest
    @ValueSource(strings = {"waving_armor_stand", "light_switch", "zap", "flashbang", "condense", "hey_listen",
            "yellow_snow", "void_trap", "four_twenty", "distort", "bucket_clutch"})
    void eachTrollSkillRedeemedByAViewerLeavesItsMark(String slug) {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        ServerLevel level = p.level();
        String user = "troll_" + slug;
        // Spawned 60 blocks away on both axes, so only condense can bring it within 4 blocks.
        Entity farCow = EntityTypes.COW.spawn(level, new BlockPos(60, -60, 60), EntitySpawnReason.EVENT);
        // Bucket clutch has to keep this pickaxe somewhere in the inventory.
        p.getInventory().setSelectedItem(new ItemStack(Items.DIAMOND_PICKAXE));
        // Recorded before the redeem so light switch can be seen to flip day and night.
        boolean day = level.isBrightOutside();
        int from = Minecraft.messages.size();
        BooleanSupplier mark = switch (slug) {
            case "waving_armor_stand" -> () -> near(ArmorStand.class, p, 8).stream()
                    .anyMatch(s -> s.getCustomName().getString().equals("Hello " + user + "!") && !s.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty());
            // Besides the flip, the player must have exactly one effect.
            case "light_switch" -> () -> level.isBrightOutside() != day && p.getActiveEffects().size() == 1 && said(from, user + " switched the lights");
            // Health must be exactly 19, one point below full, with a bolt within 2 blocks.
            case "zap" -> () -> p.getHealth() == 19f && !near(LightningBolt.class, p, 2).isEmpty() && said(from, user + " zapped you!");
            // Flashbang pushes the player at least 12 blocks from (0.5, 0.5) and leaves exactly
            // two effects.
            case "flashbang" -> () -> horizontalDistance(p, 0.5, 0.5) >= 12 && p.getActiveEffects().size() == 2;
            case "condense" -> () -> farCow.position().distanceTo(p.position()) < 4;
            case "hey_listen" -> () -> near(Allay.class, p, 6).stream().anyMatch(a -> a.getCustomName().getString().equals("Navi"))
                    && said(from, "Hey! Listen!");
            case "yellow_snow" -> () -> level.blocks.values().stream().anyMatch(s -> s.is(Blocks.CARPET.yellow())) && said(from, "yellow snow");
            // The trap opens the ground down to y -64 at the origin and also at (3, -61, -3), and
            // sets movement speed to zero.
            case "void_trap" -> () -> level.getBlockState(new BlockPos(0, -64, 0)).isAir() && level.getBlockState(new BlockPos(3, -61, -3)).isAir()
                    && p.getAttribute(Attributes.MOVEMENT_SPEED).getValue() == 0;
            case "four_twenty" -> () -> p.getItemBySlot(EquipmentSlot.HEAD).is(Items.SHORT_GRASS) && p.getActiveEffects().size() >= 4;
            case "distort" -> () -> DistortEffects.getSecondsRemaining() > 0;
            // Bucket clutch puts a water bucket in hand, keeps the pickaxe and sets the upward
            // velocity to exactly 3.6.
            default -> () -> p.getInventory().getSelectedItem().is(Items.WATER_BUCKET) && p.getInventory().contains(new ItemStack(Items.DIAMOND_PICKAXE))
                    && p.getDeltaMovement().y == 3.6;
        };
        try {
            TestGame.bridge.queueRedeem(slug, user, 1);
            assertTrue(TestGame.tickUntil(400, mark), slug);
        } finally {
            // Clears the state that some skills leave behind, so the next parameter starts fresh.
            Cooldowns.reset("bladder");
            DistortEffects.stop();
        }
    }

    @Test
    void bucketClutchKeepsAPartStackTheHandHeld() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        // Five dirt in hand must survive being swapped out for the bucket.
        p.getInventory().setSelectedItem(new ItemStack(Items.DIRT, 5));
        TestGame.bridge.queueRedeem("bucket_clutch", "clutcher", 1);
        assertTrue(TestGame.tickUntil(400, () -> p.getInventory().getSelectedItem().is(Items.WATER_BUCKET)));
        assertTrue(p.getInventory().contains(new ItemStack(Items.DIRT, 5)));
    }

    @Test
    void zapTakesAbsorptionFirstAndIsLethalAtOneHeart() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        // Half a point of absorption is used up by the zap while health stays at 20.
        p.setAbsorptionAmount(0.5f);
        TestGame.bridge.queueRedeem("zap", "zapper", 1);
        assertTrue(TestGame.tickUntil(200, () -> p.getAbsorptionAmount() == 0));
        assertEquals(20f, p.getHealth());

        // With one point of health the zap is fatal; the player respawns through the death screen.
        p.setHealth(1f);
        TestGame.bridge.queueRedeem("zap", "zapper", 1);
        assertTrue(TestGame.tickUntil(200, p::isDeadOrDying));
        TestGame.act("click Respawn");
        assertTrue(p.isAlive());
    }

    @Test
    void aGreetingStandThatIsKilledDropsItsNamedItem() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        TestGame.bridge.queueRedeem("waving_armor_stand", "greeter", 1);
        assertTrue(TestGame.tickUntil(200, () -> !near(ArmorStand.class, p, 8).isEmpty()));
        ArmorStand stand = near(ArmorStand.class, p, 8).get(0);
        // 100 points of generic damage kill the stand, which has to drop an armor stand item named
        // after the redeemer.
        stand.hurtServer(p.level(), p.level().damageSources().generic(), 100f);
        assertTrue(TestGame.tickUntil(20, () -> near(ItemEntity.class, p, 10).stream().anyMatch(i -> i.getItem().is(Items.ARMOR_STAND)
                && i.getItem().get(DataComponents.CUSTOM_NAME).getString().equals("Hello greeter!"))));
    }

    @Test
    void voidTrapWidensWithTheStreakAndOnlyTheLatestTrapUnfreezes() {
        TestGame.start();
        ServerPlayer p = TestGame.newWorld("Play with Skills");
        ServerLevel level = p.level();
        // Four redeems at once make a wider hole: it reaches x -5 but stops before x -6 at that
        // row.
        TestGame.bridge.queueRedeem("void_trap", "trapper", 4);
        assertTrue(TestGame.tickUntil(200, () -> level.getBlockState(new BlockPos(-5, -62, 5)).isAir()));
        assertFalse(level.getBlockState(new BlockPos(-6, -62, 5)).isAir());

        TestGame.ticks(50);
        int from = Minecraft.messages.size();
        // A new trap starts 50 ticks after the first one.
        TestGame.bridge.queueRedeem("void_trap", "trapper2", 1);
        assertTrue(TestGame.tickUntil(100, () -> said(from, "trapper2 has trapped you")));
        TestGame.ticks(60);
        var speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // 60 ticks into the second trap the player is still frozen, even though the first trap has
        // run longer by then.
        assertEquals(0, speed.getValue(), "the first trap's timer must not unfreeze");
        // Only the latest trap's own timer frees the player, within 100 more ticks.
        assertTrue(TestGame.tickUntil(100, () -> speed.getValue() > 0));
    }
}
