/*
 * Builds the mod's settings menu, whose buttons depend on mode, link state, standalone store,
 * loaded world and bot control. Off mode gets only a turn-on button and Done. Otherwise grid cells
 * are gathered as position-taking factories, rows are counted to pick a starting height, and then
 * a wide Leave row, the two-column grid, a wide link row, Update and Done are placed top to
 * bottom. Each change runs `saveAndRebuild`, which saves, notifies `onSettingsChanged` and re-runs
 * `init` so labels and visible buttons follow the new config. `tick` rebuilds when the skill
 * window opens or closes.
 */
package stream.landmark.minecontrol.snapshot;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import stream.landmark.minecontrol.StringDecoder;
import stream.landmark.minecontrol.client.MineControlClient;

public class SettingsScreen extends Screen {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_STEP = BUTTON_HEIGHT + 2;
    private static final int WIDE_BUTTON_WIDTH = BUTTON_WIDTH * 2 + 10;

    private static final String HELP_URL = StringDecoder.decode("");
    private final Screen parentScreen;
    private final ModConfig config;
    private final Runnable onSettingsChanged;
    private final ControlState skillState;

    /**
     * Uses a null parent, which `onClose` passes straight to `setScreenAndShow`.
     */
    public SettingsScreen(ModConfig config, Runnable onSettingsChanged, ControlState skillState) {
        this(null, config, onSettingsChanged, skillState);
    }

    public SettingsScreen(Screen parentScreen, ModConfig config, Runnable onSettingsChanged,
                          ControlState skillState) {
        super(Component.literal("MineControl Settings"));
        this.parentScreen = parentScreen;
        this.config = config;
        this.onSettingsChanged = onSettingsChanged;
        this.skillState = skillState;
    }

    private static MineControlClient getClient() {
        return MineControlClient.instance;
    }

    @Override
    protected void init() {
        // Centres a 310-wide block (two 150 columns with a 10 gap) by starting 155 left of centre,
        // but never closer than 4 to the edge. The right column starts 160 further on.
        int left = Math.max(4, this.width / 2 - 155);
        int right = left + BUTTON_WIDTH + 10;
        MineControlClient client = getClient();
        boolean linked = config.isApiReady();
        boolean standalone = StoreConfig.hasStore();

        // Off mode returns early, so none of the grid, link or update rows are built.
        if (config.isOffMode()) {
            int offY = Math.max(40, this.height / 2 - 30);
            addRenderableWidget(Button.builder(Component.literal("Turn on Skills"), b -> confirmUseSkills())
                    .bounds(left, offY, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
            offY += ROW_STEP + 4;
            addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                    .bounds(left, offY, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
            return;
        }

        // Two-column grid cells, placed once the number of rows is known.
        List<BiFunction<Integer, Integer, AbstractWidget>> cells = new ArrayList<>();
        // Besides flipping `hudEnabled`, the HUD toggle copies the new value into
        // `skillState.active`, so the live state follows at once.
        cells.add((x, y) -> toggleButton("", config.hudEnabled,
                x, y, () -> { config.hudEnabled = !config.hudEnabled; skillState.active = config.hudEnabled; }));
        // The label shows the current explosions mode. Each click advances it Panel, Crosshair,
        // Off, then back to Panel.
        cells.add((x, y) -> Button.builder(Component.literal("" + getExplosionsMode()),
                        b -> { cycleExplosionsMode(); saveAndRebuild(); })
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        cells.add((x, y) -> Button.builder(Component.literal("HUD layout"),
                        b -> minecraft.setScreenAndShow(new HudLayoutScreen(this, config, onSettingsChanged)))
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        cells.add((x, y) -> Button.builder(Component.literal("Try Skills"),
                        b -> minecraft.setScreenAndShow(new TrySkillsScreen(this)))
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // A running game mode adds the wide Leave row above the grid and, on non-standalone
        // installs, hides Voice & AI.
        boolean gameOn = config.isFillThePitMode() || config.isParkourMode();
        if (standalone) {
            cells.add((x, y) -> toggleButton("Updates", config.updateCheck,
                    x, y, () -> config.updateCheck = !config.updateCheck));
        } else if (!gameOn) {
            cells.add((x, y) -> Button.builder(Component.literal("Voice & AI"),
                            b -> minecraft.setScreenAndShow(
                                    new VoiceSettingsScreen(this, config, onSettingsChanged)))
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }

        if (linked && config.isChallengeMode()) {
            cells.add((x, y) -> toggleButton("Spawn map", config.spawnMap,
                    x, y, () -> config.spawnMap = !config.spawnMap));
        }

        if (linked) {
            cells.add((x, y) -> Button.builder(Component.literal("Dashboard"),
                            b -> Blaze3D.openUri(URI.create(StringDecoder.decode(""))))
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }

        if (client != null && client.isWorldLoaded()) {
            cells.add((x, y) -> Button.builder(Component.literal("Clear Skills"), b -> client.clearSkills())
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }

        if (BotController.isActive()) {
            cells.add((x, y) -> Button.builder(Component.literal("Take controls back"), b -> {
                        BotController.reset();
                        ToastOverlay.show("Controls are yours again.");
                        rebuildWidgets();
                    })
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        if (client != null && client.isCreateRedeemOpen()) {
            // `open` is captured when `init` runs, so both the label and the `!open` argument
            // reflect that moment. The `tick` watcher rebuilds the screen when `startedAt` passes,
            // keeping them current.
            boolean open = ControlState.startedAt > System.currentTimeMillis();
            cells.add((x, y) -> Button.builder(
                            Component.literal("Make a Skill: " + (open ? "Open" : "Off")),
                            b -> client.openCreateRedeemWindow(!open, () -> rebuildWidgets()))
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        if (ReskinBlocks.liveCount() > 0) {
            cells.add((x, y) -> Button.builder(Component.literal("Skin block"),
                            b -> ToastOverlay.show(sanitize(ReskinBlocks.giveInHand())))
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            cells.add((x, y) -> Button.builder(Component.literal("Replace blocks"),
                            b -> ToastOverlay.show(sanitize(ReskinBlocks.replaceBlocks(null))))
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        if (client != null && config.isChallengeMode() && client.getProgressTracker() != null
                && client.getProgressTracker().isChallengeComplete()) {
            cells.add((x, y) -> Button.builder(Component.literal("New run"), b -> {
                        client.startNewRunFromRecap();
                        rebuildWidgets();
                    })
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        boolean descriptive = !standalone && !linked;
        boolean wideBottom = standalone || descriptive;
        boolean updatePending = UpdateScreens.hasPendingUpdate();
        // Counts the wide rows below and above the grid: Leave when a game is on, one link row
        // when `wideBottom`, Update when pending, plus Done (the trailing 1).
        int wideRows = (gameOn ? 1 : 0) + (wideBottom ? 1 : 0) + (updatePending ? 1 : 0) + 1;
        // Rounds up for a half-filled last row. For example, 5 cells need 3 rows.
        int gridRows = (cells.size() + 1) / 2;
        // The total height is 22 per row plus the 4-pixel gap after the grid. The start y is
        // clamped to 32–40. For example, height 240 with 2 wide and 3 grid rows gives
        // 240-114-6=120, so 40. Height 150 gives 30, raised to 32.
        int y = Math.max(32, Math.min(40, this.height - ((wideRows + gridRows) * ROW_STEP + 4) - 6));

        if (gameOn) {
            String modeName = ModConfig.modeLabel(config.mode);
            addRenderableWidget(Button.builder(Component.literal("Leave " + modeName), b ->
                            minecraft.setScreenAndShow(new ConfirmScreen(this,
                                    "Leave " + modeName + "?", "This world goes back to Play with Skills.",
                                    "Leave", () -> {
                                config.mode = "casual";
                                saveAndRebuild();
                                minecraft.setScreenAndShow(this);
                            })))
                    .bounds(left, y, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += ROW_STEP;
        }

        for (int i = 0; i < cells.size(); i++) {
            // Even indices go to the left column and odd ones to the right, with row `i / 2`. For
            // example, cell 3 lands right, one row (22) below the grid top.
            AbstractWidget widget = cells.get(i).apply(i % 2 == 0 ? left : right, y + i / 2 * ROW_STEP);
            // A lone cell in the last row spans both columns.
            if (i == cells.size() - 1 && i % 2 == 0) {
                widget.setWidth(WIDE_BUTTON_WIDTH);
            }
            addRenderableWidget(widget);
        }
        // The extra 4 gap between grid and wide rows matches the +4 in the height used for the
        // start y.
        y += gridRows * ROW_STEP + 4;

        // The three branches are exclusive. Descriptive means neither standalone nor linked. Link
        // means standalone and not linked. Unlink means linked, which here implies standalone. A
        // linked non-standalone install gets no row, matching `wideBottom` being false in the row
        // count.
        if (descriptive) {
            addRenderableWidget(Button.builder(Component.literal(StringDecoder.decode("")),
                            b -> Blaze3D.openUri(URI.create(StringDecoder.decode(""))))
                    .bounds(left, y, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += ROW_STEP;
        } else if (wideBottom && !linked) {
            addRenderableWidget(Button.builder(Component.literal("Link").withStyle(ChatFormatting.GOLD),
                            b -> minecraft.setScreenAndShow(LinkScreen.open(this, config)))
                    .bounds(left, y, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += ROW_STEP;
        } else if (wideBottom) {
            addRenderableWidget(Button.builder(Component.literal("Unlink"), b ->
                            minecraft.setScreenAndShow(new ConfirmScreen(this,
                                    "Unlink?", "Skills stop until you link again.",
                                    "Unlink", () -> {
                                // Returns to this screen first so the confirm screen is gone. The
                                // unlink then runs on a daemon thread so the client stays
                                // responsive and the thread never keeps the JVM alive. Without a
                                // client instance, only the stored link is cleared. The rebuild is
                                // handed back to the game thread via `execute`, because widgets
                                // must be changed there.
                                final var mc = minecraft;
                                mc.setScreenAndShow(this);
                                var t = new Thread(() -> {
                                    var c = getClient();
                                    if (c != null) {
                                        c.unlink();
                                    } else {
                                        ConfigStore.clearLink(config);
                                    }
                                    mc.execute(() -> rebuildWidgets());
                                }, "minecontrol-unlink");
                                t.setDaemon(true);
                                t.start();
                            })))
                    .bounds(left, y, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += ROW_STEP;
        }
        if (updatePending) {
            addRenderableWidget(Button.builder(Component.literal("Update"),
                            b -> minecraft.setScreenAndShow(UpdateScreens.createUpdateScreen(this)))
                    .bounds(left, y, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += ROW_STEP;
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(left, y, WIDE_BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    private void confirmUseSkills() {
        // Falls back to "this world" when there is no integrated server or reading its data fails.
        String world = getWorldName();
        minecraft.setScreenAndShow(new ConfirmScreen(this,
                "Use \"" + world + "\"?",
                "Skills change its terrain for good.",
                "Use it",
                () -> {
                    config.mode = "casual";
                    saveAndRebuild();
                    var client = getClient();
                    if (client != null) client.ensureSchedulerRunning();
                    onClose();
                }));
    }

    private String getWorldName() {
        try {
            var server = minecraft.getSingleplayerServer();
            if (server != null) return server.getWorldData().getLevelName();
        } catch (Throwable ignored) { }
        return "this world";
    }

    private static String sanitize(String raw) {
        return raw == null ? "" : raw.replaceAll("", "");
    }

    @Override
    public void tick() {
        super.tick();
        // Compares against the last seen state so the screen is rebuilt only when the skill window
        // opens or closes, not on every tick.
        boolean active = ControlState.startedAt > System.currentTimeMillis();
        if (active != lastSkillsActive) {
            lastSkillsActive = active;
            rebuildWidgets();
        }
    }

    /**
     * Initialised at construction, so the first tick rebuilds only if the state changed since the
     * screen was opened.
     */
    private boolean lastSkillsActive =
            ControlState.startedAt > System.currentTimeMillis();

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float dt) {
        super.extractRenderState(graphics, mx, my, dt);

        // A 40-pixel dark-to-clear gradient sits behind the title.
        graphics.fillGradient(0, 0, this.width, 40, 0xC8000000, 0x00000000);

        // Off mode shows "Skills off" and passes null instead of the "settings" label. Other modes
        // show the mode's label in its accent colour.
        String sub = config.isOffMode() ? "Skills off"
                : ModConfig.modeLabel(config.mode);
        int modeColor = GuideContent.getAccentColor(config.mode);
        MenuTheme.drawTitle(graphics, font, this.width / 2, 8, sub,
                config.isOffMode() ? null : "settings", modeColor);
    }

    private Button toggleButton(String label, boolean value, int x, int y, Runnable toggler) {
        return Button.builder(Component.literal(label + ": " + (value ? "" : "Off")),
                        b -> { toggler.run(); saveAndRebuild(); })
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build();
    }

    /**
     * Panel takes precedence: while the panel element is enabled, `explosionsOnCrosshair` is not
     * consulted.
     */
    private String getExplosionsMode() {
        if (isExplosionsEnabled()) return "Panel";
        return config.explosionsOnCrosshair ? "Crosshair" : "Off";
    }

    private void cycleExplosionsMode() {
        switch (getExplosionsMode()) {
            // Each branch sets both the panel flag and the crosshair flag, so the next
            // `getExplosionsMode` yields exactly the following state.
            case "Panel" -> { setExplosionsEnabled(false); config.explosionsOnCrosshair = true; }
            case "Crosshair" -> { setExplosionsEnabled(false); config.explosionsOnCrosshair = false; }
            default -> { setExplosionsEnabled(true); config.explosionsOnCrosshair = false; }
        }
    }

    private boolean isExplosionsEnabled() {
        ModConfig.HudPlacement placement = config.getHudPlacement("explosions");
        // With no saved placement, falls back to the overlay's default for the element.
        return placement == null ? HudOverlay.isDefaultEnabled("explosions") : placement.enabled;
    }

    private void setExplosionsEnabled(boolean enabled) {
        ModConfig.HudPlacement placement = config.getHudPlacement("explosions");
        if (placement == null) {
            // The first saved placement takes the element's default position for the current
            // screen size, so enabling it doesn't move it.
            int[] pos = HudOverlay.elementPosition("explosions", this.width, this.height);
            config.setHudPlacement("explosions",
                    new ModConfig.HudPlacement(enabled, pos[0], pos[1]));
        } else {
            placement.enabled = enabled;
            config.setHudPlacement("explosions", placement);
        }
    }

    /**
     * `rebuildWidgets` re-runs `init`, so conditional cells and labels reflect the config just
     * saved.
     */
    private void saveAndRebuild() {
        config.save();
        onSettingsChanged.run();
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // Saves and notifies like `saveAndRebuild` before handing control to the parent, so
        // closing needs no separate apply step.
        config.save();
        onSettingsChanged.run();
        minecraft.setScreenAndShow(parentScreen);
    }
}
