package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ChallengeRuns;
import stream.landmark.minecontrol.snapshot.DamageResistanceRule;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;

class BlockBustersTest {
    static ChallengeRuns runs() { return MineControlClient.instance.getProgressTracker(); }

    static int next = 0;

    /** The player breaks n blocks of ground not broken before. */
    static void breakBlocks(int n) {
        for (int i = 0; i < n; i++) TestGame.act("break 3 -61 " + (next++ - 500));
    }

    static void paidRedeem(double amount) {
        JsonObject ev = new JsonObject();
        ev.addProperty("type", "redeem");
        ev.addProperty("slug", "zap");
        ev.addProperty("user", "dave");
        ev.addProperty("amount", amount);
        TestGame.bridge.queueEvent(ev);
    }

    @Test
    void minedBlocksCountAgainstTheGoalAndPaidRedeemsRaiseIt() {
        TestGame.start();
        TestGame.newWorld("BlockBusters");
        long goal = runs().getBlocksToBeMined();
        breakBlocks(3);
        assertEquals(3, runs().getBlocksMined());
        paidRedeem(2.5);
        assertTrue(TestGame.tickUntil(400, () -> runs().getBlocksToBeMined() == goal + 250));
        assertEquals(3, runs().getBlocksMined());
    }

    @Test
    void reachingTheGoalCompletesTheRunAndFreezesIt() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        long starting = cfg.startingBlocks;
        cfg.startingBlocks = 4;
        try {
            TestGame.newWorld("BlockBusters");
            breakBlocks(6);
            assertTrue(runs().isChallengeComplete());
            assertEquals(4, runs().getBlocksMined());
            assertEquals(1, runs().getCompletions());
            assertTrue(MineControlClient.instance.getHudState().finished);
        } finally {
            cfg.startingBlocks = starting;
        }
    }

    @Test
    void paidCreditFillingTheResetGoalWipesTheMinedCountAndGrantsGoodFaith() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        long starting = cfg.startingBlocks, base = cfg.resetGoalBaseBlocks;
        cfg.startingBlocks = 100;
        cfg.resetGoalBaseBlocks = 3;
        try {
            TestGame.newWorld("BlockBusters");
            breakBlocks(80);
            assertTrue(runs().isResetGoalActive());
            assertEquals(3, runs().getResetGoalTarget());
            breakBlocks(15); // banked as Good Faith credit
            paidRedeem(0.03);
            assertTrue(TestGame.tickUntil(400, () -> runs().getResetCount() == 1));
            assertEquals(0, runs().getBlocksMined());
            assertEquals(103, runs().getBlocksToBeMined());
            assertTrue(TestGame.tickUntil(5, DamageResistanceRule::isActive));
        } finally {
            cfg.startingBlocks = starting;
            cfg.resetGoalBaseBlocks = base;
        }
    }

    @Test
    void theGoodFaithWindowShieldsThePlayerFromDamage() {
        TestGame.start();
        var player = TestGame.newWorld("BlockBusters");
        DamageSource hit = new DamageSource(new DamageType("generic"), null, null);
        player.hurtServer(TestGame.level(), hit, 10);
        assertEquals(player.getMaxHealth() - 10, player.getHealth(), 0.001);
        player.setHealth(player.getMaxHealth());
        ItemStack spare = new ItemStack(Items.DIAMOND_PICKAXE);
        player.getInventory().setItem(9, spare);
        DamageResistanceRule.grant(1000);
        TestGame.ticks(1);
        player.hurtServer(TestGame.level(), hit, 10);
        assertEquals(player.getMaxHealth() - 6, player.getHealth(), 0.001);
        // a tool carried outside the hand is kept at Unbreaking's top level too
        var unbreaking = TestGame.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.UNBREAKING);
        assertEquals(unbreaking.value().getMaxLevel(), EnchantmentHelper.getItemEnchantmentLevel(unbreaking, spare));
        TestGame.ticks(25);
        assertFalse(DamageResistanceRule.isActive());
    }

    @Test
    void eachWorldKeepsItsOwnProgress() {
        TestGame.start();
        TestGame.newWorld("BlockBusters");
        String first = TestGame.mc.getSingleplayerServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).normalize().getFileName().toString();
        breakBlocks(2);
        TestGame.newWorld("BlockBusters");
        assertEquals(0, runs().getBlocksMined());
        assertEquals(2, ChallengeRuns.readSavedProgress(first)[0]);
    }

    @Test
    void aRunLeftThroughThePauseMenuResumesFromTheWorldListAtItsSavedCount() {
        TestGame.start();
        TestGame.newWorld("BlockBusters");
        String world = TestGame.mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).normalize().getFileName().toString();
        breakBlocks(3);
        TestGame.act("key escape");
        TestGame.act("click Save and Quit to Title");
        assertTrue(TestGame.tickUntil(5, () -> TestGame.screen() instanceof MainMenuScreen));
        assertNull(TestGame.mc.getSingleplayerServer());
        assertEquals(3, ChallengeRuns.readSavedProgress(world)[0]);
        WorldScreensTest.list("BlockBusters");
        TestGame.act("click Resume run");
        assertTrue(TestGame.tickUntil(40, () -> TestGame.mc.getSingleplayerServer() != null && runs().getBlocksMined() == 3));
        breakBlocks(1);
        assertEquals(4, runs().getBlocksMined());
    }
}
