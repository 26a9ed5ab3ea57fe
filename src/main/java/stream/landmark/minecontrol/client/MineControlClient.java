/*
 * Client entry point: loads the config, creates the client parts and joins them to the game. The
 * bridge stream feeds redeems, chat, Mine With Me joins and approved reskins; redeems run on the
 * server thread on the first player. Server work (ticks, block breaks, deaths, respawns, world
 * join) is joined by ensureSchedulerRunning, which Skills-off mode leaves for later.
 */
package stream.landmark.minecontrol.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.snapshot.*;

public class MineControlClient implements ClientModInitializer {
    /**
     * Set at client start-up and read by static code elsewhere, such as SnapshotService, to reach
     * the config and token.
     */
    public static MineControlClient instance;

    /**
     * All bridge HTTP work runs here one task at a time, off the render and server threads:
     * linking, account lookup, the redeem window, reskin fetches, create_a_redeem plans and the 30
     * s heartbeat. The daemon flag keeps this thread from holding the JVM open at exit.
     */
    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "minecontrol-bridge");
        t.setDaemon(true);
        return t;
    });
    private ModConfig config;
    private final ControlState state = new ControlState();
    private ChallengeRuns progressTracker;
    private DeathGearController deathTracker;
    private final SkillCatalog catalog = new SkillCatalog();
    private final ActionRegistry registry = new ActionRegistry();
    private BlastQueue blastQueue;
    private ApiClient apiClient;
    private DistortFeed distortFeed;
    /**
     * Guards ensureSchedulerRunning; registering again would make every server handler run twice
     * per event.
     */
    private boolean serverWorkJoined = false;
    /**
     * The server whose world join has already run. It is compared on every tick and cleared when
     * the server stops, so the next world opened joins afresh.
     */
    private MinecraftServer joinedServer;
    /**
     * The name of the joined world's folder. It keys the per-world mode, pit config and tracker
     * files, and is not cleared when the server stops.
     */
    private String worldKey;

    @Override
    public void onInitializeClient() {
        // Published before the config loads, so getConfig returns null to anyone who calls it this
        // early.
        instance = this;
        config = ModConfig.load();
        state.active = config.hudEnabled;
        progressTracker = new ChallengeRuns(config);
        // Each progress reset grants damage resistance for the credited milliseconds; the mined
        // count is unused here.
        progressTracker.setResetListener((mined, creditMs) -> DamageResistanceRule.grant(creditMs));
        // Mirrors the tracker into the HUD state after each change; state.rate receives the
        // reset-goal percentage.
        progressTracker.setChangeListener(() -> {
            state.challenge = config.isChallengeMode();
            state.mode = config.mode;
            state.blocksMined = progressTracker.getBlocksMined();
            state.goal = progressTracker.getBlocksToBeMined();
            state.progress = progressTracker.getProgressPct();
            state.rate = progressTracker.getResetGoalPct();
            state.finished = progressTracker.isChallengeComplete();
            state.resetGoalActive = progressTracker.isResetGoalActive();
        });
        deathTracker = new DeathGearController();
        blastQueue = new BlastQueue();
        EffectRegistrar.registerEffects(registry, config, blastQueue);
        ControlState.currentPlan = new RateLimiter();
        // The supplier reads the config on each call, so toggling the streak bonus in settings
        // takes effect without rebuilding the limiter.
        ControlState.currentPlan.setEnabledSupplier(config::isStreakBonusEnabled);
        // At start-up joinedServer is still null, so this applies the death ladder, skills and HUD
        // mode and returns before any per-world step.
        onSettingsChanged();
        VoiceCapture.micName = config.voiceMic;
        VoiceCapture.micGain = config.voiceGain;
        VoiceCapture.speechThresholdDb = config.voiceThresholdDb;
        VoiceCommands.fuzzyMatching = config.voiceEverything;
        apiClient = new ApiClient(config);
        apiClient.setOnUnauthorized(this::onLinkRefused);
        EventBridge.setListener(apiClient::sendEvent);
        MineGame.setResultSink(apiClient::sendEvent);
        LagCompensator.reporter = report -> apiClient.sendEvent("lag_cleanup", report);
        // The server is supplied lazily because no integrated server exists yet at start-up.
        MineGame.install(config, registry, catalog, () -> Minecraft.getInstance().getSingleplayerServer());

        HudOverlay.register(state, config);
        ToastOverlay.register();
        ElectrocutionEffect.registerTickListener();
        DisplayRegistry.init();
        SnapshotManager.register();
        BlockEntityRenderers.register(SkinBlocks.BLOCK_ENTITY_TYPE, ctx -> new ReskinBlockRenderer());
        distortFeed = new DistortFeed(config.distortRelayPort, ToastOverlay::show);
        distortFeed.start();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minecontrol", "distort_feed"),
                (graphics, tick) -> distortFeed.renderOverlay(graphics));

        // Read once at start-up: any one of the four variables turns on the test harness tick for
        // the rest of the session.
        boolean harness = System.getenv("MC_CRAFTTEST") != null || System.getenv("MC_AUTOBOT") != null
                || System.getenv("MC_VOICETEST") != null || System.getenv("MC_BOTDEBUG") != null;
        KeyMapping settingsKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.minecontrol.settings", 77));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // consumeClick runs first, so a press made while another screen is open is drained and
            // discarded rather than saved for later.
            if (settingsKey.consumeClick() && mc.gui.screen() == null) mc.setScreenAndShow(new SettingsScreen(config, this::onSettingsChanged, state));
            state.connected = apiClient.isConnected();
            ScreenShake.tick(mc);
            DistortEffects.tick(mc);
            BotController.onClientTick(mc);
            RobotEyes.captureAndDescribe();
            VoiceCommands.onClientTick();
            TrySkillsScreen.onClientTick(mc);
            distortFeed.tick();
            if (harness) TestHarness.tick(mc);
        });
        if (System.getenv("MINECONTROL_SELFTEST") != null) SelfTest.init();
        // In off mode the server handlers stay unregistered until something calls
        // ensureSchedulerRunning.
        if (!config.isOffMode()) ensureSchedulerRunning();
        // Only an install that already has a link starts the bridge now; a later link calls
        // onLinked itself.
        if (config.isApiReady()) onLinked();
        // The heartbeat runs for the life of the process, first immediately and then every 30 s;
        // sendHeartbeat returns early while unlinked.
        background.scheduleAtFixedRate(this::sendHeartbeat, 0, 30, TimeUnit.SECONDS);
        MineControl.LOGGER.info("MineControl client ready (mode {})", config.mode);
    }

    public ModConfig getConfig() { return config; }
    public ChallengeRuns getProgressTracker() { return progressTracker; }
    public DeathGearController getDeathTracker() { return deathTracker; }
    public ApiClient getApiClient() { return apiClient; }
    public ControlState getHudState() { return state; }

    public String getRedeemTitle(String slug) {
        SkillCatalog.Skill skill = catalog.getBySlug(slug);
        // Returns null for an unknown slug.
        return skill == null ? null : skill.getLabel();
    }

    public List<SkillCatalog.Skill> listRedeems() { return catalog.getSelectableSkills(); }

    public void triggerRedeem(String slug) {
        Minecraft mc = Minecraft.getInstance();
        // A local trigger uses the player's name, or an empty user when no player exists, with no
        // message, zero streak and amount, and no reward.
        runRedeem(slug, mc.player == null ? "" : mc.player.getName().getString(), null, 0, 0.0, null);
    }

    /**
     * Only the integrated server counts, so a remote multiplayer world reads as not loaded.
     */
    public boolean isWorldLoaded() { return Minecraft.getInstance().getSingleplayerServer() != null; }

    /** Stops every running skill: scheduled tasks, queued blasts, effect displays and screen effects. */
    public void clearSkills() {
        Scheduler.clear();
        blastQueue.clear();
        DisplayRegistry.discardAll();
        DistortEffects.stop();
        ScreenShake.reset();
    }

    public boolean isCreateRedeemOpen() {
        // The window is offered only when linked and the catalog actually holds the
        // create_a_redeem skill.
        return config.isApiReady() && catalog.getBySlug("create_a_redeem") != null;
    }

    /** Opens or closes the Make a Skill window on the bridge for ten minutes, then runs done on the client. */
    public void openCreateRedeemWindow(boolean open, Runnable done) {
        background.execute(() -> {
            // On success startedAt holds the closing time: now plus 600,000 ms (ten minutes) when
            // opening, 0 when closing. On failure it is left as it was.
            if (apiClient.setRedeemWindow(open ? "on" : "off", 600) != null) {
                ControlState.startedAt = open ? System.currentTimeMillis() + 600_000L : 0L;
            }
            // done always runs on the client thread, whether or not the bridge call succeeded.
            Minecraft.getInstance().execute(done);
        });
    }

    public void startNewRunFromRecap() {
        progressTracker.reset();
        deathTracker.resetProgress();
    }

    public void unlink() {
        // The stream is stopped before the token is cleared; clearLink also cancels any link still
        // polling.
        apiClient.stop();
        ConfigStore.clearLink(config);
    }

    /** The bridge refused the token: the stream stops and the token is forgotten, then the relink prompt shows once over the open screen. */
    private synchronized void onLinkRefused() {
        // Returns early when the config is not API-ready, so a refusal arriving with no usable
        // link does nothing.
        if (!config.isApiReady()) return;
        unlink();
        Minecraft mc = Minecraft.getInstance();
        // The screen open at that moment becomes the prompt's parent, read on the client thread
        // inside execute.
        mc.execute(() -> mc.setScreenAndShow(new UnlinkedScreen(mc.gui.screen(), config, UnlinkedScreen.LINK_EXPIRED_TEXT)));
    }

    /** Starts the bridge: account skills, game config, then the event stream; nothing more once the ping's refusal has unlinked. */
    public void onLinked() {
        background.execute(() -> {
            // A failed ping with the link intact only logs a warning and goes on; the next line
            // stops only if the refusal handler has unlinked.
            if (apiClient.ping() == null && config.isApiReady()) MineControl.LOGGER.warn("Bridge ping failed; the event stream keeps retrying");
            if (!config.isApiReady()) return;
            JsonArray redeems = apiClient.fetchRedeems();
            // If fetching fails, the locally loaded catalog stays in place.
            if (redeems != null) {
                catalog.replaceSkills(redeems);
                refreshRewards();
            }
            JsonObject game = new JsonObject();
            game.addProperty("mode", config.mode);
            apiClient.pushGameConfig(game);
            // The stream starts last, so the first events arrive after the account's skills are in
            // the catalog.
            apiClient.start(this::onBridgeEvent);
        });
    }

    public void checkForUpdates() {
        if (config.updateCheck) UpdateCheck.check(config);
    }

    public void lookupAccountHandle() {
        background.execute(() -> {
            JsonObject account = apiClient.fetchAccount();
            if (account != null && account.has("handle")) {
                // The handle is stored in a static field of ControlState for other code to read.
                ControlState.currentSource = account.get("handle").getAsString();
                MineControl.LOGGER.info("Linked as {}", account.get("handle").getAsString());
            }
        });
    }

    /** Joins the server-side work once: ticks, world join and stop, block breaks, deaths, respawns. */
    public void ensureSchedulerRunning() {
        if (serverWorkJoined) return;
        serverWorkJoined = true;
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
        // On stop, the parkour and pit games end and pending tasks are dropped before the trackers
        // save. Clearing joinedServer makes the next server run its world join.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ParkourCourse.stopRun(server);
            if (FillPit.isActive()) FillPit.stop(server);
            Scheduler.clear();
            progressTracker.saveState();
            DamageResistanceRule.flush();
            LifeTracker.flushSave();
            TrapOwners.saveState();
            joinedServer = null;
        });
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, blockState, blockEntity) -> {
            EscapeGift.markBrokenGiftSpot(world, pos);
            // Returning true never cancels the break; this hook only marks the spot before the
            // block is gone.
            return true;
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, blockState, blockEntity) -> {
            // Only breaks by a server player in a server level count, so client-side break events
            // are skipped.
            if (!(player instanceof ServerPlayer) || !(world instanceof ServerLevel level)) return;
            EscapeGift.untrackPos(world, pos);
            progressTracker.addMined(1.0);
            Vec3 at = Vec3.atCenterOf(pos);
            // fire reports whether a queued blast went off at the block's centre. If so, the blast
            // stored by an explode_next_block redeem is popped, detonated there and reported.
            if (blastQueue.fire(level, at)) {
                ExplosionTracker.BlastEvent blast = ExplosionTracker.popRecent();
                ExplosionTracker.detonateAt(blast, level, at);
                ExplosionTracker.fire(blast);
            }
        });
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // The tracked spot is the neighbour on the clicked face, where a placed block would
            // go. PASS lets normal use handling continue.
            EscapeGift.trackStack(world, hit.getBlockPos().relative(hit.getDirection()), player.getItemInHand(hand));
            return InteractionResult.PASS;
        });
        ServerEntityEvents.ENTITY_LOAD.register(EscapeGift::convertDrop);
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof ServerPlayer player)) return;
            TrapOwners.DeathCredit credit = TrapOwners.attributeDeath(player, source);
            // The death credit is sent before the rewards check, so it goes out even when death
            // rewards are off.
            if (credit != null) EventBridge.dispatch("death_credit", new Gson().toJsonTree(credit).getAsJsonObject());
            if (!config.deathRewardsEnabled) return;
            deathTracker.onPlayerDeath(player);
            // The respawn is prepared with the tracker's death count after this death has been
            // recorded.
            RespawnManager.prepareRespawn(player, deathTracker.getDeaths());
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // Gear restore runs on every respawn whatever the rewards setting. The respawn info is
            // null when nothing was prepared, and otherwise shows once in the action bar.
            deathTracker.restoreGear(newPlayer);
            RespawnManager.RespawnInfo info = RespawnManager.consumeRespawnInfo(newPlayer);
            if (info != null) newPlayer.sendSystemMessage(Component.literal(info.describe()), true);
        });
    }

    private void onServerTick(MinecraftServer server) {
        // Join is detected by the first tick where the server is new and has at least one player.
        // Earlier empty ticks are skipped; after the join, joinedServer equals server and this
        // branch never fires again for that server.
        if (joinedServer != server && !server.getPlayerList().getPlayers().isEmpty()) onWorldJoin(server);
        // All of these run every tick, including the empty ticks before the join.
        Scheduler.tick(server);
        DamageResistanceRule.tick(server);
        PlaytimeTracker.tick(server, progressTracker);
        LifeTracker.tick(server);
        EscapeGift.tick(server, config.bedrockEscape && config.isChallengeMode());
        FillPit.tick(server);
        ParkourCourse.tick(server);
        LagCompensator.tick(server);
        RespawnManager.keepSpawnChunksLoaded(server);
    }

    /** The first tick with a player in a newly opened world: takes the pending request and starts the mode. */
    private void onWorldJoin(MinecraftServer server) {
        joinedServer = server;
        // normalize removes any "." segment, so for a world stored under saves/My World
        // getFileName gives "My World" rather than ".".
        worldKey = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
        String mode = PendingRequest.takeCommand();
        // Both values are taken (consumed), so a world opened later cannot reuse the same request.
        String argument = PendingRequest.takeArgument();
        if (mode != null) {
            server.getPlayerList().setAllowCommandsForAllPlayers(PendingRequest.enabled);
            config.mode = mode;
            config.setWorldMode(worldKey, mode);
            if (argument != null) config.setWorldPitConfig(worldKey, argument);
            // A challenge-mode world is remembered as the active challenge world.
            if (config.isChallengeMode()) config.activeChallengeWorld = worldKey;
            config.save();
            RunStatus.invalidateCache();
        } else if (config.getWorldMode(worldKey) != null) {
            config.mode = config.getWorldMode(worldKey);
            config.save();
        }
        // Each tracker is switched to this world's key before skills load and before any game
        // starts.
        progressTracker.setWorld(worldKey);
        deathTracker.setWorldKey(worldKey);
        deathTracker.setEnabled(config.deathRewardsEnabled && config.isChallengeMode());
        DamageResistanceRule.setWorld(worldKey);
        LifeTracker.switchWorld(worldKey);
        TrapOwners.switchWorld(worldKey);
        apiClient.gameMode = config.mode;
        // Skills are reloaded because the mode may have just changed.
        loadSkills();
        if (config.isParkourMode()) ParkourCourse.startRun(server, config.parkourAutoBot, config.parkourWinsGoal);
        if (config.isFillThePitMode()) {
            FillPit.configure(config.isPitCountdownEnabled(), config.getPitCountdownSeconds());
            FillPit.start(server, config.fillPitGoalWins, config.getWorldPitConfig(worldKey), worldKey);
        }
    }

    /** Settings changed: the death ladder and skills are applied, and a mode change to the open world, whose left game stops. */
    private void onSettingsChanged() {
        // The scale and overrides live in static fields, so they apply to every death tracker.
        DeathGearController.difficultyScale = config.deathLadderScale;
        DeathGearController.setScaledOverrides(config.deathLadderOverrides);
        loadSkills();
        state.mode = config.mode;
        state.challenge = config.isChallengeMode();
        MinecraftServer server = joinedServer;
        // Returns when no world is joined or the mode already matches the stored one for this
        // world. Otherwise the new mode is saved for the world, and the parkour or pit game is
        // stopped on the server thread when it no longer matches.
        if (server == null || config.mode.equals(config.getWorldMode(worldKey))) return;
        config.setWorldMode(worldKey, config.mode);
        config.save();
        server.execute(() -> {
            if (!config.isParkourMode()) ParkourCourse.stopRun(server);
            if (!config.isFillThePitMode()) FillPit.stop(server);
        });
    }

    private void loadSkills() {
        catalog.loadLocalSkills(config.mode);
        refreshRewards();
    }

    /** Publishes the selectable skills and their prices to the HUD. */
    private void refreshRewards() {
        // Each entry carries the slug, the label and the price in cents.
        state.rewards = catalog.getSelectableSkills().stream()
                .map(s -> new ControlState.Donation(s.getSlug(), s.getLabel(), s.getPriceCents())).toList();
    }

    private void onBridgeEvent(ChatEvent event) {
        // String.valueOf turns a null type into "null", which falls to the default branch instead
        // of throwing.
        switch (String.valueOf(event.type)) {
            case "redeem" -> {
                // The amount is scaled by 100 before crediting, so 2.5 becomes 250.0.
                progressTracker.addFromPaidCents(event.amount * 100.0);
                runRedeem(event.slug, event.user, event.message, event.streak, event.amount, event.reward);
            }
            case "chat" -> ChatReactor.onChat(event.user, event.text);
            case "mine" -> MineGame.enqueuePlayer(event.user);
            // The image fetch runs on the background thread; a null result tells ReskinBlocks the
            // fetch failed for that user.
            case "reskin" -> background.execute(() -> {
                byte[] png = apiClient.fetchReskin(event.slug);
                if (png == null) ReskinBlocks.onFetchFailed(event.user);
                else ReskinBlocks.submit(event.slug, event.user, png);
            });
            default -> MineControl.LOGGER.debug("bridge event {} ignored", event.type);
        }
    }

    /** Runs a redeem on the server thread on the first player: the mode's own use, or the registered effect. */
    private void runRedeem(String slug, String user, String message, int streak, double amount, String reward) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        // With no integrated server or no slug, the redeem is dropped; nothing queues it for
        // later.
        if (server == null || slug == null) return;
        server.execute(() -> {
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            if (players.isEmpty()) return;
            // Effects always target the first player in the server's list.
            ServerPlayer player = players.get(0);
            // The skill is looked up once, before branching; later steps use it for the price, the
            // label and the clip flag.
            SkillCatalog.Skill skill = catalog.getBySlug(slug);
            if (slug.startsWith("parkour_")) {
                ParkourCourse.applyRedeem(slug);
            } else if ("create_a_redeem".equals(slug)) {
                background.execute(() -> {
                    // The plan request carries the viewer's message and the skill's price in cents
                    // (0 for an unknown skill). Nothing runs when no plan comes back.
                    JsonObject plan = apiClient.createRedeem(message, skill == null ? 0 : (int) skill.getPriceCents());
                    if (plan != null) RedeemActions.runPlan(server, player, plan, user);
                });
            } else if ("ai_control".equals(slug) || "voice_control".equals(slug)) {
                BotController.request("ai_control".equals(slug) ? BotController.BotMode.AI : BotController.BotMode.VOICE,
                        user, config.botSeconds, config.isChallengeMode());
            } else if (config.isFillThePitMode() && FillPit.isActive()) {
                FillPit.spawnTnt(server, worldKey);
            } else {
                PlayerAction action = registry.get(slug);
                // An unknown slug returns here, which also skips the HUD push, narration and clip
                // below.
                if (action == null) return;
                int count = ControlState.currentPlan.recordAndCount(user, slug, System.currentTimeMillis());
                // The streak sent is the larger of the bridge's streak and the local count: bridge
                // 0 with a local count of 3 gives 3.
                DonationEvent donation = new DonationEvent(user, message, Math.max(streak, count), amount, reward);
                ExplosionTracker.BlastEvent blast = ExplosionTracker.start(slug, user, player);
                // The redeeming user is the trap owner while the action runs. The finally block
                // restores the previous owner even if execute throws.
                TrapOwners.OwnerTag previous = TrapOwners.swapOwner(user, slug);
                try {
                    action.execute(player.level(), player, donation);
                } finally {
                    TrapOwners.setOwner(previous);
                }
                // An explode_next_block blast is kept as recent until the next block break fires
                // it; any other blast is reported at once.
                if ("explode_next_block".equals(slug)) ExplosionTracker.addRecent(blast);
                else ExplosionTracker.fire(blast);
            }
            // Falls back to the slug when the skill or its label is missing.
            String label = skill == null || skill.getLabel() == null ? slug : skill.getLabel();
            state.push(user, label);
            Narrator.recordRedemption(user, label);
            // A clip is requested only for skills flagged to clip on fire.
            if (skill != null && skill.isClipOnFire()) apiClient.sendClip(slug, user);
        });
    }

    private void sendHeartbeat() {
        if (!config.isApiReady()) return;
        apiClient.gameMode = config.mode;
        // The status is "playing" while an integrated server exists, otherwise "menu". The block
        // stats come from the progress tracker.
        apiClient.sendHeartbeat(isWorldLoaded() ? "playing" : "menu", ApiClient.buildStats(progressTracker.getBlocksMined(),
                progressTracker.getBlocksToBeMined(), progressTracker.getCompletions(), progressTracker.getBlocksTotal()));
        // The mine game's state is only sent while it is displayed.
        if (MineGame.isDisplayed()) apiClient.sendMineState(MineGame.stateJson());
    }
}
