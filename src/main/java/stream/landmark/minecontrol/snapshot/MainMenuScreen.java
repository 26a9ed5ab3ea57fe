package stream.landmark.minecontrol.snapshot;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

import stream.landmark.minecontrol.client.MineControlClient;

/**
 * The root title screen: one portrait panel per game mode, laid out in a grid.
 * Clicking a panel opens that mode's intro or world list; a footer holds plain
 * actions.
 */
public class MainMenuScreen extends Screen {

    /** Set to true immediately before opening the vanilla TitleScreen; cleared
     *  again whenever this menu initializes. */
    public static volatile boolean suppressSwapOnce = false;
    /** When ≥ 0, the indexed panel is drawn as hovered regardless of the mouse. */
    public static volatile int devHover = -1;

    /** Frame counter and longest gap between frames, in nanoseconds. */
    public static volatile long devFrames = 0;
    public static volatile long devMaxFrameNs = 0;
    private long lastRenderNs = 0;

    record Panel(String mode, String label, int colorTop, int colorBottom, int accent) {}

    private static final Panel[] PANELS = {
        new Panel("casual", "Play with Skills",
            0xFF11384C, 0xFF0A1B26, 0xFF35C7DD),   // cyan accent
        new Panel("challenge", "BlockBusters",
            0xFF4C3208, 0xFF241605, 0xFFF2C14E),   // gold accent
        new Panel("parkour", "Parkour",
            0xFF14401F, 0xFF081C0D, 0xFF6EE7A0),   // green accent
        new Panel("fill_the_pit", "Fill the Pit",
            0xFF4C1214, 0xFF230608, 0xFFF87171)    // red accent
    };

    private static final int GAP = 14;

    private int panelW;
    private int panelH;
    private int gridX;
    private int gridY;
    private int cols;
    private int hovered = -1;
    private final float[] wake = new float[PANELS.length];
    private long lastFrameMs = 0L;
    // A per-mode menu shot: the panel's photo when one exists, else its gradient.
    private final Identifier[] preview = new Identifier[PANELS.length];
    // The live in-progress BlockBusters run, if one exists — refreshed on a
    // short interval so entering/leaving a run updates the panel banner.
    private RunStatus.RunSnapshot focus = null;
    private long focusCheckedMs = 0L;
    private void refreshFocus(boolean force) {
        long now = System.currentTimeMillis();
        if (force || now - this.focusCheckedMs > 500L) {
            this.focus = RunStatus.currentSnapshot();
            this.focusCheckedMs = now;
        }
    }

    private int leadY;       // top row of the footer actions
    private boolean updateShown;

    public MainMenuScreen() {
        super(Component.literal("MineControl"));
    }

    @Override
    protected void init() {
        // Clear the one-shot flag set by the "Vanilla menu" button.
        suppressSwapOnce = false;

        // Load each mode's preview image and clip.
        for (int i = 0; i < PANELS.length; i++) {
            this.preview[i] = MenuTheme.levelIcon(this.minecraft, PANELS[i].mode());
            MenuClips.load(this.minecraft, PANELS[i].mode());
        }

        // Portrait panels sit in the space between the header and the footer;
        // the column count (4, 2 or 1) that gives the widest panels wins.
        int top = 58;
        int bottom = this.height - 78; // clear the footer actions
        int avail = Math.max(24, bottom - top);
        int bestCols = 2;
        int bestW = 0;
        for (int candidate : new int[]{4, 2, 1}) {
            int rows = PANELS.length / candidate;
            int byWidth = (this.width - 40 - GAP * (candidate - 1)) / candidate;
            int byHeight = (int) ((avail - GAP * (rows - 1)) / (double) rows / 1.25);
            int w = Math.min(220, Math.min(byWidth, byHeight));
            if (w > bestW) {
                bestW = w;
                bestCols = candidate;
            }
        }
        this.cols = bestCols;
        this.panelW = Math.max(48, bestW);
        int rows = PANELS.length / this.cols;
        int byWidth = (this.width - 40 - GAP * (this.cols - 1)) / this.cols;
        int byHeight = (int) ((avail - GAP * (rows - 1)) / (double) rows / 1.25);
        this.panelW = Math.max(8, Math.min(this.panelW, Math.min(byWidth, byHeight)));
        this.panelH = (int) (this.panelW * 1.25); // portrait
        int gridWidth = this.cols * this.panelW + GAP * (this.cols - 1);
        int gridHeight = rows * this.panelH + GAP * (rows - 1);
        this.gridX = Math.max(0, (this.width - gridWidth) / 2);
        this.gridY = top + Math.max(0, (avail - gridHeight) / 2);

        // Link / Update are promoted to prominent primary actions; everything
        // else is plain, centered beneath them.
        ModConfig cfg = linkedAccount();
        boolean nagLink = StoreConfig.hasStore() && cfg != null && !cfg.isApiReady();
        boolean updatePending = UpdateScreens.hasPendingUpdate();

        List<Button> primary = new ArrayList<>();
        if (nagLink) {
            primary.add(Button.builder(Component.literal("Link").withStyle(ChatFormatting.GOLD),
                btn -> this.minecraft.setScreenAndShow(LinkScreen.open(this, cfg))).build());
        } else if (!StoreConfig.hasStore() && cfg != null && !cfg.isApiReady()) {
            // No store and not linked: the button opens a web page instead.
            primary.add(Button.builder(Component.literal(stream.landmark.minecontrol.StringDecoder.decode("")),
                btn -> Blaze3D.openUri(URI.create(stream.landmark.minecontrol.StringDecoder.decode("")))).build());
        }
        primary.add(Button.builder(Component.literal("Try Skills"),
            btn -> this.minecraft.setScreenAndShow(WorldListScreen.casual(this))).build());
        if (updatePending) {
            primary.add(Button.builder(Component.literal("Update"),
                btn -> this.minecraft.setScreenAndShow(UpdateScreens.createUpdateScreen(this))).build());
        }
        this.leadY = this.height - 56;
        this.layoutButtons(primary, this.leadY, 120);

        List<Button> secondary = new ArrayList<>();
        secondary.add(Button.builder(Component.literal("Options"), btn ->
            this.minecraft.setScreenAndShow(new OptionsScreen(this, this.minecraft.options))).build());
        secondary.add(Button.builder(Component.literal("Other worlds"), btn ->
            this.minecraft.setScreenAndShow(new SelectWorldScreen(this))).build());
        secondary.add(Button.builder(Component.literal("Vanilla menu"), btn -> {
            suppressSwapOnce = true;
            this.minecraft.setScreenAndShow(new TitleScreen());
        }).build());
        secondary.add(Button.builder(Component.literal("Quit game"),
            btn -> this.minecraft.stop()).build());
        this.layoutButtons(secondary, this.height - 30, 100);

        this.updateShown = updatePending;

        // Re-check for an update whenever the menu opens.
        MineControlClient client = MineControlClient.instance;
        if (client != null) client.checkForUpdates();

        // Linked accounts get their account handle looked up.
        if (cfg != null && cfg.isApiReady() && client != null) client.lookupAccountHandle();

        // Open the BlockBusters screen on top of the menu when it applies.
        if (BlockBustersScreen.shouldShow(cfg) && MenuShots.shouldShowUi()) {
            this.minecraft.execute(() -> this.minecraft.setScreenAndShow(
                new BlockBustersScreen(this, cfg)));
        }
    }

    /** Center a row of wide buttons, shrinking them if the window is narrow. */
    private void layoutButtons(List<Button> row, int y, int maxW) {
        int n = row.size();
        if (n == 0) return;
        int gap = 8;
        int w = Math.min(maxW, (this.width - 20 - gap * (n - 1)) / n);
        int total = n * w + gap * (n - 1);
        int x = (this.width - total) / 2;
        for (Button b : row) {
            b.setX(x);
            b.setY(y);
            b.setWidth(w);
            b.setHeight(20);
            this.addRenderableWidget(b);
            x += w + gap;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The update status is async; redraw the buttons if it flips after init.
        if (UpdateScreens.hasPendingUpdate() != this.updateShown) {
            this.rebuildWidgets();
        }
    }

    private static ModConfig linkedAccount() {
        MineControlClient client = MineControlClient.instance;
        return client == null ? null : client.getConfig();
    }

    public static void clearPreviews() {
        MenuClips.releaseAll();
    }

    /** Panel under the point, or -1. */
    private int panelAt(double mx, double my) {
        for (int i = 0; i < PANELS.length; i++) {
            int x = this.gridX + (i % this.cols) * (this.panelW + GAP);
            int y = this.gridY + (i / this.cols) * (this.panelH + GAP);
            if (mx >= x && mx < x + this.panelW && my >= y && my < y + this.panelH) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean consumed) {
        if (event.button() == 0) {
            int idx = this.panelAt(event.x(), event.y());
            if (idx >= 0) {
                this.openPanel(PANELS[idx]);
                return true;
            }
        }
        return super.mouseClicked(event, consumed);
    }

    private void openPanel(Panel p) {
        Minecraft client = this.minecraft;
        // BlockBusters with a run in progress skips the intro screen.
        boolean runInProgress = "challenge".equals(p.mode())
            && RunStatus.currentSnapshot() != null;
        if (!runInProgress && IntroScreen.shouldShow(p.mode())) {
            client.setScreenAndShow(new IntroScreen(this, p.mode(), p.label()));
            return;
        }
        client.setScreenAndShow(new WorldListScreen(this, p.mode(), p.label()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTicks) {
        long now = System.nanoTime();
        if (this.lastRenderNs != 0) {
            long frameNs = now - this.lastRenderNs;
            if (frameNs > devMaxFrameNs) devMaxFrameNs = frameNs;
        }
        this.lastRenderNs = now;
        devFrames++;
        // Cover the panorama with a dark gradient.
        context.fillGradient(0, 0, this.width, this.height, 0xFF0C0C12, 0xFF060608);

        super.extractRenderState(context, mouseX, mouseY, partialTicks);

        // Title: white bold with a colored underline.
        MutableComponent title = Component.literal("MINECONTROL").withStyle(ChatFormatting.BOLD);
        int titleWidth = this.font.width(title);
        context.centeredText(this.font, title, this.width / 2, 28, 0xFFFFFFFF);
        context.fill(this.width / 2 - titleWidth / 2, 41, this.width / 2 + titleWidth / 2, 43, 0xFFF2C14E);

        // Dev-mode banner.
        if (ControlState.debugEnabled) {
            String devLabel = "\u26a0 YOU ARE A DEV \u26a0";
            int devWidth = this.font.width(devLabel);
            int centerX = this.width / 2;
            context.fill(centerX - devWidth / 2 - 8, 6, centerX + devWidth / 2 + 8, 20, 0xC07F1D1D);
            context.centeredText(this.font, devLabel, centerX, 9, 0xFFFF5555);
        }

        ModConfig cfg = linkedAccount();
        if (cfg != null) {
            String src = ControlState.currentSource;
            boolean ready = cfg.isApiReady();
            String line = ready
                ? (src != null && !src.isBlank() ? "Linked as @" + src : "Linked")
                : "Not linked";
            int dot = ready ? 0xFF6EE7A0 : 0xFFF2B84E;
            int badgeW = this.font.width(line) + 16;
            int badgeX = this.width / 2 - badgeW / 2;
            int badgeY = this.leadY - 15;
            context.fill(badgeX, badgeY, badgeX + badgeW, badgeY + 12, 0xB0101014);
            context.fill(badgeX + 5, badgeY + 4, badgeX + 9, badgeY + 8, dot);
            context.text(this.font, line, badgeX + 12, badgeY + 2, dot);
        }

        // Hover follows the mouse unless devHover forces a panel.
        int devIdx = MainMenuScreen.devHover;
        this.hovered = (devIdx >= 0 && devIdx < PANELS.length) ? devIdx : this.panelAt(mouseX, mouseY);
        this.refreshFocus(false);
        long frameNow = System.currentTimeMillis();
        float dt = this.lastFrameMs == 0L ? 0.016f : Math.min(0.1f, (frameNow - this.lastFrameMs) / 1000f);
        this.lastFrameMs = frameNow;
        for (int i = 0; i < PANELS.length; i++) {
            // Ease each panel's wake toward 1 when hovered, 0 otherwise.
            float target = i == this.hovered ? 1f : 0f;
            this.wake[i] += (target - this.wake[i]) * Math.min(1f, dt * 12f);
            if (Math.abs(target - this.wake[i]) < 0.004f) this.wake[i] = target;
        }
        // Draw the focused panel last so its growth layers over its row.
        for (int i = 0; i < PANELS.length; i++) {
            if (i != this.hovered) this.drawPanel(context, i, frameNow);
        }
        if (this.hovered >= 0) this.drawPanel(context, this.hovered, frameNow);
    }

    private void drawPanel(GuiGraphicsExtractor context, int i, long now) {
        Panel p = PANELS[i];
        float w = this.wake[i];
        // Growth rides the canvas: up to 3px each way, outside the footprint.
        int g = Math.round(3f * w);
        int x = this.gridX + (i % this.cols) * (this.panelW + GAP) - g;
        int y = this.gridY + (i / this.cols) * (this.panelH + GAP) - g;
        int pw = this.panelW + g * 2;
        int ph = this.panelH + g * 2;

        // Without an image or clip, fall back to the gradient.
        long dkNow = System.nanoTime();
        boolean clipLive = MenuClips.isAvailable(p.mode());
        if (this.preview[i] == null && !clipLive) {
            context.fillGradient(x, y, x + pw, y + ph, p.colorTop(), p.colorBottom());
        } else {
            // Zoom in with the wake and drift slowly; the clip fades in over
            // the still image.
            float zoom = 1f / (1f + 0.08f * w);
            float sway = 0.5f + 0.5f * (float) Math.sin(now / 2400.0 + i);
            float ou = (1f - zoom) * (0.35f + 0.3f * sway);
            float ov = (1f - zoom) * 0.5f;
            float live = clipLive ? MenuClips.fadeAlpha(p.mode(), dkNow) : 0f;
            if (this.preview[i] != null && live < 1f) {
                context.blit(this.preview[i], x, y, x + pw, y + ph,
                    ou, ou + zoom, ov, ov + zoom);
            }
            if (clipLive) {
                MenuClips.draw(context, p.mode(), x, y, x + pw, y + ph,
                    (1f - zoom) * (0.35f + 0.3f * sway), (1f - zoom) * 0.5f,
                    zoom, Math.round(255f * live), dkNow);
            }
            // Dim the image at rest; the dimming fades out with the wake.
            int dim = Math.round(52f * (1f - w));
            if (dim > 0) context.fill(x, y, x + pw, y + ph, dim << 24);
        }
        // Shade the bottom of the panel behind the label.
        context.fillGradient(x, y + ph - Math.min(ph, 44), x + pw, y + ph, 0x00000000, 0xD8000000);

        // The outline blends toward the accent with the wake.
        context.outline(x, y, pw, ph, blendColor(0xFF2A2A33, p.accent(), w));
        if (w > 0.02f) {
            context.outline(x - 1, y - 1, pw + 2, ph + 2,
                Math.round(56f * w) << 24 | (p.accent() & 0x00FFFFFF));
        }

        MutableComponent label = Component.literal(p.label()).withStyle(ChatFormatting.BOLD);
        float sc = Math.min(1f, (pw - 8f) / Math.max(1, this.font.width(label)));
        int labelColor = blendColor(0xFFF0F0F4, p.accent(), w);
        // Accent underline above the label, widening with the wake.
        int lbY = y + ph - 24;
        int lbWidth = Math.round(14f + 10f * w);
        context.fill(x + pw / 2 - lbWidth / 2, lbY, x + pw / 2 + lbWidth / 2, lbY + 2, p.accent());
        drawCenteredText(context, label, x + pw / 2, y + ph - 16, labelColor, sc);

        // A play arrow in the middle of the panel, fading in with the wake.
        if (w > 0.05f) {
            int gx = x + pw / 2;
            int gy = y + (ph - 24) / 2;
            int a = Math.round(224f * w);
            int reach = Math.max(8, Math.min(18, pw / 9));
            int s = a << 24;
            for (int t = 0; t < reach; t++) {
                int half = Math.round((reach - t) * 0.5f * 1.1f);
                context.fill(gx - reach / 3 + t, gy - half, gx - reach / 3 + t + 1, gy + half, s | 0xFFFFFF);
            }
        }

        // A BlockBusters run is live: pulse a frame around the run panel and
        // stamp a banner on it.
        if (this.focus != null && "challenge".equals(p.mode())) {
            int pulse = 192 + (int) (63 * Math.sin(now / 220.0));
            int frame = withAlpha(0xF2C14E, pulse);
            for (int t = 0; t < 3; t++) {
                context.outline(x - t, y - t, pw + 2 * t, ph + 2 * t, frame);
            }
            int bannerH = 13;
            int bannerY = y + ph - 40;
            context.fill(x, bannerY, x + pw, bannerY + bannerH, 0xE0090907);
            String live2 = "RUN IN PROGRESS";
            float bs = Math.min(1f, (pw - 6f) / Math.max(1, this.font.width(live2)));
            drawCenteredText(context, Component.literal(live2), x + pw / 2, bannerY + 3, 0xFFFFD24A, bs);
        }
    }

    /** Centered text scaled about its own center, so long labels shrink in
     *  place rather than overflowing the panel edges. */
    private void drawCenteredText(GuiGraphicsExtractor context, Component text, int cx, int y, int color, float scale) {
        if (scale < 1f) {
            Matrix3x2fStack pose = context.pose();
            pose.pushMatrix();
            pose.translate(cx, y);
            pose.scale(scale, scale);
            pose.translate(-cx, -y);
            context.centeredText(this.font, text, cx, y, color);
            pose.popMatrix();
        } else {
            context.centeredText(this.font, text, cx, y, color);
        }
    }

    private static int withAlpha(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
    }

    /** Linear blend between two 0xAARRGGBB colors (alpha forced opaque). */
    private static int blendColor(int from, int to, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((from >> 16) & 0xFF) * (1f - k) + ((to >> 16) & 0xFF) * k);
        int g = Math.round(((from >> 8) & 0xFF) * (1f - k) + ((to >> 8) & 0xFF) * k);
        int b = Math.round((from & 0xFF) * (1f - k) + (to & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
