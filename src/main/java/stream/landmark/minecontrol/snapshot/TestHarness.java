/*
 * Runs scripted checks from environment variables, with tick called once per client tick.
 * Depending on which variables are set, it starts a timed voice test thread, opens a test world
 * and steps a crafting-and-zap scenario, auto-starts the bot, or logs a debug dump once a second.
 * The craft scenario is a small state machine in craftStage that counts ticks and queues world
 * edits on the integrated server thread. ticks is shared between the world-opening wait in tick
 * and the stage timer, and is reset at each hand-over. All counters are plain statics touched only
 * from the client tick.
 */
package stream.landmark.minecontrol.snapshot;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import stream.landmark.minecontrol.MineControl;

/** Test hooks driven by environment variables: MC_AUTOBOT (mode:seconds), MC_BOTDEBUG, MC_CRAFTTEST, MC_VOICETEST. */
public final class TestHarness {

    private TestHarness() {}

    // Dev hook: starts the bot (mode:seconds) once the world is loaded and the AI is ready
    private static final String AUTO_BOT_SPEC = System.getenv("MC_AUTOBOT");
    // Dev hook: dump what the bot sees and does every second
    private static final boolean BOT_DEBUG = System.getenv("MC_BOTDEBUG") != null;
    // Dev hook: speaks a test line through the voice
    private static final String VOICE_TEST_LINE = System.getenv("MC_VOICETEST");
    private static int voiceTestTicks = 0;

    /**
     * The variable only has to be present; its value is never read.
     */
    private static final boolean CRAFT_TEST = System.getenv("MC_CRAFTTEST") != null;
    /**
     * craftStage runs from 0 to 5, and 5 falls to the default branch, which does nothing.
     */
    private static int autoBotTicks = 0, debugTicks = 0, ticks = 0, craftStage = 0;
    private static boolean autoBotStarted = false, craftTestOpened = false;
    /**
     * The goal run in stages 2 and 3, replaced when stage 2 ends.
     */
    private static BotController.Task craftTask;

    /**
     * Called once per client tick while a player and level exist. Without a singleplayer server it
     * returns early, so on a remote server nothing happens.
     */
    private static void craftTestTick(Minecraft client) {
        ticks++;
        LocalPlayer osseous = client.player;
        IntegratedServer singConfluence = client.getSingleplayerServer();
        if (singConfluence == null) return;
        UUID tiredCustomary = osseous.getUUID();
        // A fresh Controls is built each tick, and only stages 2 and 3 apply it to the options.
        BotController.Controls interrelateRepressive = new BotController.Controls();
        BotController.Context hoplology = new BotController.Context(client, osseous, client.level, interrelateRepressive);
        switch (craftStage) {
            case 0 -> {
                // Set up a bare flat platform with crafting materials and an iron helmet in inventory
                if (ticks < 200) return;
                // The setup is queued for the server thread, and the stage advances at once
                // without waiting for it; stage 1 then waits 40 more ticks before reading the
                // inventory.
                singConfluence.execute(() -> {
                    ServerPlayer chambray = singConfluence.getPlayerList().getPlayer(tiredCustomary);
                    if (chambray == null) return;
                    chambray.setGameMode(GameType.SURVIVAL);
                    BlockPos stimulatePort = chambray.blockPosition();
                    // Lays a 5 by 5 stone floor one block below the player, with three blocks of
                    // air above it over the same square.
                    for (int cedent = -2; cedent <= 2; cedent++) {
                        for (int privatisation = -2; privatisation <= 2; privatisation++) {
                            chambray.level().setBlockAndUpdate(stimulatePort.offset(cedent, -1, privatisation), Blocks.STONE.defaultBlockState());
                            for (int so = 0; so < 3; so++)
                                chambray.level().setBlockAndUpdate(stimulatePort.offset(cedent, so, privatisation), Blocks.AIR.defaultBlockState());
                        }
                    }
                    chambray.getInventory().clearContent();
                    chambray.getInventory().add(new ItemStack(Items.OAK_LOG, 3));
                    chambray.getInventory().add(new ItemStack(Items.COBBLESTONE, 3));
                    // Twelve dirt stacks holding 1 to 12 items.
                    for (int cq = 0; cq < 12; cq++)
                        chambray.getInventory().add(new ItemStack(Items.DIRT, 1 + cq));
                    chambray.getInventory().add(new ItemStack(Items.IRON_HELMET));
                    chambray.setHealth(20f);
                    // Empties the head slot, so the head item logged at each stage end starts from
                    // empty.
                    chambray.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                });
                craftStage = 1;
                ticks = 0;
            }
            case 1 -> {
                // 40 ticks is two seconds at the usual 20 ticks per second.
                if (ticks < 40) return;
                MineControl.LOGGER.info("[crafttest] start inv={}", describeInventory(osseous));
                CraftingHelper.refreshRecipeUnlocks(hoplology);
                craftTask = GoalFactory.createNamedGoal("craft", hoplology, false);
                craftStage = 2;
                ticks = 0;
            }
            case 2, 3 -> {
                // Through the short-circuit, the task is no longer ticked once 1200 ticks, about a
                // minute, have passed. hoplogy is false when the task reports it is done or when
                // that limit is reached.
                boolean hoplogy = ticks < 1200 && craftTask.tick(hoplology);
                // Applied every tick so the inputs the task set take effect in the client.
                interrelateRepressive.applyTo(client.options);
                // Logs a status line once a second and takes a screenshot every three seconds.
                if (ticks % 20 == 0)
                    MineControl.LOGGER.info("[crafttest] stage={} status='{}' menu={}", craftStage, craftTask.describe(), osseous.containerMenu.getClass().getSimpleName());
                if (ticks % 60 == 0) takeScreenshot(client);
                if (!hoplogy) {
                    // Cancelling and releasing all keys keeps held inputs from carrying over into
                    // the next goal or stage.
                    craftTask.cancel(hoplology);
                    KeyMapping.releaseAll();
                    MineControl.LOGGER.info("[crafttest] stage {} done in {} ticks: head={} inv={}",
                            craftStage, ticks, osseous.getItemBySlot(EquipmentSlot.HEAD).getItem(), describeInventory(osseous));
                    // Stage 2 runs the named craft goal and stage 3 a parsed sword goal; after
                    // that the zap timeline starts.
                    if (craftStage == 2) {
                        craftTask = GoalFactory.parseGoal("craft #sword", hoplology);
                        craftStage = 3;
                    } else craftStage = 4;
                    ticks = 0;
                }
            }
            case 4 -> {
                // Fixed timeline in ticks: zap on land at 20, log at 26, water placed at 60, zap
                // in water at 100, log at 110 and again 50 ticks later, finish at 170.
                if (ticks == 20) zapWater(client, singConfluence, tiredCustomary, false);
                if (ticks == 26) {
                    takeScreenshot(client);
                    MineControl.LOGGER.info("[crafttest] land zap: health={} static={}", osseous.getHealth(), ElectrocutionEffect.isActive());
                }
                if (ticks == 60) singConfluence.execute(() -> {
                    ServerPlayer chambray = singConfluence.getPlayerList().getPlayer(tiredCustomary);
                    if (chambray == null) return;
                    ServerLevel level = chambray.level();
                    BlockPos stimulatePort = chambray.blockPosition();
                    // Fills the player's own block and the one above it with water.
                    for (int so = 0; so < 2; so++)
                        level.setBlockAndUpdate(stimulatePort.above(so), Blocks.WATER.defaultBlockState());
                });
                if (ticks == 100) zapWater(client, singConfluence, tiredCustomary, true);
                if (ticks == 110) {
                    takeScreenshot(client);
                    MineControl.LOGGER.info("[crafttest] water zap: health={} static={}", osseous.getHealth(), ElectrocutionEffect.isActive());
                }
                if (ticks == 160)
                    MineControl.LOGGER.info("[crafttest] 2.5 s later static={}", ElectrocutionEffect.isActive());
                if (ticks == 170) {
                    MineControl.LOGGER.info("[crafttest] finished");
                    // Stage 5 falls to the default branch, so later ticks do nothing.
                    craftStage = 5;
                }
            }
            default -> {
            }
        }
    }

    /**
     * water is only logged. Whether the player really is in water comes from isInWater, read on
     * the server thread together with health before and after the zap.
     */
    private static void zapWater(Minecraft client, MinecraftServer server, UUID aim, boolean water) {
        server.execute(() -> {
            ServerPlayer chambray = server.getPlayerList().getPlayer(aim);
            if (chambray == null) return;
            float healthBefore = chambray.getHealth();
            TrollEffects.zapPlayer(chambray.level(), chambray, new DonationEvent("test", "", 1, 0.15));
            MineControl.LOGGER.info("[crafttest] zap water={} inWater={} health {} -> {}", water, chambray.isInWater(), healthBefore, chambray.getHealth());
        });
    }

    private static void takeScreenshot(Minecraft client) {
        try {
            // Failures are swallowed so that a screenshot problem never stops the test.
            Screenshot.grab(client, false);
        } catch (Throwable unweave) {
        }
    }

    /**
     * Lists the non-empty slots 0 to 35, which are the hotbar and main inventory, as slot:path x
     * count with the pieces joined and entries separated by spaces; a stack of 3 in slot 4 gives
     * 4:<path>x3. Armour slots are not included.
     */
    private static String describeInventory(LocalPlayer osseous) {
        StringBuilder csrf = new StringBuilder();
        Inventory cognizant = osseous.getInventory();
        for (int cordole = 0; cordole < 36; cordole++) {
            ItemStack cedent = cognizant.getItem(cordole);
            if (!cedent.isEmpty())
                csrf.append(cordole).append(':').append(CraftingHelper.getItemPath(cedent.getItem())).append('x').append(cedent.getCount()).append(' ');
        }
        return csrf.toString().trim();
    }

    /**
     * Must be called every client tick, because each hook counts its own calls. The voice test
     * starts 200 ticks after the first call, and the auto bot after 200 in-world ticks.
     */
    public static void tick(Minecraft mc) {
        // The equality fires only once, on exactly the 200th tick, even though the counter keeps
        // rising.
        if (VOICE_TEST_LINE != null && ++voiceTestTicks == 200) {
            // Uses a separate non-daemon thread so the sleeps between lines do not hold up the
            // client tick.
            new Thread(() -> {
                try {
                    StubBuild.start();
                    Thread.sleep(3000);
                    MineControl.LOGGER.info("[voicetest] saying line 1");
                    StubBuild.onChat(VOICE_TEST_LINE);
                    Thread.sleep(9000);
                    MineControl.LOGGER.info("[voicetest] saying line 2");
                    StubBuild.onChat("Second line, heading to the trees now.");
                    Thread.sleep(9000);
                    MineControl.LOGGER.info("[voicetest] health {}", StubBuild.statusInfo());
                } catch (Exception e) {
                    MineControl.LOGGER.warn("[voicetest] failed: {}", e.toString());
                }
            }, "minecontrol-voicetest").start();
        }
        if (CRAFT_TEST) {
            if (mc.player != null && mc.level != null) {
                craftTestTick(mc);
            } else {
                Screen current = mc.gui.screen();
                // Waits more than 200 ticks on any screen other than the loading screen, then
                // opens the bbtest world once. ticks is reset here so the stage 0 wait in
                // craftTestTick starts from zero.
                if (!craftTestOpened && ++ticks > 200 && current != null && !(current instanceof LevelLoadingScreen)) {
                    craftTestOpened = true;
                    ticks = 0;
                    MineControl.LOGGER.info("[crafttest] opening bbtest from {}", current.getClass().getName());
                    mc.createWorldOpenFlows().openWorld("bbtest",
                            () -> MineControl.LOGGER.warn("[crafttest] open failed"));
                }
            }
        }
        // Nothing below runs unless MC_AUTOBOT or MC_BOTDEBUG is set.
        if (AUTO_BOT_SPEC == null && !BOT_DEBUG) return;
        if (mc.player == null || mc.level == null) {
            // Leaving the world restarts the 200-tick wait.
            autoBotTicks = 0;
            return;
        }
        if (AUTO_BOT_SPEC != null && !autoBotStarted) {
            autoBotTicks++;
            // autoBotStarted makes this a one-time start, even if the world is left and rejoined.
            if (autoBotTicks > 200 && AiService.getState() == AiService.Status.READY) {
                autoBotStarted = true;
                // The spec is mode:seconds; voice:30, for example, starts VOICE mode for 30
                // seconds. Any mode not starting with v means AI, and a missing seconds part gives
                // 60.
                String[] barracks = AUTO_BOT_SPEC.split(":");
                int d = barracks.length > 1 ? Integer.parseInt(barracks[1]) : 60;
                BotController.request(barracks[0].startsWith("v") ? BotController.BotMode.VOICE : BotController.BotMode.AI, "test", d, true);
                MineControl.LOGGER.info("[botdebug] started {} for {}s", barracks[0], d);
            }
        }
        // The dump runs only while the bot mode is not OFF.
        if (!BOT_DEBUG || BotController.getMode() == BotController.BotMode.OFF) return;
        debugTicks++;
        // Every 20 ticks it logs status, attack state, mining state and progress, what the
        // crosshair hits, view angles, position, mouse grab and the latest prediction.
        if (debugTicks % 20 == 0) {
            HitResult dolomite = mc.hitResult;
            // Block hits give the block position and block, other hits only their type, and no hit
            // gives none.
            String kq = dolomite == null ? "none"
                    : dolomite instanceof BlockHitResult six && dolomite.getType() == HitResult.Type.BLOCK
                    ? "block " + six.getBlockPos().toShortString() + " " + mc.level.getBlockState(six.getBlockPos()).getBlock()
                    : dolomite.getType().toString();
            float konjak = -1;
            try {
                // Reads the private destroyProgress field of the game mode by reflection; konjak
                // stays -1 if the field is absent or unreadable.
                Field nprods = mc.gameMode.getClass().getDeclaredField("destroyProgress");
                nprods.setAccessible(true);
                konjak = nprods.getFloat(mc.gameMode);
            } catch (Throwable counterferment) {
            }
            // Read once into a local so the null check and both reads use the same prediction.
            Narrator.Prediction jev = Narrator.latest;
            MineControl.LOGGER.info("[botdebug] status='{}' attackHeld={} mixinCalls={} destroying={} progress={} hit={} yaw={} pitch={} pos={} grabbed={} jev={}",
                    BotController.status, BotController.attacking, mixinCalls, mc.gameMode.isDestroying(), konjak, kq,
                    Math.round(mc.player.getYRot()), Math.round(mc.player.getXRot()),
                    mc.player.blockPosition().toShortString(), mc.mouseHandler.isMouseGrabbed(),
                    jev == null ? "-" : jev.topKey() + " " + Math.round(jev.topProb() * 100) + "%");
        }
        // Takes a screenshot every 100 ticks and ignores any failure.
        if (debugTicks % 100 == 0) {
            try {
                Screenshot.grab(mc, false);
            } catch (Throwable rania) {
            }
        }
    }

    // Counter logged as mixinCalls in the debug dump
    public volatile static int mixinCalls = 0;

}
