/*
 * Covers the mod's world list and new-world screens. The tests check list order and filtering by
 * mode, the prompt when a picked world belongs to another mode, the level settings each mode
 * builds, and the offer to resume an open BlockBusters run. The helpers list and create navigate
 * from the main menu by clicking labelled buttons, and WorldGuardTest uses them as well. playing
 * reads the name of the singleplayer world now open. Tests that create a BlockBusters world
 * restore activeChallengeWorld afterwards.
 */
package stream.landmark.minecontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;

import org.junit.jupiter.api.Test;

import stream.landmark.minecontrol.client.MineControlClient;
import stream.landmark.minecontrol.snapshot.ConfirmScreen;
import stream.landmark.minecontrol.snapshot.IntroScreen;
import stream.landmark.minecontrol.snapshot.MainMenuScreen;
import stream.landmark.minecontrol.snapshot.ModConfig;
import stream.landmark.minecontrol.snapshot.NewWorldScreen;
import stream.landmark.minecontrol.snapshot.RunStatus;
import stream.landmark.minecontrol.snapshot.WorldListScreen;

class WorldScreensTest {
    /** From the main menu, the card's world list (past its intro). */
    static void list(String card) {
        TestGame.mc.setScreenAndShow(new MainMenuScreen());
        TestGame.act("click " + card);
        // Only cards with an intro need Continue; the two ticks then let the next screen settle.
        if (TestGame.screen() instanceof IntroScreen) TestGame.act("click Continue");
        TestGame.ticks(2);
    }

    /** Makes a world of that card named name, clicking the given option buttons first; returns its server. */
    static MinecraftServer create(String card, String name, String... options) {
        list(card);
        // A card may open the new-world screen directly; only the list needs New world clicked.
        if (TestGame.screen() instanceof WorldListScreen) TestGame.act("click New world");
        assertInstanceOf(NewWorldScreen.class, TestGame.screen());
        TestGame.act("type " + name);
        for (String o : options) TestGame.act("click " + o);
        TestGame.act("click Create");
        // If a prompt appears, Start new carries on with the world being created.
        if (TestGame.screen() instanceof ConfirmScreen) TestGame.act("click Start new");
        // Waits up to 40 ticks until the running server's level has this name, so a server still
        // running an earlier world does not satisfy the check.
        assertTrue(TestGame.tickUntil(40, () -> TestGame.mc.getSingleplayerServer() != null
                && TestGame.mc.getSingleplayerServer().getWorldData().getLevelName().equals(name)));
        TestGame.ticks(2);
        return TestGame.mc.getSingleplayerServer();
    }

    static String playing() { return TestGame.mc.getSingleplayerServer().getWorldData().getLevelName(); }

    @Test
    void worldListShowsTheModesOwnWorldsNewestFirstAndOpensAPickedOne() {
        TestGame.start();
        create("Parkour", "Course A");
        create("Parkour", "Course B");
        create("Play with Skills", "Newer casual");
        list("Parkour");
        List<String> rows = MainMenuTest.buttons();
        // The world rows follow New world. Course B comes before Course A (newest first), and
        // Newer casual is absent because it belongs to another mode.
        int first = rows.indexOf("New world") + 1;
        // A row reads as the world name, three spaces, a middle dot, three spaces, then the mode's
        // title.
        assertEquals(List.of("Course B   ·   Parkour", "Course A   ·   Parkour"), rows.subList(first, first + 2));
        TestGame.act("click Course A   ·   Parkour");
        TestGame.ticks(2);
        assertEquals("Course A", playing());
        // Picking a Parkour world from its own list sets the config mode to parkour.
        assertEquals("parkour", MineControlClient.instance.getConfig().mode);
        // Opened with no pending request, as Other worlds opens one, a world runs under its own mode.
        TestGame.mc.createWorldOpenFlows().openWorld("Newer casual", () -> {});
        TestGame.ticks(2);
        assertEquals("casual", MineControlClient.instance.getConfig().mode);
    }

    @Test
    void pickingAWorldOfAnotherModeAsksBeforeSwitchingIt() {
        TestGame.start();
        create("Parkour", "Old course");
        list("Play with Skills");
        TestGame.act("click Old course   ·   Parkour");
        // Old course is a Parkour world picked from the Play with Skills list, so a prompt
        // appears; Back returns to the list.
        assertInstanceOf(ConfirmScreen.class, TestGame.screen());
        TestGame.act("click Back");
        assertInstanceOf(WorldListScreen.class, TestGame.screen());
        TestGame.act("click Old course   ·   Parkour");
        TestGame.act("click Switch");
        TestGame.ticks(2);
        assertEquals("Old course", playing());
        // After Switch, the world's stored mode becomes casual, and commands stay off.
        assertEquals("casual", MineControlClient.instance.getConfig().getWorldMode("Old course"));
        assertFalse(TestGame.mc.getSingleplayerServer().getPlayerList().isAllowCommandsForAllPlayers());
        // Try Skills' list opens its worlds with commands.
        TestGame.mc.setScreenAndShow(new MainMenuScreen());
        TestGame.act("click Try Skills");
        // The row now shows Play with Skills, the mode recorded by the switch.
        TestGame.act("click Old course   ·   Play with Skills");
        TestGame.ticks(2);
        assertTrue(TestGame.mc.getSingleplayerServer().getPlayerList().isAllowCommandsForAllPlayers());
    }

    @Test
    void newWorldScreenBuildsEachModesWorldType() {
        TestGame.start();
        var parkour = create("Parkour", "Void course").getWorldData();
        var flat = (FlatLevelSource) parkour.dimensions().overworld();
        // Parkour is a flat world with no layers and the void biome, without structures or
        // commands.
        assertTrue(flat.settings.layers().isEmpty());
        assertTrue(flat.settings.biome().is(TestGame.level().registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_VOID)));
        assertFalse(parkour.options().generateStructures());
        assertFalse(TestGame.mc.getSingleplayerServer().getPlayerList().isAllowCommandsForAllPlayers());

        // The three option clicks are expected to store medium:inferno:soft for this world, with
        // magma on top and creative mode.
        var pit = create("Fill the Pit", "Inferno pit", "Theme: Classic", "Theme: Meadow", "Size: Small").getWorldData();
        List<FlatLayerInfo> layers = ((FlatLevelSource) pit.dimensions().overworld()).settings.layers();
        // Flat layers are listed bottom to top, so the last entry is the surface block.
        assertEquals(Blocks.MAGMA_BLOCK, layers.get(layers.size() - 1).block());
        assertEquals(GameType.CREATIVE, pit.gameType());
        assertEquals("medium:inferno:soft", MineControlClient.instance.getConfig().getWorldPitConfig("Inferno pit"));

        ModConfig cfg = MineControlClient.instance.getConfig();
        String run = cfg.activeChallengeWorld;
        // Creating a BlockBusters world changes activeChallengeWorld, so the field is saved here
        // and restored in finally.
        try {
            var challenge = create("BlockBusters", "Amplified run", "World type: Normal").getWorldData();
            // With World type: Normal, the world gets a non-flat generator, structures and
            // survival mode.
            assertFalse(challenge.dimensions().overworld() instanceof FlatLevelSource);
            assertTrue(challenge.options().generateStructures());
            assertEquals(GameType.SURVIVAL, challenge.gameType());
        } finally {
            cfg.activeChallengeWorld = run;
            RunStatus.invalidateCache();
        }
    }

    @Test
    void newBlockBustersWorldDuringARunOffersToResumeIt() {
        TestGame.start();
        ModConfig cfg = MineControlClient.instance.getConfig();
        String run = cfg.activeChallengeWorld;
        try {
            create("BlockBusters", "First run");
            create("Play with Skills", "Elsewhere");
            list("BlockBusters");
            TestGame.act("click New world");
            // Creating with the default name while First run is open brings the "Start a new run?"
            // prompt; Resume run opens First run instead.
            TestGame.act("click Create");
            assertInstanceOf(ConfirmScreen.class, TestGame.screen());
            assertEquals("Start a new run?", TestGame.screen().getTitle().getString());
            TestGame.act("click Resume run");
            TestGame.ticks(2);
            assertEquals("First run", playing());
        } finally {
            cfg.activeChallengeWorld = run;
            RunStatus.invalidateCache();
        }
    }
}
