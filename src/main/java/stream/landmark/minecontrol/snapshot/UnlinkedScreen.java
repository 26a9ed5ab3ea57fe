/*
 * Tells the player the account is not linked, or the link has expired, and offers ways forward.
 * The reason string becomes both the screen title and the drawn heading. A StoreConfig check made
 * when the screen is constructed decides whether the first button opens a web page or opens
 * LinkScreen; two more buttons open TrySkillsScreen or return to the parent screen. init wraps the
 * body text and fixes the layout, and extractRenderState draws from the stored wrapped lines and
 * title position.
 */
package stream.landmark.minecontrol.snapshot;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.StringDecoder;

public class UnlinkedScreen extends Screen {
    public static final String NOT_LINKED_TEXT  = "Not linked";
    public static final String LINK_EXPIRED_TEXT = "Link expired";

    public static final String STORED_TEXT     = StringDecoder.decode("");
    public static final String STORED_MESSAGE  = StringDecoder.decode("");
    public static final String STORED_CAPTION  = StringDecoder.decode("");

    private final Screen parentScreen;
    private final ModConfig account;
    private final String reason;
    /**
     * True only when no store is configured; the value is fixed when the screen is constructed.
     */
    private final boolean hasLinkSupport = !StoreConfig.hasStore();
    private final List<FormattedCharSequence> wrappedLines = new ArrayList<>();
    private int titleY;

    public UnlinkedScreen(Screen parentScreen, ModConfig account) {
        this(parentScreen, account, NOT_LINKED_TEXT);
    }

    public UnlinkedScreen(Screen parentScreen, ModConfig account, String reason) {
        super(Component.literal(reason));
        this.parentScreen = parentScreen;
        this.account = account;
        this.reason = reason;
    }

    @Override
    protected void init() {
        // Both branches pick body text by hasLinkSupport, and the chosen text is also logged.
        String body = hasLinkSupport ? StringDecoder.decode("")
                                     : StringDecoder.decode("");
        MineControl.LOGGER.info("[minecontrol] unlinked run: {}", body);
        int centerX = width / 2;
        int buttonWidth = Math.min(220, width - 40);
        int bodyWidth = Math.min(300, width - 40);
        // init runs again on resize, so earlier wrapped lines are cleared before rewrapping to the
        // new width.
        wrappedLines.clear();
        wrappedLines.addAll(font.split(FormattedText.of(body), bodyWidth));
        // Keeps the block near mid-screen but never above y 20: height 240 gives 58. With three
        // body lines the body ends at 121, so the buttons sit at 135, 159 and 183.
        titleY = Math.max(20, height / 2 - 62);
        int bodyEndY = titleY + 30 + wrappedLines.size() * 11;
        int buttonY = bodyEndY + 14;

        if (hasLinkSupport) {
            addRenderableWidget(Button.builder(Component.literal(StringDecoder.decode("")), button ->
                Blaze3D.openUri(URI.create(StringDecoder.decode(""))))
                    .bounds(centerX - buttonWidth / 2, buttonY, buttonWidth, 20)
                    .build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("Link").withStyle(ChatFormatting.GOLD), button ->
                this.minecraft.setScreenAndShow(LinkScreen.open(parentScreen, account)))
                    .bounds(centerX - buttonWidth / 2, buttonY, buttonWidth, 20)
                    .build());
        }
        // TrySkillsScreen gets the parent screen rather than this one as its parent.
        addRenderableWidget(Button.builder(Component.literal("Try Skills"), button ->
            this.minecraft.setScreenAndShow(new TrySkillsScreen(parentScreen)))
                .bounds(centerX - buttonWidth / 2, buttonY + 24, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Play anyway"), button -> onClose())
            .bounds(centerX - buttonWidth / 2, buttonY + 48, buttonWidth, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX,
            int mouseY, float partialTick) {
        // Background first, then the widgets through super, then the heading and body on top.
        MenuTheme.drawBackground(g, null, width, height);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        MenuTheme.drawTitle(g, font, centerX, titleY, reason, null,
                0xFFF2C14E);
        int y = titleY + 30;
        for (FormattedCharSequence line : wrappedLines) {
            // Lines advance 11 px each, the same step init used to place the buttons below the
            // body.
            g.centeredText(font, line, centerX, y, 0xFFE8E8EC);
            y += 11;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Lets Esc close the screen, which returns to the parent through onClose.
        return true;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(parentScreen);
    }

}
