/*
 * Shows a mode's brief as wrapped text with Guide, Continue and Back buttons. init wraps each
 * brief entry to the content width, records a y position for every wrapped line, and then lays the
 * buttons out below the text. extractRenderState draws the background, the widgets, the title and
 * those recorded lines. Continue marks the intro hidden in the mod config and opens the mode's
 * world list, while Back and closing both return to the parent screen.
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

import stream.landmark.minecontrol.client.MineControlClient;

/**
 * A mode's intro: a short brief shown before its world list, with a way into
 * the full guide. Continuing marks the intro hidden for that mode.
 */
public class IntroScreen extends Screen {

    private final Screen parentScreen;
    private final String modeId;
    private final String title;
    private final GuideContent.Guide guide;
    /**
     * Parallel to lineYs: the entry at index i is drawn at lineYs.get(i).
     */
    private final List<FormattedCharSequence> wrappedLines = new ArrayList<>();
    private final List<Integer> lineYs = new ArrayList<>();
    /**
     * Set in init and reused when rendering to find the left edge of the text.
     */
    private int contentWidth;

    /**
     * Whether this mode should show its intro: it needs a guide, and the
     * player must not have dismissed the intro already. Without a loaded
     * config the intro is shown.
     */
    public static boolean shouldShow(String modeId) {
        if (!GuideContent.hasGuide(modeId)) return false;
        ModConfig cfg = MineControlClient.instance != null ? MineControlClient.instance.getConfig() : null;
        return cfg == null || !cfg.isModeBriefHidden(modeId);
    }

    public IntroScreen(Screen parentScreen, String modeId, String title) {
        super(Component.literal(title));
        this.parentScreen = parentScreen;
        this.modeId = modeId;
        this.title = title;
        this.guide = GuideContent.findGuide(modeId);
    }

    /**
     * Returns null when no client instance exists, so callers must check before use.
     */
    private ModConfig getProgress() {
        return MineControlClient.instance != null ? MineControlClient.instance.getConfig() : null;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // Caps the text at 300 pixels and keeps 12 pixels of margin on each side; a 200 pixel wide
        // screen gives 176.
        contentWidth = Math.min(300, width - 24);
        int drawWidth = contentWidth;

        // init can run more than once for the same screen, so both lists are rebuilt instead of
        // appended to.
        wrappedLines.clear();
        lineYs.clear();
        int y = 52;
        if (guide != null) {
            for (String intro : guide.getBrief()) {
                for (FormattedCharSequence line : font.split(FormattedText.of(intro), drawWidth)) {
                    wrappedLines.add(line);
                    lineYs.add(y);
                    y += 11;
                }
                // Extra gap between brief entries: 4 single-line entries end at y = 52 + 4 × (11 +
                // 6) = 120.
                y += 6;
            }
        }
        // Continuing the example, the Guide button sits at 126, unless that would push it past
        // height - 60 on short screens.
        int buttonY = Math.min(y + 6, height - 52 - 8);
        addRenderableWidget(Button.builder(Component.literal("Guide"), (btn) ->
                minecraft.setScreenAndShow(new GuideScreen(this, modeId, title))
        ).bounds(cx - drawWidth / 2, buttonY, drawWidth, 20).build());
        buttonY += 26;
        addRenderableWidget(Button.builder(Component.literal("Continue"), (btn) -> {
            // Continuing dismisses this mode's intro for good.
            ModConfig cfg = getProgress();
            // Writes and saves only when the flag actually changes, so repeated Continue clicks
            // cause no extra saves.
            if (cfg != null && !cfg.isModeBriefHidden(modeId)) {
                cfg.setModeBriefHidden(modeId, true);
                cfg.save();
            }
            minecraft.setScreenAndShow(new WorldListScreen(parentScreen, modeId, title).withAutoOpen());
        }).bounds(cx - drawWidth / 2, buttonY, drawWidth, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Back"), (btn) -> {
            minecraft.setScreenAndShow(parentScreen);
        }).bounds(6, 6, 70, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Drawn before super so the widgets appear over the background, and the title and text
        // drawn afterwards go on top.
        MenuTheme.drawBackground(g, MenuTheme.levelIcon(minecraft, modeId), width, height);
        super.extractRenderState(g, mouseX, mouseY, delta);

        int cx = width / 2;
        MenuTheme.drawTitle(g, font, cx, 14, title, "before you start", GuideContent.getAccentColor(modeId));

        int lx = cx - contentWidth / 2;
        for (int i = 0; i < wrappedLines.size(); i++) {
            g.text(font, wrappedLines.get(i), lx, lineYs.get(i), 0xFFE8E8EC);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parentScreen);
    }
}
