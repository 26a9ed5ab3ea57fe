/*
 * Builds a settings screen for voice input and the AI service, and rebuilds all its widgets
 * whenever a click or a change in install progress alters what they should show. init lays widgets
 * top to bottom in rowSpacing steps, leaving gaps at meterY and heardY that extractRenderState
 * fills each frame with the level meter, the status line and the test readback. Sliders write
 * straight into VoiceCapture statics and the shared ModConfig, which is saved on some toggles and
 * again in onClose. VoiceCommands.micRequested is set while the screen is open, and onClose clears
 * it and Test mode before returning to the parent screen.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Voice and AI settings: AI install, mic picker, level meter, speech sliders and test mode. */
public class VoiceSettingsScreen extends Screen
{
    /**
     * Column width; half-width widgets use 310 / 2 - 4 = 151 pixels, and the right one starts at
     * columnX + 159, leaving an 8 pixel gap between the two.
     */
    private static final int widgetWidth = 310;
    private static final int buttonHeight = 20;
    /**
     * A 20 pixel button plus a 4 pixel gap.
     */
    private static final int rowSpacing = 24;
    private final Screen parentScreen;
    final ModConfig voiceInput;
    private final Runnable onDone;
    /**
     * Computed in init and read by extractRenderState, so drawing follows the layout of the last
     * rebuild.
     */
    private int meterY, heardY, columnX;
    /**
     * Stays null until the first init, so tick does not compare progress or rebuild before the
     * first layout.
     */
    private Button aiButton;
    /**
     * Encodes the AI state as one number: 101 when running, the rounded getThreshold percentage
     * while downloading, and -1 otherwise. Any change from the last value rebuilds every widget so
     * the install label and button state keep up; for example, a download moving from 0.424 to
     * 0.426 goes from 42 to 43 and rebuilds once.
     */
    @Override
    public void tick()
    {
        super.tick();
        int percent = AiService.isRunning() ? 101 : AiService.getState() == AiService.Status.DOWNLOADING
                ? (int) Math.round(AiService.getThreshold() * 100.0) : -1;
        if (aiButton != null && percent != lastInstallPercent) { lastInstallPercent = percent; rebuildWidgets(); }
    }
    /**
     * Starts at -2, a value tick never produces, so the first tick after init always rebuilds
     * once.
     */
    private int lastInstallPercent = -2;
    /**
     * Stays set until the second click, so rebuilds in between keep showing the confirmation
     * label.
     */
    private boolean confirmingRemove = false;
    public VoiceSettingsScreen(Screen parent, ModConfig voiceInput, Runnable onDone)
    {
        super(Component.literal("Voice & AI"));
        this.parentScreen = parent;
        this.voiceInput = voiceInput;
        this.onDone = onDone;
    }

    @Override
    protected void init()
    {
        // Centres the column, but keeps it at least 4 pixels from the left edge on screens
        // narrower than 318.
        columnX = Math.max(4, width / 2 - widgetWidth / 2);
        // Set on every init, rebuilds included, and cleared in onClose.
        VoiceCommands.micRequested = true;
        // Top row at 28, moved up on short screens.
        int y = Math.max(8, Math.min(28, height - 274));
        // The AI row: install progress while downloading, and, once installed, the status
        // and a remove button side by side at half width.
        final int halfWidth = widgetWidth / 2 - 4;
        boolean ready = AiService.isRunning();
        boolean active = AiService.getState() == AiService.Status.DOWNLOADING;
        // The label is picked in order: isPaused false gives the Windows notice, then installed,
        // then the download percentage, else the size, where getElapsed is divided by 1e8, rounded
        // and divided by 10 to keep one decimal, so 2,350,000,000 becomes 24 and then 2.4.
        Button installButton = Button.builder(Component.literal(
                        !AiService.isPaused() ? "AI features need Windows"
                        : ready ? "AI features installed"
                        : (active ? "Installing AI features " + Math.round(AiService.getThreshold() * 100.0) + "%"
                                 : "Install AI features (" + Math.round(AiService.getElapsed() / 1e8) / 10.0 + " GB)")),
                b -> { AiService.stop(); rebuildWidgets(); })
                .bounds(columnX, y, widgetWidth, buttonHeight).build();
        // Clickable only when isPaused is true and the AI is neither running nor downloading.
        installButton.active = AiService.isPaused() && !ready && !active;
        aiButton = installButton;
        // When running, the AI button shrinks to the left half and a remove button fills the right
        // half; otherwise it keeps the full width.
        if (ready)
        {
            installButton.setWidth(halfWidth);
            addRenderableWidget(installButton);
            Button remove = Button.builder(Component.literal(confirmingRemove ? "Click again to remove" : "Remove AI features"), b -> {
                // The first click only arms the confirmation and relabels; the second click clears
                // the flag and starts the removal.
                if (!confirmingRemove) { confirmingRemove = true; rebuildWidgets(); return; }
                confirmingRemove = false;
                // Removal runs off the render thread; the buttons are rebuilt on the main thread afterwards.
                new Thread(() -> { AiService.shutdown(); Minecraft.getInstance().execute(() -> rebuildWidgets()); }, "minecontrol-ai-remove").start();
            }).bounds(columnX + widgetWidth / 2 + 4, y, halfWidth, buttonHeight).build();
            addRenderableWidget(remove);
        }
        else { addRenderableWidget(installButton); }
        y += rowSpacing;
        // Listed once to decide whether the button is enabled; the click handler lists again so it
        // cycles through the current devices.
        var mics = VoiceCapture.listMicrophones();
        String currentMic = VoiceCapture.micName != null && !VoiceCapture.micName.isBlank() ? VoiceCapture.micName : "System default";
        Button micButton = addRenderableWidget(Button.builder(Component.literal("Mic: " + truncate(currentMic, 40)), b -> {
            var list = VoiceCapture.listMicrophones();
            // Moves to the device after the current one, or back to the empty name (the system
            // default) after the last. A name missing from the list gives index -1 and so picks
            // the first device; with devices A and B, default goes to A, A goes to B, and B goes
            // back to default.
            int i = VoiceCapture.micName != null && !VoiceCapture.micName.isBlank() ? list.indexOf(VoiceCapture.micName) : -1;
            VoiceCapture.micName = (i + 1 < list.size()) ? list.get(i + 1) : "";
            // The choice is saved at once, then capture restarts so the new device takes effect.
            voiceInput.voiceMic = VoiceCapture.micName;
            voiceInput.save();
            VoiceCapture.restartCapture();
            rebuildWidgets();
        }).bounds(columnX, y, widgetWidth, buttonHeight).build());
        // Disabled when no devices are listed, since cycling could only return to the default.
        micButton.active = !mics.isEmpty();
        y += rowSpacing;
        // Mic volume and speech threshold side by side.
        addRenderableWidget(new AbstractSliderButton(columnX, y, halfWidth, buttonHeight, Component.empty(),
                (VoiceCapture.micGain - 0.5) / 3.5)
        {
            { updateMessage(); }
            // The slider value 0 to 1 maps linearly to a gain of 0.5x to 4.0x; the default gain
            // 1.0 starts the slider at (1.0 - 0.5) / 3.5, about 0.14.
            @Override protected void updateMessage()
            { setMessage(Component.literal(String.format(java.util.Locale.ROOT, "Mic volume: %.1fx", 0.5 + value * 3.5))); }
            // Writes to the live capture and the config without saving; onClose saves it.
            @Override protected void applyValue()
            { VoiceCapture.micGain = (float) (0.5 + value * 3.5); voiceInput.voiceGain = VoiceCapture.micGain; }
        });
        addRenderableWidget(new AbstractSliderButton(columnX + widgetWidth / 2 + 4, y, halfWidth, buttonHeight, Component.empty(),
                (VoiceCapture.speechThresholdDb + 60.0f) / 40.0)
        {
            { updateMessage(); }
            // The value 0 to 1 maps to -60 to -20 dB; the default of -42 dB starts the slider at
            // 0.45.
            @Override protected void updateMessage()
            { setMessage(Component.literal(String.format(java.util.Locale.ROOT, "Speech starts at %d dB",
                    Math.round(-60.0 + value * 40.0)))); }
            @Override protected void applyValue()
            { VoiceCapture.speechThresholdDb = (float) (-60.0 + value * 40.0); voiceInput.voiceThresholdDb = VoiceCapture.speechThresholdDb; }
        });
        y += rowSpacing;
        // Bot run length: 10 s to 10 min in 10 s steps.
        addRenderableWidget(new AbstractSliderButton(columnX, y, widgetWidth, buttonHeight, Component.empty(), (voiceInput.botSeconds - 10) / 590.0)
        {
            { updateMessage(); }
            // Snaps to 60 steps of 10 seconds, from 10 to 600. A stored 125 gives a value of
            // 115/590, which is 11.5 steps, rounded to 12, so 130 seconds.
            private int runLengthSeconds() { return 10 + (int) Math.round(value * 59) * 10; }
            @Override protected void updateMessage()
            {
                int s = runLengthSeconds();
                // Under a minute shows seconds and whole minutes show minutes only; otherwise
                // both: 50 gives 50s, 120 gives 2 min and 130 gives 2m 10s.
                String length = s < 60 ? s + "s" : (s % 60 == 0 ? (s / 60) + " min" : (s / 60) + "m " + (s % 60) + "s");
                setMessage(Component.literal("Run length: " + length));
            }
            // Only updates the config; it is saved in onClose.
            @Override protected void applyValue() { voiceInput.botSeconds = runLengthSeconds(); }
        });
        y += rowSpacing;
        // Level meter and its status line, above the Test button.
        meterY = y + 2;
        // Skips the 10 pixel bar and the status line that extractRenderState draws from meterY.
        y += 20;
        addRenderableWidget(Button.builder(Component.literal("Test: " + (VoiceCommands.listening ? "On" : "Off")), b -> {
            // Not written to the config; onClose turns it back off.
            VoiceCommands.listening = !VoiceCommands.listening;
            rebuildWidgets();
        }).bounds(columnX, y, widgetWidth, buttonHeight).build());
        y += rowSpacing;
        // Room for the "Heard:" and "Read:" lines while testing.
        heardY = y + 2;
        // Leaves room for the two readback lines drawn at heardY and heardY + 12.
        y += 44;
        // Unlike Test, this toggle is stored: it is copied into voiceEverything and saved at once.
        addRenderableWidget(Button.builder(Component.literal("Every word counts: " + (VoiceCommands.fuzzyMatching ? "On" : "Off")), b -> {
            VoiceCommands.fuzzyMatching = !VoiceCommands.fuzzyMatching;
            voiceInput.voiceEverything = VoiceCommands.fuzzyMatching;
            voiceInput.save();
            rebuildWidgets();
        }).bounds(columnX, Math.min(y, height - 74), widgetWidth, buttonHeight).build());
        y += rowSpacing;
        // The robot toggle appears only while the AI runs and neither parkour nor fill-the-pit
        // mode is on; without it the examples button takes the full width.
        boolean robotVisible = AiService.isRunning() && !voiceInput.isParkourMode() && !voiceInput.isFillThePitMode();
        // Bottom rows are clamped against the screen height so they move up on short screens. With
        // height 240 the top row is at 8, this row would fall at 216 but sits at 190, Every word
        // counts moves from 192 to 166, and Done sits at 214.
        int robotRow = Math.min(y, height - 50);
        if (robotVisible)
        {
            boolean stopped = BotController.isStopped();
            addRenderableWidget(Button.builder(Component.literal("Robot: " + (stopped ? "On" : "Off")), b -> {
                // Checks isStopped again at click time instead of using the value read for the
                // label; stop is passed whether challenge mode is on.
                if (BotController.isStopped())
                    BotController.resume();
                else
                    BotController.stop(voiceInput.isChallengeMode());
                rebuildWidgets();
            }).bounds(columnX + widgetWidth / 2 + 4, robotRow, halfWidth, buttonHeight).build());
        }
        addRenderableWidget(Button.builder(Component.literal("What you said"),
                b -> Minecraft.getInstance().setScreenAndShow(new ExamplesScreen(this)))
                .bounds(columnX, robotRow, robotVisible ? widgetWidth / 2 - 4 : widgetWidth, buttonHeight).build());
        // Done keeps its own full-width row below, clamped to stay on-screen.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(columnX, Math.min(y + rowSpacing, height - 26), widgetWidth, buttonHeight).build());
    }

    /**
     * Reads the capture and command statics every frame, so the meter and text show live changes
     * without a rebuild.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        final int meterWidth = widgetWidth;
        // Dark background across the full column, drawn first so the level fill covers it.
        graphics.fill(columnX, meterY, columnX + meterWidth, meterY + 10, 0xFF1A1A1A);
        // Level from -60 to 0 dB: green while speaking, red when loud; the white tick marks the speech threshold.
        float fillFraction = Math.max(0, Math.min(1, (VoiceCapture.levelDb + 60.0f) / 60.0f));
        // The level maps -60 dB to empty and 0 dB to full, clamped; -30 dB fills 155 of 310
        // pixels.
        int fillWidth = (int) (meterWidth * fillFraction);
        // Green while speaking at any level; otherwise red above 0.85 of the bar, louder than -9
        // dB, and grey below.
        int fillColor = VoiceCapture.speaking ? 0xFF22C55E : (fillFraction > 0.85f ? 0xFFEF4444 : 0xFF64748B);
        if (fillWidth > 0) { graphics.fill(columnX, meterY, columnX + fillWidth, meterY + 10, fillColor); }
        // The threshold tick uses the same -60 to 0 dB scale as the fill, so the default of -42 dB
        // lands 93 pixels in. It reaches 2 pixels above and below the bar.
        int floorX = columnX + (int) (meterWidth * Math.max(0, Math.min(1, (VoiceCapture.speechThresholdDb + 60.0f) / 60.0f)));
        graphics.fill(floorX, meterY - 2, floorX + 1, meterY + 12, 0xFFFFFFFF);
        // heardText wins when set. Otherwise the hint shows when Test is off and the level is -89
        // dB or lower, which includes the initial -90 and also NaN, since the test is written as
        // not greater than.
        String voiceStatus = !VoiceCapture.heardText.isEmpty() ? VoiceCapture.heardText
                : (!VoiceCommands.listening && !(VoiceCapture.levelDb > -89.0f)) ? "The meter runs while Voice Control or Test is on."
                : VoiceCapture.speaking ? "Hearing you" : "Talk to test.";
        graphics.text(font, Component.literal(truncate(voiceStatus, 60)), columnX, meterY + 13, 0xFFB0B0B0, true);
        // While Test is on, show the last recognized text and the label scores.
        VoiceCommands.Snapshot snapshot = VoiceCommands.lastSnapshot;
        if (VoiceCommands.listening)
        {
            // An empty lastHeard shows an ellipsis so the line keeps its place.
            graphics.text(font, Component.literal("Heard: " + truncate(VoiceCommands.lastHeard.isEmpty() ? "…" : VoiceCommands.lastHeard, 52)),
                    columnX, heardY, 0xFFE5E7EB, true);
            if (snapshot != null)
            {
                StringBuilder readback = new StringBuilder("Read: ");
                // Keys and probabilities are paired by index. Each entry becomes the key with
                // spaces plus a rounded percent, so go_to at 0.874 becomes go to 87%; entries are
                // joined by two spaces and the line is cut at 60 characters.
                for (int i = 0; i < snapshot.getKeys().length; i++)
                {
                    if (i > 0) { readback.append("  "); }
                    readback.append(snapshot.getKeys()[i].replace('_', ' ')).append(' ').append(Math.round(snapshot.getProbs()[i] * 100.0)).append('%');
                }
                graphics.text(font, Component.literal(truncate(readback.toString(), 60)), columnX, heardY + 12, 0xFF93C5FD, true);
            }
        }
        // Centred on the whole screen at y 4, above the top row, which is never higher than 8.
        graphics.text(font, title, width / 2 - font.width(title) / 2, 4, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose()
    {
        // Both flags are cleared before saving, so closing turns off Test and forced capture.
        VoiceCommands.listening = false;
        VoiceCommands.micRequested = false;
        // Saves the slider values, which are written but not saved while dragging.
        voiceInput.save();
        onDone.run();
        minecraft.setScreenAndShow(parentScreen);
    }

    /**
     * Keeps maxLength - 1 characters plus an ellipsis, so the result is at most maxLength long; a
     * 45 character name cut at 40 keeps 39 characters and the ellipsis. Callers pass 40 or more.
     */
    private static String truncate(String text, int maxLength)
    { return text.length() <= maxLength ? text : text.substring(0, maxLength - 1) + "…"; }
}
