/*
 * Shows a one-time pitch to standalone installs that aren't linked, then sends the player to
 * linking, to the casual world list, or back to the screen it came from. Callers use `shouldShow`
 * to decide whether to open it. `init` and every exit path call `markStartSeen`, which persists
 * the flag, so `shouldShow` returns false from then on. `init` computes `textY` and
 * `extractRenderState` reuses it, so the pitch text and the buttons stay aligned.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import stream.landmark.minecontrol.MineControl;

/**
 * Start screen for a standalone install that isn't linked yet: the
 * BlockBusters pitch with Link, Try Skills and Later.
 */
public class BlockBustersScreen extends Screen {
    /**
     * The title and pitch lines.
     */
    public static final String TITLE = "BlockBusters";
    public static final String FIRST_LINE = "Mine 10,000 blocks.";
    public static final String SECOND_LINE = "Every cent viewers spend adds a block.";

    private final Screen parentScreen;
    private final ModConfig config;
    private int textY;

    public BlockBustersScreen(Screen parentScreen, ModConfig config) {
        super(Component.literal(TITLE));
        this.parentScreen = parentScreen;
        this.config = config;
    }

    /**
     * True on a standalone install that hasn't seen this screen yet
     * and isn't linked.
     */
    public static boolean shouldShow(ModConfig config) {
        // `hasStore` is tested first, and a null config gives false, so callers need no null
        // guard.
        return StoreConfig.hasStore() && config != null
                && !config.startSeen && !config.isApiReady();
    }

    @Override
    protected void init() {
        MineControl.LOGGER.info("[minecontrol] start screen: {} / {}",
                FIRST_LINE, SECOND_LINE);
        // The flag is set as soon as the screen is laid out, so it won't come back even if the
        // game quits before any button is clicked.
        markStartSeen();
        int cx = this.width / 2;
        // Buttons are 220 wide unless the screen is narrower than 260. For example, width 200
        // gives 160. Height 240 puts `textY` at 50 and the first button at 116.
        int w = Math.min(220, this.width - 40);
        this.textY = Math.max(20, this.height / 2 - 70);
        int y = this.textY + 66;
        addRenderableWidget(Button.builder(
                Component.literal("Link").withStyle(ChatFormatting.GOLD), b -> {
                    markStartSeen();
                    minecraft.setScreenAndShow(LinkScreen.open(parentScreen, config));
                }).bounds(cx - w / 2, y, w, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("Try Skills"), b -> {
                    markStartSeen();
                    minecraft.setScreenAndShow(WorldListScreen.casual(parentScreen));
                }).bounds(cx - w / 2, y, w, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("Later"), b -> onClose())
                .bounds(cx - w / 2, y, w, 20).build());
    }

    /**
     * Writes the config only when the flag actually flips. The repeated calls from `init` (which
     * also runs on resize), the buttons and `onClose` therefore save at most once.
     */
    private void markStartSeen() {
        if (!config.startSeen) {
            config.startSeen = true;
            config.save();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        MenuTheme.drawBackground(graphics, MenuTheme.levelIcon(minecraft, "challenge"), this.width, this.height);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        MenuTheme.drawTitle(graphics, font, cx, this.textY, TITLE, null, 0xFFF2C14E);
        // The offsets 26 and 40 keep both lines between the title at `textY` and the first button
        // at `textY + 66`.
        graphics.centeredText(font, FIRST_LINE, cx, this.textY + 26, 0xFFFFFFFF);
        graphics.centeredText(font, SECOND_LINE, cx, this.textY + 40, 0xFFE8E8EC);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Reached from the Later button and from Esc, since `shouldCloseOnEsc` returns true.
        markStartSeen();
        minecraft.setScreenAndShow(parentScreen);
    }
}
