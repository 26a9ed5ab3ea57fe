/*
 * Shows one guide from GuideContent as wrapped, scrollable text, with a Back button to the parent
 * screen and a button that flips the stored mode-brief-hidden flag for guideKey. init wraps every
 * section into the parallel lists lines, lineOffsets and lineIsHeading and fixes the text column
 * and the viewport; extractRenderState draws only the lines inside the viewport, shifted by
 * scrollOffset. Scrolling comes from the wheel or a 2 px scrollbar, and every offset passes
 * through clampScroll. The thumb size and position formula appears in scrollbarBounds, scrollToY
 * and extractRenderState, and it must stay the same in all three for dragging to match what is
 * drawn.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import stream.landmark.minecontrol.client.MineControlClient;

public class GuideScreen extends Screen {

    private final Screen parent;
    private final String guideKey;
    private final String title;
    /**
     * Looked up once here; null gives a page with no text, only the buttons.
     */
    private final GuideContent.Guide guide;
    /**
     * These three lists share indexes: entry i holds a wrapped line, its y offset in pixels from
     * the top of the content, and whether it belongs to a heading.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private final List<Integer> lineOffsets = new ArrayList<>();
    private final List<Boolean> lineIsHeading = new ArrayList<>();
    /**
     * Total height of the wrapped content in pixels, including the gaps under headings and between
     * sections.
     */
    private int contentHeight = 0;
    private int textWidth;
    private int viewTop;
    private int viewBottom;
    /**
     * Pixels of content scrolled past the top of the viewport, kept between 0 and contentHeight
     * minus the viewport height.
     */
    private double scrollOffset = 0;
    private boolean draggingScrollbar = false;
    /**
     * Distance from the thumb's top to the point where the drag started, so the thumb keeps the
     * same spot under the cursor.
     */
    private double dragOffset = 0;

    public GuideScreen(Screen parent, String guideKey, String title) {
        super(Component.literal(title + " guide"));
        this.parent = parent;
        this.guideKey = guideKey;
        this.title = title;
        this.guide = GuideContent.findGuide(guideKey);
    }

    /** Settings of the running client, or null when there is none. */
    private ModConfig settings() {
        // With no client instance the toggle shows "On" and a click only relabels it.
        return MineControlClient.instance != null ? MineControlClient.instance.getConfig() : null;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // The text column is at most 320 px wide and keeps 16 px margins on narrower screens; the
        // viewport runs from 42 px down to 40 px above the bottom, leaving room for the title and
        // the buttons. Example: a 240 px tall screen gives a 158 px viewport.
        textWidth = Math.min(320, this.width - 32);
        viewTop = 42;
        viewBottom = this.height - 40;

        // Rebuild the wrapped lines on resize too: widgets re-init, the layout
        // has to follow. Headings take an accent color, body lines the grey.
        int y = 0;
        lines.clear();
        lineOffsets.clear();
        lineIsHeading.clear();
        if (guide != null) {
            for (GuideContent.Section section : guide.getSections()) {
                if (section.getHeader() != null) {
                    for (FormattedCharSequence line : font.split(FormattedText.of(section.getHeader()), textWidth)) {
                        lines.add(line);
                        lineOffsets.add(y);
                        lineIsHeading.add(true);
                        // Every wrapped line moves down 11 px, headings and body alike.
                        y += 11;
                    }
                    y += 3; // small space under the heading
                }
                for (FormattedCharSequence line : font.split(FormattedText.of(section.getBody()), textWidth)) {
                    lines.add(line);
                    lineOffsets.add(y);
                    lineIsHeading.add(false);
                    y += 11;
                }
                y += 10; // break between sections
            }
        }
        contentHeight = y;
        // A wider screen can shorten the content, so the kept offset is clamped again to the new
        // layout.
        scrollOffset = clampScroll(scrollOffset);

        int buttonW = 100;
        // The toggle shrinks on narrow screens and the two buttons are centred as a pair. Example:
        // a 320 px wide screen gives toggleW 180, totalW 290 and startX 15.
        int toggleW = Math.min(180, this.width - buttonW - 30);
        int totalW = buttonW + 10 + toggleW;
        int startX = cx - totalW / 2;

        this.addRenderableWidget(Button.builder(Component.literal("Back"), b -> {
            this.minecraft.setScreenAndShow(parent);
        }).bounds(startX, this.height - 32, buttonW, 20).build());

        // Toggles whether this guide's mode brief shows again, saved at once.
        this.addRenderableWidget(Button.builder(toggleLabel(), b -> {
            ModConfig cfg = settings();
            if (cfg != null) {
                // The flag is saved at once, so it holds however the screen is left.
                cfg.setModeBriefHidden(guideKey, !cfg.isModeBriefHidden(guideKey));
                cfg.save();
            }
            // The label is rebuilt from the stored value rather than flipped locally.
            b.setMessage(toggleLabel());
        }).bounds(startX + buttonW + 10, this.height - 32, toggleW, 20).build());
    }

    private Component toggleLabel() {
        ModConfig cfg = settings();
        boolean hidden = cfg != null && cfg.isModeBriefHidden(guideKey);
        return Component.literal(hidden ? "Show again: Off" : "Show again: On");
    }

    /** Clamp a scroll offset to [0, maxScroll] of the current layout. */
    private double clampScroll(double offset) {
        int visibleH = viewBottom - viewTop;
        int maxScroll = Math.max(0, contentHeight - visibleH);
        // Example: contentHeight 400 with a 158 px viewport gives maxScroll 242, so 300 becomes
        // 242 and -10 becomes 0.
        return Math.max(0, Math.min(offset, maxScroll));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves 22 px; a positive vertical amount moves toward the top.
        scrollOffset = clampScroll(scrollOffset - verticalAmount * 22);
        return true;
    }

    /** Hit-testing geometry: {x, y, w, h} of the thumb, null if no scrolling. */
    private int[] scrollbarBounds() {
        int visibleH = viewBottom - viewTop;
        if (contentHeight <= visibleH) return null;
        int barX = this.width / 2 - textWidth / 2 + textWidth + 8;
        // The thumb is sized by the share of content that is visible, but is at least 12 px.
        // Example: viewport 158 and content 400 give thumbH 62 and travel 96; at scrollOffset 121
        // the thumb top sits at 42 + 48 = 90.
        int thumbH = Math.max(12, visibleH * visibleH / contentHeight);
        int travel = visibleH - thumbH;
        int thumbY = viewTop + (int) (travel * (scrollOffset / (double) (contentHeight - visibleH)));
        return new int[]{barX, thumbY, 2, thumbH};
    }

    /**
     * Takes the wanted thumb top in screen pixels and maps its place along the travel to a scroll
     * offset; a thumb that fills the track leaves travel 0 and nothing to do.
     */
    private void scrollToY(double mouseY) {
        int visibleH = viewBottom - viewTop;
        if (contentHeight <= visibleH) return;
        int thumbH = Math.max(12, visibleH * visibleH / contentHeight);
        int travel = visibleH - thumbH;
        if (travel <= 0) return;
        double ratio = Math.max(0, Math.min(1, (mouseY - viewTop) / (double) travel));
        scrollOffset = clampScroll(ratio * (contentHeight - visibleH));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dragging) {
        // Buttons get the click first, so the scrollbar only sees clicks they ignore, and only the
        // left button starts a drag.
        if (super.mouseClicked(event, dragging)) return true;
        if (event.button() != 0) return false;
        int[] bar = scrollbarBounds();
        if (bar == null) return false;
        double mx = event.x();
        double my = event.y();
        if (mx < bar[0] - 4 || mx > bar[0] + 6) return false; // slop wider than the 2px thumb
        if (my < viewTop || my > viewBottom) return false;
        if (my >= bar[1] && my <= bar[1] + bar[3]) {
            dragOffset = my - bar[1]; // grab point within the thumb: no jump
        } else {
            dragOffset = bar[3] / 2.0; // clicked the track: jump the thumb under the cursor
            scrollToY(my - dragOffset);
        }
        draggingScrollbar = true;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingScrollbar && event.button() == 0) {
            // The thumb top follows the cursor minus the grab point, so the bar stays where it was
            // grabbed.
            scrollToY(event.y() - dragOffset);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar && event.button() == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        MenuTheme.drawBackground(graphics, MenuTheme.levelIcon(this.minecraft, guideKey), this.width, this.height);

        // Widgets are extracted before the text and scrollbar, so those come after them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        MenuTheme.drawTitle(graphics, this.font, cx, 10, title + " guide", null, GuideContent.getAccentColor(guideKey));

        int left = cx - textWidth / 2;
        int accent = GuideContent.getAccentColor(guideKey);
        graphics.enableScissor(0, viewTop, this.width, viewBottom);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            if (line == null) continue;
            // Lines sit 4 px below the viewport top and move up by the whole-pixel scroll offset;
            // lines fully outside are skipped, with 12 px of slack at the top so a line cut by the
            // edge still draws under the scissor.
            int y = viewTop + 4 + lineOffsets.get(i) - (int) scrollOffset;
            if (y < viewTop - 12 || y > viewBottom) continue;
            graphics.text(this.font, line, left, y, lineIsHeading.get(i) ? accent : 0xFFC9C9D2);
        }
        graphics.disableScissor();

        // A plain 2px track and thumb, lit while hovered or dragged.
        int visibleH = viewBottom - viewTop;
        // Track and thumb appear only when the content is taller than the viewport, the same case
        // in which scrollbarBounds returns a value.
        if (contentHeight > visibleH) {
            int barX = left + textWidth + 8;
            graphics.fill(barX, viewTop, barX + 2, viewBottom, 0xFF26262E);
            int thumbH = Math.max(12, visibleH * visibleH / contentHeight);
            int travel = visibleH - thumbH;
            int thumbY = viewTop + (int) (travel * (scrollOffset / (double) (contentHeight - visibleH)));
            boolean hovered = draggingScrollbar
                    || (mouseX >= barX - 4 && mouseX <= barX + 6
                    && mouseY >= thumbY && mouseY <= thumbY + thumbH);
            graphics.fill(barX, thumbY, barX + 2, thumbY + thumbH,
                    hovered ? 0xFFCFCFDA : 0xFF8A8A94);

            // Fade out the bottom edge while more text is below.
            if (scrollOffset < contentHeight - visibleH) {
                graphics.fillGradient(left - 2, viewBottom - 30, left + textWidth + 2, viewBottom - 13,
                        0x000A0A0F, 0xF20A0A0F);
                graphics.fill(left - 2, viewBottom - 13, left + textWidth + 2, viewBottom, 0xF20A0A0F);
                graphics.centeredText(this.font, "More below", cx, viewBottom - 10, 0xFF8A8A94);
            }
        }

    }

    @Override
    public void onClose() {
        // Closing goes back to the parent screen, the same as the Back button.
        this.minecraft.setScreenAndShow(parent);
    }
}
