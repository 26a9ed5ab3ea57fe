package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.DeathGearController;
import stream.landmark.minecontrol.snapshot.LifeTracker;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.TrapOwners;

class DeathLadderTest {
    static DeathGearController deaths() { return MineControlClient.instance.getDeathTracker(); }

    /** The player dies from a hit, sees the death screen and clicks Respawn. */
    static void dieAndRespawn(ServerPlayer player) {
        player.hurtServer(TestGame.level(), new DamageSource(new DamageType("generic"), null, null), 1000);
        assertTrue(TestGame.tickUntil(10, () -> TestGame.screen() instanceof DeathScreen));
        TestGame.act("click Respawn");
    }

    @Test
    void aDeathThatReachesATierGivesItsGearBackOnRespawnNearSpawn() {
        TestGame.start();
        ServerPlayer player = TestGame.newWorld("BlockBusters");
        player.teleportTo(200, -60, 200);
        deaths().addDeaths(7, player);
        dieAndRespawn(player);
        assertEquals(8, deaths().getDeaths());
        assertTrue(player.isAlive());
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.LEATHER_HELMET));
        // The respawn zone moved the player within 30 blocks of spawn and chimed.
        assertTrue(Math.hypot(player.getX(), player.getZ()) <= 31, player.blockPosition().toString());
        assertTrue(TestGame.level().sounds.stream().anyMatch(s -> s.sound() == SoundEvents.NOTE_BLOCK_CHIME.value()));
        assertTrue(Minecraft.messages.contains("[overlay] Respawn: world spawn \u00b7 0/8 zones"));
    }

    @Test
    void deathsBelowATierGiveNothingAndLaterTiersReplaceEarlierOnesOfTheFamily() {
        TestGame.start();
        ServerPlayer player = TestGame.newWorld("BlockBusters");
        dieAndRespawn(player);
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        deaths().addDeaths(170, player);
        dieAndRespawn(player);
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.CHAINMAIL_HELMET));
        assertTrue(player.getInventory().contains(new net.minecraft.world.item.ItemStack(Items.WOODEN_PICKAXE)));
    }

    @Test
    void aSaveFileThatCannotBeReadIsKeptAsItIs() throws Exception {
        TestGame.start();
        TestGame.newWorld("BlockBusters");
        String world = TestGame.mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).normalize().getFileName().toString();
        Path shared = FabricLoader.getInstance().getConfigDir().resolve("minecontrol-deaths.json");
        String before = Files.readString(shared);
        try {
            Files.writeString(shared, "{\"deaths\": 5, \"worldStartMs\": 17");
            deaths().setWorldKey(null); // loads the shared save
            deaths().setWorldKey(world); // and stores it on the way out
            assertEquals("{\"deaths\": 5, \"worldStartMs\": 17", Files.readString(shared));
        } finally {
            Files.writeString(shared, before);
        }
    }

    @Test
    void fiveMonsterKillsGiveAnElytraChargeOnceTheElytraIsUnlocked() {
        TestGame.start();
        ServerPlayer player = TestGame.newWorld("BlockBusters");
        deaths().addDeaths(830, player);
        for (int i = 0; i < 5; i++) {
            var mob = EntityTypes.SKELETON.spawn(TestGame.level(), new BlockPos(2, -60, 2), EntitySpawnReason.EVENT);
            mob.hurtServer(TestGame.level(), new DamageSource(new DamageType("player"), player, player), 1000);
        }
        TestGame.ticks(2);
        assertTrue(player.getInventory().getItem(8).is(Items.FIREWORK_ROCKET));
    }

    @Test
    void theLadderScaleFromTheSettingsRaisesEachTier() {
        TestGame.start();
        ModConfig config = MineControlClient.instance.getConfig();
        ServerPlayer player = TestGame.newWorld("BlockBusters");
        try {
            config.deathLadderScale = 2.0;
            SettingsTest.openSettings();
            TestGame.act("click Done");
            deaths().addDeaths(7, player);
            dieAndRespawn(player);
            assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
            deaths().addDeaths(7, player);
            dieAndRespawn(player);
            assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.LEATHER_HELMET));
        } finally {
            config.deathLadderScale = 1.0;
            SettingsTest.openSettings();
            TestGame.act("click Done");
        }
    }

    @Test
    void healthLostIsCountedAndADeathByAViewersMobIsCreditedToThem() {
        TestGame.start();
        ServerPlayer player = TestGame.newWorld("BlockBusters");
        int before = LifeTracker.getLifeLost();
        player.hurtServer(TestGame.level(), new DamageSource(new DamageType("generic"), null, null), 4);
        assertEquals(before + 4, LifeTracker.getLifeLost());

        TestGame.bridge.queueRedeem("cow_cow_cow", "erin", 1);
        assertTrue(TestGame.tickUntil(400, () -> TestGame.level().entities.stream().anyMatch(e -> TrapOwners.ownerOf(e) != null)));
        var cow = TestGame.level().entities.stream().filter(e -> TrapOwners.ownerOf(e) != null).findFirst().get();
        player.hurtServer(TestGame.level(), new DamageSource(new DamageType("mob"), cow, cow), 1000);
        assertTrue(TestGame.tickUntil(10, () -> TestGame.screen() instanceof DeathScreen));
        TestGame.act("click Respawn");
        assertTrue(TestGame.tickUntil(200, () -> TestGame.bridge.received.stream().anyMatch(r -> r.startsWith("POST /events")
                && r.contains("\"action\":\"death_credit\"") && r.contains("\"user\":\"erin\",\"slug\":\"cow_cow_cow\",\"via\":\"entity\""))));
    }
}
