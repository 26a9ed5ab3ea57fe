/*
 * Lists recent voice clauses so the player can relabel them, and exposes training controls for the
 * voice model. init flattens VoiceLog utterances into one clause list and builds one label button
 * per row of the current page, plus paging, training and close buttons. extractRenderState draws
 * each clause's text beside its button, coloured by its label state, and tick watches
 * VoiceHead.training so the buttons are rebuilt once a run ends. page survives rebuildWidgets, so
 * re-running init keeps the player on the same page.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lets the player see what MineControl has heard and fix it: each line shows the
 * action it was matched to, and clicking that cycles it to another value, saved
 * as a correction.
 */
public class ExamplesScreen extends Screen {

    private static final int PANEL_WIDTH = 360;
    private static final int BUTTON_HEIGHT = 18;
    private static final int ROW_SPACING = 21;
    private static final int PAGE_SIZE = 9;

    private final Screen parentScreen;
    private int page = 0;
    private int left;
    private int top;
    private final List<VoiceLog.Clause> entries = new ArrayList<>();
    private int exampleCount = 0;

    public ExamplesScreen(Screen parentScreen) {
        super(Component.literal("What you said"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // Centres the 360-px panel but keeps a 4-px margin: width 480 gives 60, while width 300
        // would give -30 and is clamped to 4.
        left = Math.max(4, (width / 2) - (PANEL_WIDTH / 2));
        entries.clear();
        // Utterances in reverse order, each split into its clauses.
        List<VoiceLog.Utterance> utterances = VoiceLog.recentUtterances();
        // Walks the utterance list from its last element to its first, so the last utterance's
        // clauses come first in entries.
        for (int u = utterances.size() - 1; u >= 0; u--) {
            entries.addAll(utterances.get(u).getClauses());
        }
        top = 26;
        exampleCount = VoiceLog.samples().size();

        int start = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && (start + i) < entries.size(); i++) {
            final VoiceLog.Clause clause = entries.get(start + i);
            int y = top + i * ROW_SPACING;
            // Clicking saves the next cycled value and updates only this button's text, so the
            // page and the other rows are not rebuilt.
            addRenderableWidget(Button.builder(Component.literal(labelOf(clause)), b -> {
                // Save the next value as this clause's label.
                VoiceLog.saveLabel(clause, cycleValue(clause));
                b.setMessage(Component.literal(labelOf(clause)));
            }).bounds(left + PANEL_WIDTH - 130, y, 130, BUTTON_HEIGHT).build());
        }

        // With top 26, nine rows of 21 px and a 6-px gap, the nav row sits at y 221.
        int navRow = top + PAGE_SIZE * ROW_SPACING + 6;
        addRenderableWidget(Button.builder(Component.literal("Prev"), b -> {
            if (page > 0) { page--; rebuildWidgets(); }
        }).bounds(left, navRow, 32, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Next"), b -> {
            // Advances only while a later page has entries: with 18 entries page 0 may advance (9
            // < 18) but page 1 may not (18 < 18 is false).
            if ((page + 1) * PAGE_SIZE < entries.size()) { page++; rebuildWidgets(); }
        }).bounds(left + 34, navRow, 32, 20).build());

        Button train = Button.builder(Component.literal(
                VoiceHead.training ? "Training…" : "Train on this"), b -> {
                    VoiceHead.startTraining();
                    rebuildWidgets();
                }).bounds(left + 70, navRow, 130, 20).build();
        train.active = !VoiceHead.training;
        // Records the training state this layout was built for; tick compares against it to spot
        // when training ends.
        wasTraining = VoiceHead.training;
        addRenderableWidget(train);
        Button undo = Button.builder(Component.literal("Undo training"), b -> {
            VoiceHead.reset();
        }).bounds(left + 70 + 134, navRow, 90, 20).build();
        // loadHead() is called on every init, so undo is enabled only when it returns true and no
        // training is running.
        undo.active = VoiceHead.loadHead() && !VoiceHead.training;
        addRenderableWidget(undo);

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(left + PANEL_WIDTH - 62, navRow, 62, 20).build());
    }

    /** What a clause's button reads. A label you set shows as such. */
    private static String labelOf(VoiceLog.Clause c) {
        // A saved label takes priority over the matched action, and an empty action reads as
        // "nothing"; underscores become spaces.
        String base = c.label != null ? c.label
                : (c.action.isEmpty() ? "nothing" : c.action);
        return base.replace('_', ' ') + (c.label != null ? " (set)" : "");
    }

    /** The next value to offer for a clause: its own tokens first, then every
     *  known intent. */
    private static String cycleValue(VoiceLog.Clause c) {
        List<String> order = new java.util.ArrayList<>();
        for (String t : c.tokens) if (!order.contains(t)) order.add(t);
        for (String a : BotPrompts.keyList(BotPrompts.intentDescriptions)) if (!order.contains(a)) order.add(a);
        // With no label and an empty action, current is "none", which is in order only if a token
        // or intent has that name.
        String current = c.label != null ? c.label
                : (c.action.isEmpty() ? "none" : c.action);
        // indexOf returns -1 for a value not in the list, so the result wraps to index 0; the last
        // entry also wraps to 0. With tokens [go, left] and current "left", index 1 yields the
        // first intent after the tokens.
        int idx = order.indexOf(current);
        return order.get((idx + 1) % order.size());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.text(font, title, (width / 2) - (font.width(title) / 2), 8, 0xFFFFFFFF, true);

        if (entries.isEmpty()) {
            g.text(font, Component.literal("Nothing yet. Talk to test."), left, top + 4, 0xFFB0B0B0, true);
        }

        int start = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && (start + i) < entries.size(); i++) {
            VoiceLog.Clause e = entries.get(start + i);
            // The 5-px offset places text inside each 18-px button row, matching the button y used
            // in init.
            int y = top + i * ROW_SPACING + 5;
            // Green for a saved label, red only when kept is exactly FALSE, otherwise grey; a null
            // kept counts as not rejected.
            int lineColor = e.label != null ? 0xFF86EFAC : Boolean.FALSE.equals(e.kept) ? 0xFFFCA5A5 : 0xFFE5E7EB;
            String line = "" + e.text + "";
            int maxW = 220;
            // Removes two characters per pass until the text fits 220 px or is down to 5
            // characters, keeping it clear of the buttons on the right.
            while (font.width(line) > maxW && line.length() > 5) {
                line = line.substring(0, line.length() - 2) + "";
            }
            g.text(font, Component.literal(line), left, y, lineColor, true);
        }

        String status = VoiceHead.status;
        // With the defaults this is y 247, below the nav row at 221.
        int footer = top + PAGE_SIZE * ROW_SPACING + 32;
        g.text(font, Component.literal(exampleCount + " examples. Click a line to fix it."), left, footer, 0xFFB0B0B0, true);
        if (status != null && !status.isEmpty()) {
            g.text(font, Component.literal(status), left, footer + 12, 0xFF93C5FD, true);
        }
    }

    /** Rebuilds the buttons once training finishes. */
    @Override
    public void tick() {
        super.tick();
        // Rebuilds only on the change from training to not training; init then resets wasTraining,
        // so it fires once per run.
        if (!VoiceHead.training && wasTraining) rebuildWidgets();
    }
    private boolean wasTraining = false;

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parentScreen);
    }
}
