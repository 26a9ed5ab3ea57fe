/*
 * Shows a modal prompt: a gold, underlined title, a body wrapped to the button width, and a
 * centred column of two or three equal-width buttons. The layout is worked out in init, which runs
 * again whenever the screen is resized, and stored in bodyLines and titleY for extractRenderState
 * to reuse. The confirm button and the optional second button only run their callbacks, so those
 * callbacks decide which screen comes next. Back and Esc both return to the parent screen.
 * withBackLabel must be called before init for the new text to appear.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** A confirmation with a confirm button, an optional second action and a back button. */
public class ConfirmScreen extends Screen {
    /**
     * The screen that onClose shows again.
     */
    private final Screen parent;
    private final String title;
    private final String body;
    private final String confirmLabel;
    private final Runnable onConfirm;
    /**
     * A null value selects single-action mode with two buttons, and onCancel is then never run.
     */
    private final String cancelLabel;
    private final Runnable onCancel;
    /**
     * Only withBackLabel replaces this default.
     */
    private String backLabel = "Back";

    /**
     * Holds the wrapped body, shared between init and rendering.
     */
    private final List<FormattedCharSequence> bodyLines = new ArrayList<>();
    private int buttonWidth;
    private int titleY;

    public ConfirmScreen(Screen parent, String title, String body,
                         String confirmLabel, Runnable onConfirm,
                         String cancelLabel, Runnable onCancel) {
        super(Component.literal(title));
        this.parent = parent;
        this.title = title;
        this.body = body;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        this.cancelLabel = cancelLabel;
        this.onCancel = onCancel;
    }

    public ConfirmScreen(Screen parent, String title, String body,
                         String confirmLabel, Runnable onConfirm) {
        // Passing nulls for the second action gives the two-button form.
        this(parent, title, body, confirmLabel, onConfirm, null, null);
    }

    public ConfirmScreen withBackLabel(String backLabel) {
        // A null or blank label keeps the current one, and the method returns this so it can be
        // chained after the constructor.
        if (backLabel != null && !backLabel.isBlank()) this.backLabel = backLabel;
        return this;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // Capped at 320 pixels, with 20 pixels kept free on each side. For example, a screen width
        // of 200 gives 160.
        buttonWidth = Math.min(320, width - 40);

        // init runs again on every resize, so the old lines are cleared to avoid duplicating them.
        bodyLines.clear();
        for (FormattedCharSequence seq : font.split(FormattedText.of(body), buttonWidth)) {
            bodyLines.add(seq);
        }
        // Each line is 11 pixels high, the same step the render loop uses.
        int bodyHeight = bodyLines.size() * 11;
        boolean singleAction = cancelLabel == null;
        int buttonCount = singleAction ? 2 : 3;
        // The block is a 20-pixel title band, the body, a 16-pixel gap, and 20-pixel buttons with
        // 6-pixel gaps. For example, three body lines and three buttons give 20+33+16+(60+12)=141,
        // so a height of 240 gives top=max(24,49)=49.
        int totalHeight = 20 + bodyHeight + 16 + (buttonCount * 20 + (buttonCount - 1) * 6);
        int top = Math.max(24, (height - totalHeight) / 2);
        titleY = top;
        // If the body is too tall, the buttons are held so the last one ends 10 pixels above the
        // bottom. In the example, min(49+69, 240-72-10)=min(118,158)=118.
        int buttonsY = Math.min(top + 20 + bodyHeight + 16, height - (buttonCount * 20 + (buttonCount - 1) * 6) - 10);

        addRenderableWidget(Button.builder(Component.literal(confirmLabel),
                        b -> onConfirm.run())
                .bounds(cx - buttonWidth / 2, buttonsY, buttonWidth, 20).build());

        if (!singleAction) {
            addRenderableWidget(Button.builder(Component.literal(cancelLabel),
                            b -> onCancel.run())
                    .bounds(cx - buttonWidth / 2, buttonsY + 26, buttonWidth, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal(backLabel),
                        b -> onClose())
                .bounds(cx - buttonWidth / 2, buttonsY + (singleAction ? 26 : 52), buttonWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The opaque gradient is filled before super so the widgets appear over it.
        g.fillGradient(0, 0, width, height, 0xFF0C0C12, 0xFF060608);
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int cx = width / 2;
        int gold = 0xFFF2C94E;
        g.centeredText(font, title, cx, titleY, gold);
        int tw = font.width(title);
        // The 1-pixel underline matches the title's width and sits 12 pixels below its top.
        g.fill(cx - tw / 2, titleY + 12, cx + tw / 2, titleY + 13, gold);

        // The body starts 20 pixels below the title, matching the title band counted in
        // totalHeight.
        int y = titleY + 20;
        int color = 0xFFE8E8EC;
        for (FormattedCharSequence seq : bodyLines) {
            g.centeredText(font, seq, cx, y, color);
            y += 11;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Both the Back button and Esc end up here.
        minecraft.setScreenAndShow(parent);
    }
}
