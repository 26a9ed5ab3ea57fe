/*
 * Drives the account link from a menu. open() starts ConfigStore's link exchange unless the config
 * already reports it is API-ready or a link is already waiting. init chooses one of three button
 * sets from the link state and layout.isApiReady(): waiting (open the browser again, copy the
 * link, cancel, back), linked (done), or otherwise (link or try again, back). tick compares the
 * current state with the one init saw and rebuilds when it differs, so the screen follows the
 * exchange without input. The callback given to startLink passes on to the running
 * MineControlClient, if there is one.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import stream.landmark.minecontrol.StringDecoder;
import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Links the mod through an approval in the browser.
 */
public class LinkScreen extends Screen {

    public static final String TITLE = StringDecoder.decode("");

    /**
     * Shown below the title.
     */
    public static final String HINT = "Viewers set off Skills in your game.";

    private final Screen parent;
    private final ModConfig layout;

    /**
     * Set by init and read when rendering.
     */
    private int titleY;
    /**
     * The state the last init was built from, which tick compares against.
     */
    private ConfigStore.LinkState lastState;

    public LinkScreen(Screen parent, ModConfig layout) {
        super(Component.literal(StringDecoder.decode("")));
        this.parent = parent;
        this.layout = layout;
    }

    /** Opens the screen and starts the exchange if it is not already running. */
    public static LinkScreen open(Screen parent, ModConfig layout) {
        // This guard keeps a second exchange from starting while one is waiting, and stops any
        // exchange from starting once the mod is linked.
        if (!layout.isApiReady() && ConfigStore.getLinkState() != ConfigStore.LinkState.WAITING) {
            ConfigStore.startLink(layout, LinkScreen::onLinkApproved);
        }
        return new LinkScreen(parent, layout);
    }

    @Override
    protected void init() {
        // Captured first so the button set and tick's comparison use the same value.
        lastState = ConfigStore.getLinkState();
        int cx = width / 2;
        int w = Math.min(220, width - 40);
        // Placed 60 pixels above the middle of the screen, but never above y=16.
        titleY = Math.max(16, height / 2 - 60);
        // The status line is 40 pixels below the title, and the buttons start 18 pixels below it.
        int statusY = titleY + 40;
        int y = statusY + 18;

        if (lastState == ConfigStore.LinkState.WAITING) {
            addRenderableWidget(Button.builder(Component.literal("Open browser again"),
                            b -> ConfigStore.openBrowser())
                    .bounds(cx - w / 2, y, w, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Copy link"), b -> {
                        String url = ConfigStore.getLinkUrl();
                        // If there is no link URL, the clipboard is left unchanged.
                        if (url != null) minecraft.keyboardHandler.setClipboard(url);
                    })
                    .bounds(cx - w / 2, y + 24, w, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> {
                        ConfigStore.cancelLink();
                        // Rebuilds at once instead of waiting for tick to notice the new state.
                        rebuildWidgets();
                    })
                    .bounds(cx - w / 2, y + 48, w, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                    .bounds(cx - w / 2, y + 72, w, 20).build());
            return;
        }

        // Only reached when no link is waiting.
        if (layout.isApiReady()) {
            addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                    .bounds(cx - w / 2, y, w, 20).build());
            return;
        }

        // The label becomes "Try again" after a failed attempt; otherwise it is "Link".
        addRenderableWidget(Button.builder(Component.literal(ConfigStore.getLinkState() == ConfigStore.LinkState.FAILED ? "Try again" : "Link").withStyle(ChatFormatting.GOLD),
                        b -> {
                            ConfigStore.startLink(layout, LinkScreen::onLinkApproved);
                            // Rebuilds at once so the waiting buttons appear if the state has
                            // changed.
                            rebuildWidgets();
                        })
                .bounds(cx - w / 2, y, w, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(cx - w / 2, y + 24, w, 20).build());
    }

    private static void onLinkApproved() {
        MineControlClient mod = MineControlClient.instance;
        // With no client instance, the callback does nothing.
        if (mod != null) mod.onLinked();
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild the buttons when the link state changes.
        if (ConfigStore.getLinkState() != lastState) rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the widgets, then the text.
        MenuTheme.drawBackground(g, null, width, height);
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int cx = width / 2;
        MenuTheme.drawTitle(g, font, cx, titleY, StringDecoder.decode(""),
                null, 0xFFF2C94E);
        g.centeredText(font, HINT, cx, titleY + 24, 0xFFE8E8EC);

        ConfigStore.LinkState state = ConfigStore.getLinkState();
        // Status precedence: waiting, then linked, then failed; any other state shows no status
        // line.
        String status = state == ConfigStore.LinkState.WAITING ? "Approve in your browser."
                : layout.isApiReady() ? "Linked."
                : state == ConfigStore.LinkState.FAILED ? "Not linked." : null;
        if (status != null) {
            // Red after a failure when not linked, gold while waiting, and green otherwise, which
            // here means linked.
            int color = state == ConfigStore.LinkState.FAILED && !layout.isApiReady()
                    ? 0xFFFF7A7A
                    : state == ConfigStore.LinkState.WAITING ? 0xFFF2C94E : 0xFF6EE7A0;
            g.centeredText(font, status, cx, titleY + 40, color);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
