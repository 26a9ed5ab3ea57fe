/*
 * Shows the player's saved worlds for one game mode and lets them open, convert or create one.
 * Levels load off the client thread, then come back through the client executor to fill `levels`
 * or `errorMessage` and rebuild the buttons. `buildButtons` lays out one page of rows, and
 * `extractRenderState` draws around those widgets. A picked row goes through `pickWorld`, then
 * `startWorld`, which may put one or two confirmation screens in front of the shared `open` step.
 * That step records the mode in `PendingRequest` before `openWorld` is called.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.MineControlClient;

public class WorldListScreen extends Screen {

    /**
     * Screen shown again by Back, by Escape through onClose, and by nothing else.
     */
    private final Screen parentScreen;
    private final String mode;
    private final String title;

    /**
     * Stays null until the asynchronous load succeeds; together with errorMessage it tells the
     * renderer whether loading is still in progress.
     */
    private List<LevelSummary> levels = null;
    private String errorMessage = null;
    /**
     * Holds {x, y, width, height} of the active challenge world's row, but only when that row is
     * on the current page; it is reset on every build.
     */
    private int[] selectedBounds = null;
    /**
     * Survives widget rebuilds and is clamped into range on each build, so it can go stale safely
     * after a resize changes the row count.
     */
    private int page = 0;

    // When set and no world of this mode exists yet, the screen moves straight on to world creation.
    private boolean autoOpen = false;
    /**
     * Set only by the casual factory; it also turns on auto-open, cheats for new worlds and
     * PendingRequest.enabled when a world opens.
     */
    private boolean casual = false;
    /**
     * Guards tryAutoOpen so a later reload or rebuild cannot send the player away from the list a
     * second time.
     */
    private boolean autoOpened = false;

    public WorldListScreen(Screen parentScreen, String mode, String title) {
        super(Component.literal(title));
        this.parentScreen = parentScreen;
        this.mode = mode;
        this.title = title;
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public WorldListScreen withAutoOpen() {
        this.autoOpen = true;
        return this;
    }

    /**
     * Uses the mode's display label as the screen title.
     */
    public static WorldListScreen casual(Screen parentScreen) {
        WorldListScreen screen = new WorldListScreen(parentScreen, "casual", ModConfig.modeLabel("casual"));
        screen.casual = true;

        return screen;
    }

    /**
     * Arena modes get their own worlds sorted first and always ask for confirmation before reusing
     * another world.
     */
    private boolean isArenaMode() {
        return "parkour".equals(this.mode) || "fill_the_pit".equals(this.mode);
    }

    /**
     * Returns null while the client instance is absent; callers then skip mode lookups, so no
     * world rows are built.
     */
    private static ModConfig currentProfile() {
        return MineControlClient.instance != null ? MineControlClient.instance.getConfig() : null;
    }

    // Looks the mode up by level id first, then by level name.
    private static String modeOf(ModConfig profile, LevelSummary level) {
        // Precondition: profile is non-null. The result is null when neither key is known, and the
        // row then shows "No mode".
        String mode = profile.getWorldMode(level.getLevelId());

        return mode != null ? mode : profile.getWorldMode(level.getLevelName());
    }

    /**
     * init runs again on resize and on rebuildWidgets, so loading is guarded to happen only once
     * per screen instance.
     */
    @Override
    protected void init() {
        if (this.levels == null && this.errorMessage == null) {
            loadLevels();
        }

        buildButtons();
    }

    /**
     * The screen's minecraft field may still be null before init completes, so the global instance
     * is used as a fallback.
     */
    private void loadLevels() {
        Minecraft mc = this.minecraft != null ? this.minecraft : Minecraft.getInstance();

        try {
            // The load is asynchronous, so this method returns before any level is known and the
            // first build shows only the status text.
            mc.getLevelSource().loadLevelSummaries(mc.getLevelSource().findLevelCandidates()).whenComplete((found, error) -> {
                // Back onto the client thread before touching the gui.
                mc.execute(() -> {
                    // A failed load and a null result are treated the same way, and the list stays
                    // null.
                    if (error != null || found == null) {
                        this.errorMessage = "Couldn't read your worlds.";
                    } else {
                        List<LevelSummary> visible = new ArrayList<>();

                        for (LevelSummary level : found) {
                            if (!level.isDisabled()) {
                                visible.add(level);
                            }
                        }

                        // The newest worlds come first; worlds that the level source marks as
                        // disabled are left out.
                        visible.sort(Comparator.comparingLong(LevelSummary::getLastPlayed).reversed());

                        // Arena tabs list this mode's own worlds first.
                        ModConfig profile = currentProfile();

                        if (this.isArenaMode() && profile != null) {
                            // List.sort is stable, so both groups keep their most-recent-first
                            // order. For example, in a parkour tab, an older parkour world still
                            // comes before a newer world that has no mode.
                            visible.sort(Comparator.comparingInt(level -> this.mode.equals(modeOf(profile, level)) ? 0 : 1));
                        }

                        this.levels = visible;
                    }

                    // If auto-open moved to another screen, rebuilding this screen's widgets would
                    // be wasted, so it stops here.
                    if (this.tryAutoOpen()) {
                        return;
                    }

                    // Clearing first keeps the loading-state buttons from being duplicated by the
                    // fresh build.
                    this.clearWidgets();
                    this.buildButtons();
                });
            });
        } catch (Throwable e) {
            // This only catches a synchronous failure while starting the load; errors during the
            // asynchronous part arrive as error in the callback.
            MineControl.LOGGER.warn("world list failed: {}", e.toString());
            this.errorMessage = "Couldn't read your worlds.";
        }
    }

    // With no world of this mode yet, skips the list and goes to world creation
    // (directly for casual, through the new-world screen otherwise). Runs once.
    private boolean tryAutoOpen() {
        // It bails out if the load has not finished or if the player has already left this screen
        // while levels were being read.
        if (this.autoOpened || this.levels == null || this.minecraft == null
            || this.minecraft.gui.screen() != this) {
            return false;
        }

        ModConfig profile = currentProfile();

        if (profile == null || !(this.autoOpen || this.casual)) {
            return false;
        }

        for (LevelSummary level : this.levels) {
            if (this.mode.equals(modeOf(profile, level))) {
                return false;
            }
        }

        // The flag is set before navigating, because the screens opened below can bring the player
        // back here and run init again.
        this.autoOpened = true;

        if (this.casual) {
            // An empty world name makes WorldCreator pick a default name; casual worlds skip the
            // new-world form entirely.
            PendingRequest.enabled = true;
            WorldCreator.createWorld(this.minecraft, this.mode, "",
                WorldCreator.WorldType.NORMAL, WorldCreator.WorldTheme.CLASSIC, null, this);
        } else {
            this.minecraft.setScreenAndShow(new NewWorldScreen(this, this.mode, this.title));
        }

        return true;
    }

    /**
     * Rows are stacked top-down from y = 62. An optional Resume row takes 24, New world takes 30,
     * and then each world row takes 24, down to 40 pixels above the bottom, with the nav bar at
     * height - 32.
     */
    private void buildButtons() {
        int centerX = this.width / 2;
        int btnWidth = Math.min(320, this.width - 24);
        int left = centerX - btnWidth / 2;
        int y = 62;

        // It is cleared up front so a highlight from another page never outlives its button.
        this.selectedBounds = null;

        // BlockBusters offers to resume the current run at the top.
        if ("challenge".equals(this.mode)) {
            // The snapshot is read at build time, so a run that starts or ends later only shows
            // after the next rebuild.
            RunStatus.RunSnapshot run = RunStatus.currentSnapshot();

            if (run != null) {
                this.addRenderableWidget(Button.builder(Component.literal("Resume run").withStyle(ChatFormatting.GOLD),
                    onPress -> {
                        // Any leftover request is cleared before the challenge command is set, so
                        // only that command applies when the world loads.
                        PendingRequest.clearRequest();
                        PendingRequest.setCommand("challenge");
                        this.minecraft.createWorldOpenFlows().openWorld(run.getWorldKey(), () -> this.minecraft.setScreenAndShow(this));
                    }).bounds(left, y, btnWidth, 20).build());

                y += 24;
            }
        }

        // Casual passes true here, letting the new-world screen allow cheats; every other mode
        // passes false.
        this.addRenderableWidget(Button.builder(Component.literal("New world"), onPress -> this.minecraft.setScreenAndShow(new NewWorldScreen(this, this.mode, this.title).setCheatsAllowed(this.casual))).bounds(left, y, btnWidth, 20).build());

        y += 30;

        ModConfig profile = currentProfile();
        int listBottom = this.height - 40;
        int rowHeight = 24;
        // Example: height 240 with no resume row gives y = 92 and listBottom = 200, so (200 - 92)
        // / 24 = 4 rows. At least one row is always shown, even on a very short screen.
        int rowsVisible = Math.max(1, (listBottom - y) / rowHeight);
        int totalPages = 1;

        if (this.levels != null && profile != null) {
            // Ceiling division: for 10 worlds at 4 rows, (10 + 3) / 4 = 3 pages. An empty list
            // still counts as one page.
            totalPages = Math.max(1, (this.levels.size() + rowsVisible - 1) / rowsVisible);
            this.page = Math.max(0, Math.min(this.page, totalPages - 1));

            // With page 2 and 4 rows, rows 8 to 9 are drawn, because last is capped at the list
            // size.
            int first = this.page * rowsVisible;
            int last = Math.min(this.levels.size(), first + rowsVisible);

            for (int i = first; i < last; i++) {
                LevelSummary lvl = this.levels.get(i);
                String existingMode = modeOf(profile, lvl);
                // The label uses the world's stored mode, not this tab's mode, so worlds of other
                // modes are listed with their own names.
                String displayMode = existingMode != null ? ModConfig.modeLabel(existingMode) : "No mode";

                // A challenge world whose goal has been reached shows as done.
                if ("challenge".equals(existingMode)) {
                    long[] progress = ChallengeRuns.readSavedProgress(lvl.getLevelId());

                    // A zero goal never counts as done. For example, {120, 100} shows "Done", but
                    // {120, 0} keeps the mode label.
                    if (progress != null && progress[1] > 0 && progress[0] >= progress[1]) {
                        displayMode = "Done";
                    }
                }

                // The active challenge world is highlighted and bordered.
                boolean isCurrent = profile.activeChallengeWorld != null
                    && profile.activeChallengeWorld.equals(lvl.getLevelId());

                // The current world's label drops the mode suffix and relies on colour and the
                // pulsing border instead.
                Component label = isCurrent
                    ? Component.literal(lvl.getLevelName()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                    : Component.literal(lvl.getLevelName() + "   ·   " + displayMode);

                // Both lvl and existingMode are captured per row, so the press handler does not
                // depend on the list changing later.
                Button button = Button.builder(label, onPress -> this.pickWorld(lvl, existingMode)).bounds(left, y, btnWidth, 20).build();

                if (isCurrent) {
                    // Same geometry as the button, for the border drawn in extractRenderState.
                    this.selectedBounds = new int[]{left, y, btnWidth, 20};
                }

                this.addRenderableWidget(button);
                y += rowHeight;
            }
        }

        // Back sits at the left, Guide 64 pixels to its right, and Prev and Next are right-aligned
        // at btnWidth - 104 and btnWidth - 50.
        int navY = this.height - 32;
        this.addRenderableWidget(Button.builder(Component.literal("Back"), onPress -> this.minecraft.setScreenAndShow(this.parentScreen)).bounds(left, navY, 60, 20).build());

        if (GuideContent.hasGuide(this.mode)) {
            this.addRenderableWidget(Button.builder(Component.literal("Guide"), onPress -> this.minecraft.setScreenAndShow(new GuideScreen(this, this.mode, this.title))).bounds(left + 64, navY, 60, 20).build());
        }

        // Paging buttons appear only with more than one page; each one shifts page and rebuilds,
        // and the next build clamps the value.
        if (totalPages > 1) {
            int lastPage = totalPages - 1;
            Button prevPage = Button.builder(Component.literal("Prev"), onPress -> {
                this.page--;
                this.rebuildWidgets();
            }).bounds(left + btnWidth - 104, navY, 50, 20).build();
            prevPage.active = this.page > 0;

            Button nextPage = Button.builder(Component.literal("Next"), onPress -> {
                this.page++;
                this.rebuildWidgets();
            }).bounds(left + btnWidth - 50, navY, 50, 20).build();
            nextPage.active = this.page < lastPage;

            this.addRenderableWidget(prevPage);
            this.addRenderableWidget(nextPage);
        }
    }

    /**
     * For a mode other than challenge, or with no active run, a pick goes straight to startWorld.
     */
    private void pickWorld(LevelSummary lvl, String existingMode) {
        // Picking another world while a run is active asks whether to resume that run instead.
        if ("challenge".equals(this.mode)) {
            RunStatus.RunSnapshot run = RunStatus.currentSnapshot();

            // Picking the run's own world is not asked about; it falls through to the normal start
            // path.
            if (run != null && !run.getWorldKey().equals(lvl.getLevelId())) {
                Minecraft mc = this.minecraft;
                mc.setScreenAndShow(new ConfirmScreen(this, "Start a new run?",
                    RunStatus.describeRun(run), "Resume run",
                    () -> {
                        PendingRequest.clearRequest();
                        PendingRequest.setCommand("challenge");
                        mc.createWorldOpenFlows().openWorld(run.getWorldKey(), () -> mc.setScreenAndShow(this));
                    },
                    "Start new",
                    () -> this.startWorld(lvl, existingMode)));

                return;
            }
        }

        this.startWorld(lvl, existingMode);
    }

    private void startWorld(LevelSummary lvl, String existingMode) {
        Minecraft mc = this.minecraft;
        // The flag is copied into a local so the open lambda captures its current value.
        boolean castual = this.casual;

        // Casual keeps the world's own mode when the two are the same mode.
        String resolved = this.casual && RunStatus.isSameMode(this.mode, existingMode) ? existingMode : this.mode;

        // This is the single step every branch below ends in. It sets the pending command, then
        // opens the world by id; the callback given to openWorld clears that request and returns
        // to this list.
        Runnable open = () -> {
            PendingRequest.setCommand(resolved);
            PendingRequest.enabled = castual;
            mc.createWorldOpenFlows().openWorld(lvl.getLevelId(), () -> {
                PendingRequest.clearRequest();
                mc.setScreenAndShow(this);
            });
        };

        // changing excludes pairs that RunStatus.isSameMode treats as equal, so those open without
        // a prompt.
        boolean noMode = existingMode == null;
        boolean changing = existingMode != null && !existingMode.equals(this.mode)
            && !RunStatus.isSameMode(this.mode, existingMode);

        // This is checked first, so arena tabs always confirm a world with no mode or a different
        // mode, even in cases the later branches would also match. Example: a parkour tab picking
        // a world with no mode gets the arena prompt.
        if (this.isArenaMode() && !this.mode.equals(existingMode)) {
            this.showConfirm("Use \"" + lvl.getLevelName() + "\" for " + this.title + "?",
                "The arena changes its terrain.", "Use it", open);
        } else if (noMode && "challenge".equals(this.mode)) {
            // A new challenge world needs two confirmations in a row: the second dialog opens only
            // from the first one's action.
            this.showConfirm("Use \"" + lvl.getLevelName() + "\"?",
                "Skills change its terrain for good.", "Use it",
                () -> this.showConfirm("Start BlockBusters here?",
                    "You mine to a block goal and respawn right away.", "Start", open));
        } else if (noMode) {
            this.showConfirm("Use \"" + lvl.getLevelName() + "\"?",
                "Skills change its terrain for good.", "Use it", open);
        } else if (changing) {
            this.showConfirm("Switch \"" + lvl.getLevelName() + "\" to " + this.title + "?",
                "It is set to " + ModConfig.modeLabel(existingMode) + " now.", "Switch", open);
        } else {
            // Reached only when the world already has this mode, or a mode counted as the same.
            open.run();
        }
    }

    /**
     * ConfirmScreen gets this screen as its parent, so cancelling comes back to the list.
     */
    private void showConfirm(String title, String detail, String action, Runnable open) {
        this.minecraft.setScreenAndShow(new ConfirmScreen(this, title, detail, action, open));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The background and image are drawn first, widgets on top through super, then the title,
        // the highlight border and the status line last.
        MenuTheme.drawBackground(context, MenuTheme.levelIcon(this.minecraft, this.mode), this.width, this.height);

        super.extractRenderState(context, mouseX, mouseY, delta);
        MenuTheme.drawTitle(context, this.font, this.width / 2, 14, this.title, "worlds", GuideContent.getAccentColor(this.mode));

        if (this.selectedBounds != null) {
            int bx = this.selectedBounds[0];
            int by = this.selectedBounds[1];
            int bw = this.selectedBounds[2];
            int bh = this.selectedBounds[3];

            // Gold border whose alpha pulses over time.
            int pulse = Math.max(0, Math.min(255, 192 + (int) (63.0 * Math.sin(System.currentTimeMillis() / 220.0))));
            // The pulse runs between 129 and 255 with a period of about 1.4 seconds (2π × 220 ms);
            // it is shifted into the alpha byte over the fixed RGB in the low 24 bits.
            int ring = (pulse << 24) | 0x00F2C14E;

            // Three one-pixel rings around the button.
            for (int t = 1; t <= 3; t++) {
                // At offset t, the top, bottom, left and right strips each lie t pixels outside
                // the button. The horizontal strips span the full width, so the corners are
                // covered.
                context.fill(bx - t, by - t, bx + bw + t, by - t + 1, ring);
                context.fill(bx - t, by + bh + t - 1, bx + bw + t, by + bh + t, ring);
                context.fill(bx - t, by - t, bx - t + 1, by + bh + t, ring);
                context.fill(bx + bw + t - 1, by - t, bx + bw + t, by + bh + t, ring);
            }
        }

        // At most one status line is drawn at y = 47, below the title; once loading finishes and
        // the list has worlds, nothing is drawn here.
        if (this.levels == null && this.errorMessage == null) {
            context.centeredText(this.font, "Reading worlds…", this.width / 2, 47, 0xFF8A8A94);
        } else if (this.errorMessage != null) {
            context.centeredText(this.font, this.errorMessage, this.width / 2, 47, 0xFFF87171);
        } else if (this.levels.isEmpty()) {
            context.centeredText(this.font, "No worlds yet.", this.width / 2, 47, 0xFF8A8A94);
        }
    }

    @Override
    public void onClose() {
        // Escape returns to the parent directly, skipping the default close behaviour.
        this.minecraft.setScreenAndShow(this.parentScreen);
    }
}
