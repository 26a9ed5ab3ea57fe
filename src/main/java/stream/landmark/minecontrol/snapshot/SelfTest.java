package stream.landmark.minecontrol.snapshot;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Dev self-test harness activated by the {@code MINECONTROL_SELFTEST} environment
 * variable.  When set, it drives the game through a scripted sequence:
 *
 * <pre>
 *   MINECONTROL_SELFTEST=nuke      # nuclear explosion sequence
 *   MINECONTROL_SELFTEST=volcano   # volcano
 *   MINECONTROL_SELFTEST=meteor    # meteor shower
 *   MINECONTROL_SELFTEST=blackhole # black hole
 *   MINECONTROL_SELFTEST=neo       # freeze effect
 *   MINECONTROL_SELFTEST=tryskills # open the skill list and trigger one skill
 *   MINECONTROL_SELFTEST=persist1  # write challenge state into a test world
 *   MINECONTROL_SELFTEST=persist2  # reopen that world and log the read-back state
 * </pre>
 *
 * <p>The effect sequence performs:
 * <ol>
 *   <li>create a test world</li>
 *   <li>switch the player to creative flight</li>
 *   <li>fire the effect directly</li>
 *   <li>move the player around the anchor point via {@code teleportTo}</li>
 *   <li>save screenshots at scheduled ticks</li>
 *   <li>quit the game</li>
 * </ol>
 */
public final class SelfTest {

  private SelfTest() {}

  /** Value of the MINECONTROL_SELFTEST environment variable, or null if not set. */
  private static final String selfTestMode = System.getenv("MINECONTROL_SELFTEST");

  /** True when the self-test env variable is present and non-blank. */
  public static boolean isActive() {
    return selfTestMode != null && !selfTestMode.isBlank();
  }

  /** Guards against re-creating the test world on subsequent title-screen visits. */
  private static boolean worldCreated   = false;
  /** One-shot latch: true once the player has been set up and the schedule configured. */
  private static boolean effectFired    = false;
  /** One-shot latch: true once the mode's scripted action has run. */
  private static boolean actionDone     = false;
  /** Ticks counted while a world and player are loaded (-1 before the first one). */
  private static int     tickCount      = -1;

  /** Index of the next screenshot slot to fire (incremented by the tick loop). */
  private static int     shotIndex      = 0;
  /** Tick numbers at which to take screenshots — tuned per effect type. */
  private static int[]   shotTicks      = new int[0];
  /** Tick at which to quit the game — tuned per effect type. */
  private static int     quitTick       = 600;

  /** Anchor point around which the player is placed for the effect. */
  private static net.minecraft.world.phys.Vec3 effectAnchor = null;

  /**
   * Register the screen/tick event listeners that drive the scripted test.
   */
  public static void init() {
    MineControl.LOGGER.warn("[selftest] ACTIVE: {} — this is a dev harness run", selfTestMode);

    // When the matching screen appears, create (or open) the test world.
    ScreenEvents.AFTER_INIT.register((mc, screen, scaledWidth, scaledHeight) -> {
      if (!worldCreated && screen instanceof MainMenuScreen) {
        worldCreated     = true;
        String mode = selfTestMode.trim().toLowerCase();

        // persist2: open the world created by persist1.
        if ("persist2".equals(mode)) {
          MineControl.LOGGER.warn("[selftest] opening existing world…");
          mc.execute(() -> mc.createWorldOpenFlows()
              .openWorld("persist-test", () -> MineControl.LOGGER.warn("[selftest] OPEN FAILED")));
          return;
        }

        // All other modes create a new world.
        String worldName = "persist1".equals(mode) ? "persist-test" : "selftest-" + mode;
        String gameMode  = "persist1".equals(mode) ? "challenge"   : "casual";
        MineControl.LOGGER.warn("[selftest] creating world…");
        mc.execute(() -> WorldCreator.createWorld(mc, gameMode, worldName,
            WorldCreator.WorldType.NORMAL, null, null, new TitleScreen()));
      }
    });

    // Per-tick driver: waits for the world to load, then runs the scripted sequence.
    ClientTickEvents.END_CLIENT_TICK.register(SelfTest::onClientTick);
  }

  /**
   * End-of-client-tick callback that drives the scripted self-test state machine.
   *
   * <p>Phases (in order):
   * <ol>
   *   <li>Ticks 0–39: wait for the world to finish loading.</li>
   *   <li>Tick 40: configure the schedule and switch the player to creative flight.</li>
   *   <li>Tick 100 (persist modes): write or read the challenge state, then quit at tick 200.</li>
   *   <li>Tick 100 (tryskills): open the skill list and trigger a skill.</li>
   *   <li>Tick 100 (effect modes): record the anchor and fire the effect.</li>
   *   <li>Every other tick after that: strip vision effects and re-place the player around the anchor.</li>
   *   <li>At each scheduled shot tick: save a screenshot.</li>
   *   <li>At {@code quitTick}: stop the game.</li>
   * </ol>
   *
   * @param mc the Minecraft client instance provided by the callback
   */
  private static void onClientTick(net.minecraft.client.Minecraft mc) {
    try {
      String mode = selfTestMode.trim().toLowerCase();
      net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
      // Guard: wait until the world is loaded and the local player has spawned.
      if (mc.level == null || mc.player == null || server == null) return;
      if (server.getPlayerList().getPlayers().isEmpty()) return;

      tickCount++;

      // Give the world a moment to settle before launching into the test.
      if (!effectFired && tickCount >= 40) {
        effectFired = true;
        configureSchedule(mode);
        server.execute(() -> {
          net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayers().get(0);
          p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
          p.getAbilities().flying = true;
          p.onUpdateAbilities();
        });
      }

      // persist1/persist2: skip the visual effect entirely and instead exercise
      // the challenge-state save/load round-trip.
      if (effectFired && !actionDone && tickCount >= 100 && mode.startsWith("persist")) {
        actionDone = true;
        ChallengeRuns pt = MineControlClient.instance.getProgressTracker();
        if ("persist1".equals(mode)) {
          // Write known values; persist2 reads them back after a restart.
          server.execute(() -> {
            for (int i = 0; i < 3690; i++) pt.addMined(1.0);
            pt.adjustGoal(10000L);
            MineControl.LOGGER.warn("[selftest] persist1 wrote: mined={} goal={}", pt.getBlocksMined(), pt.getBlocksToBeMined());
          });
        } else {
          // persist2: log the values written by persist1.
          MineControl.LOGGER.warn("[selftest] persist2 read: mined={} goal={} (want 3690/20000)",
              pt.getBlocksMined(), pt.getBlocksToBeMined());
        }
        return;
      }
      // Persist modes don't shoot effects — stay alive long enough then quit cleanly.
      if (actionDone && mode.startsWith("persist") && tickCount >= 200) {
        MineControl.LOGGER.warn("[selftest] persist done — quitting");
        mc.stop();
        return;
      }

      if (effectFired && !actionDone && tickCount >= 100 && "tryskills".equals(mode)) {
        // Open the skill list screen and trigger one listed skill.
        actionDone = true;
        MineControlClient c = MineControlClient.instance;
        java.util.List<SkillCatalog.Skill> listed = c.listRedeems();
        // Prefer a skill whose slug contains "meteor"; fall back to the first one listed.
        String pick = listed.isEmpty() ? null :
            listed.stream().map(SkillCatalog.Skill::getSlug)
                .filter(s -> s.contains("meteor")).findFirst()
                .orElse(listed.get(0).getSlug());
        MineControl.LOGGER.warn("[selftest] try skills: {} listed, clicking {}", listed.size(), pick);
        mc.setScreenAndShow(new TrySkillsScreen(null));
        if (pick != null) c.triggerRedeem(pick);
        return;
      }

      if (effectFired && !actionDone && tickCount >= 100) {
        actionDone = true;
        MineControl.LOGGER.warn("[selftest] firing {}", mode);

        // Run all world-interaction code on the server thread.
        server.execute(() -> {
          net.minecraft.server.level.ServerLevel level = server.overworld();
          net.minecraft.server.level.ServerPlayer player =
              server.getPlayerList().getPlayers().get(0);

          prepareEffect(mode, level, player);

          // Synthetic trigger event for the test.
          DonationEvent ev = new DonationEvent("selftest", "", 2, 5.0);
          switch (mode) {
            case "nuke":
              DisasterEvents.nuclearStrikeAtPlayer(level, player, ev);
              break;
            case "volcano":
              DisasterEffects.volcano(level, player, ev);
              break;
            case "meteor":
              DisasterEvents.meteorShower(level, player, ev);
              break;
            case "blackhole":
              BlackHoleEffects.startBlackHole(level, player, ev);
              break;
            case "neo":
              NeoFreezeEffect.freeze(level, player, ev);
              break;
            default:
              MineControl.LOGGER.warn("[selftest] unknown effect {}", mode);
          }

          // Immediate placement so even the first shot is framed right.
          applyEffect(mode, level, player);
        });
      }

      // Re-place the player around the anchor every other tick so the
      // effect stays framed regardless of player drift.
      if (actionDone && effectAnchor != null && (tickCount & 1) == 0) {
        server.execute(() -> {
          net.minecraft.server.level.ServerPlayer player =
              server.getPlayerList().getPlayers().get(0);
          // Strip vision-altering effects so the screenshots are readable.
          player.removeEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
          player.removeEffect(net.minecraft.world.effect.MobEffects.NAUSEA);
          player.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
          player.getAbilities().flying = true;
          player.onUpdateAbilities();
          teleportAroundAnchor(mode, server.overworld(), player);
        });
      }

      // Save a screenshot when the next scheduled tick is reached.
      if (actionDone && shotIndex < shotTicks.length && tickCount >= shotTicks[shotIndex]) {
        int sequenceNumber = shotIndex++;
        String shotName = "selftest-" + mode + "-" + String.format("", sequenceNumber) + ".png";
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, shotName,
            mc.gameRenderer.mainRenderTarget(), 1,
            (Component msg) -> MineControl.LOGGER.warn("[selftest] shot {}", shotName));
      }

      // Exit once the quit tick is reached.
      if (actionDone && tickCount >= quitTick) {
        MineControl.LOGGER.warn("[selftest] done — quitting");
        mc.stop();
      }
    } catch (Throwable t) {
      // Swallow all errors so a failing tick does not crash the client.
      MineControl.LOGGER.warn("[selftest] tick failed: {}", t.toString());
    }
  }

  // ---- Per-effect scheduling ----

  /**
   * Configure the screenshot schedule and quit tick for a given effect mode.
   */
  private static void configureSchedule(String mode) {
    switch (mode) {
      case "nuke":
        shotTicks = new int[]{130, 160, 200, 260, 340, 420, 480};
        quitTick  = 540; break;
      case "volcano":
        shotTicks = new int[]{200, 320, 440, 560, 680, 800};
        quitTick  = 860; break;
      case "meteor":
        shotTicks = new int[]{140, 180, 240, 320, 420, 520};
        quitTick  = 580; break;
      case "blackhole":
        shotTicks = new int[]{130, 200, 300, 390, 410, 430, 450};
        quitTick  = 500; break;
      case "neo":
        shotTicks = new int[]{120, 160, 220, 300, 380, 440};
        quitTick  = 520; break;
      default:
        shotTicks = new int[]{150, 300};
        quitTick  = 400; break;
    }
  }

  /**
   * Record the effect anchor.  For the nuke, the player is first turned to yaw 180
   * in place and the anchor is set 55 blocks toward -Z; other modes anchor at the
   * player's position.
   */
  private static void prepareEffect(String mode, net.minecraft.server.level.ServerLevel level,
                                    net.minecraft.server.level.ServerPlayer player) {
    if ("nuke".equals(mode)) {
      player.teleportTo(level, player.getX(), player.getY(), player.getZ(),
          java.util.Set.of(), 180.0f, 0.0f, true);
      effectAnchor = new net.minecraft.world.phys.Vec3(
          player.getX(), player.getY(), player.getZ() - 55);
    } else {
      effectAnchor = player.position();
    }
  }

  /** Place the player at the vantage point for the given effect. */
  private static void applyEffect(String mode, net.minecraft.server.level.ServerLevel level,
                                  net.minecraft.server.level.ServerPlayer player) {
    teleportAroundAnchor(mode, level, player);
  }

  /**
   * Reposition the player relative to the effect anchor.
   *
   * @param mode   effect identifier
   * @param level  server level
   * @param player player to move
   */
  private static void teleportAroundAnchor(String mode, net.minecraft.server.level.ServerLevel level,
                                           net.minecraft.server.level.ServerPlayer player) {
    if (effectAnchor == null) return;
    switch (mode) {
      case "nuke":
        player.teleportTo(level, effectAnchor.x, effectAnchor.y + 58, effectAnchor.z + 95,
            java.util.Set.of(), 180.0f, 12.0f, true);
        break;
      case "volcano":
        player.teleportTo(level, effectAnchor.x, effectAnchor.y + 30, effectAnchor.z + 68,
            java.util.Set.of(), 180.0f, -14.0f, true);
        break;
      case "meteor":
        player.teleportTo(level, effectAnchor.x, effectAnchor.y + 12, effectAnchor.z,
            java.util.Set.of(), 180.0f, -22.0f, true);
        break;
      // Other effects leave the player where they are.
      default:
        break;
    }
  }
}
