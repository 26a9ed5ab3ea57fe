package stream.landmark.minecontrol.snapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import stream.landmark.minecontrol.snapshot.WorldCreator.WorldSize;
import stream.landmark.minecontrol.snapshot.WorldCreator.WorldTheme;
import stream.landmark.minecontrol.snapshot.WorldCreator.WorldType;

/**
 * The screen that creates a new world for a chosen game mode. Offers a
 * world name plus a few mode-specific options (world type for BlockBusters;
 * size, theme and sound for Fill the Pit, with a preview of the theme).
 */
public class NewWorldScreen extends Screen {

    private final Screen parentScreen;
    private final String mode;
    private final String modeName;

    private EditBox nameBox;
    private String worldName = "";
    private boolean amplified = false;
    private int sizeIndex = 0;
    private int themeIndex = 0;   // Fill the Pit theme, an index into WorldTheme.values()
    private int soundIndex = 0;   // Fill the Pit sound choice, "Off" for silence
    private int previewTop = -1;   // y of the Fill the Pit theme preview tile
    private int sizeLabelY = -1;   // y of the size fill-estimate line

    // Passed on to the pending request when the world is created.
    private boolean cheatsAllowed = false;

    // The Fill the Pit sound choices: ids and button labels.
    private static final String[] SOUND_IDS = {"soft", "chime", "crystal", "off"};
    private static final String[] SOUND_NAMES = {"Soft", "Chime", "Crystal", "Off"};

    public NewWorldScreen(Screen parentScreen, String mode, String modeName) {
        super(Component.literal("New " + modeName + " world"));
        this.parentScreen = parentScreen;
        this.mode = mode;
        this.modeName = modeName;
    }

    public NewWorldScreen setCheatsAllowed(boolean allowed) {
        this.cheatsAllowed = allowed;
        return this;
    }

    private boolean isFillThePit() {
        return "fill_the_pit".equals(this.mode);
    }

    private boolean isChallenge() {
        return "challenge".equals(this.mode);
    }

    private boolean isParkour() {
        return "parkour".equals(this.mode);
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int w = Math.min(260, this.width - 24);
        int y = 52;

        this.nameBox = new EditBox(this.font, cx - w / 2, y, w, 20, Component.literal("World name"));
        this.nameBox.setMaxLength(48);
        this.nameBox.setValue(this.worldName);
        this.nameBox.setResponder(value -> this.worldName = value);
        this.addRenderableWidget(this.nameBox);
        y += 30;

        if (this.isChallenge()) {
            this.addRenderableWidget(Button.builder(this.worldTypeLabel(), button -> {
                this.amplified = !this.amplified;
                button.setMessage(this.worldTypeLabel());
            }).bounds(cx - w / 2, y, w, 20).build());
            y += 26;
        }

        if (this.isFillThePit()) {
            this.addRenderableWidget(Button.builder(this.sizeLabel(), button -> {
                this.sizeIndex = (this.sizeIndex + 1) % WorldSize.values().length;
                button.setMessage(this.sizeLabel());
            }).bounds(cx - w / 2, y, w, 20).build());
            this.sizeLabelY = y + 23;
            y += 36;   // extra gap to clear the fill-estimate line below the button

            this.addRenderableWidget(Button.builder(this.themeLabel(), button -> {
                this.themeIndex = (this.themeIndex + 1) % WorldTheme.values().length;
                button.setMessage(this.themeLabel());
            }).bounds(cx - w / 2, y, w, 20).build());
            y += 26;

            this.addRenderableWidget(Button.builder(this.soundLabel(), button -> {
                this.soundIndex = (this.soundIndex + 1) % SOUND_IDS.length;
                button.setMessage(this.soundLabel());
            }).bounds(cx - w / 2, y, w, 20).build());
            y += 26;

            this.previewTop = y;
            y += 56;   // room for the theme preview tile
        } else {
            y += 6;
        }

        this.addRenderableWidget(Button.builder(Component.literal("Create"),
            button -> this.onCreateClicked())
            .bounds(cx - w / 2, y, w, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Back"),
            button -> this.minecraft.setScreenAndShow(this.parentScreen))
            .bounds(6, 6, 60, 20).build());
    }

    private Component worldTypeLabel() {
        String type = this.amplified ? "Amplified" : "Normal";
        return Component.literal("World type: " + type);
    }

    private Component sizeLabel() {
        return Component.literal("Size: " + WorldSize.values()[this.sizeIndex].label);
    }

    private Component themeLabel() {
        return Component.literal("Theme: " + WorldTheme.values()[this.themeIndex].label);
    }

    private Component soundLabel() {
        return Component.literal("Sound: " + SOUND_NAMES[this.soundIndex]);
    }

    private void onCreateClicked() {
        RunStatus.RunSnapshot existing = this.isChallenge() ? RunStatus.currentSnapshot() : null;
        if (existing != null) {
            // A run already exists — ask before starting another. "Resume run"
            // opens the existing world instead; "Start new" creates a fresh one.
            Minecraft client = this.minecraft;
            client.setScreenAndShow(new ConfirmScreen(
                this,
                "Start a new run?",
                RunStatus.describeRun(existing),
                "Resume run",
                () -> {
                    PendingRequest.clearRequest();
                    PendingRequest.setCommand("challenge");
                    client.createWorldOpenFlows().openWorld(existing.getWorldKey(),
                        () -> client.setScreenAndShow(this));
                },
                "Start new",
                this::createWorld));
            return;
        }
        this.createWorld();
    }

    private void createWorld() {
        Minecraft client = this.minecraft;
        WorldTheme theme = WorldTheme.values()[this.themeIndex];
        // The generator preset drives the world's base terrain: Parkour gets a
        // blank void, Fill the Pit a themed flat floor whose preset arguments
        // carry "size:theme:sound", and every other mode ordinary terrain.
        WorldType type;
        String presetArgs = null;
        if (this.isParkour()) {
            type = WorldType.VOID;
        } else if (this.isFillThePit()) {
            type = WorldType.FLAT_THEMED;
            presetArgs = WorldSize.values()[this.sizeIndex].id + ":" + theme.id
                + ":" + SOUND_IDS[this.soundIndex];
        } else if (this.isChallenge()) {
            type = this.amplified ? WorldType.AMPLIFIED : WorldType.NORMAL;
        } else {
            type = WorldType.NORMAL;
        }
        PendingRequest.enabled = this.cheatsAllowed;
        WorldCreator.createWorld(client, this.mode, this.worldName, type, theme, presetArgs,
            this.parentScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        MenuTheme.drawBackground(context, MenuTheme.levelIcon(this.minecraft, this.mode), this.width, this.height);
        super.extractRenderState(context, mouseX, mouseY, delta);
        MenuTheme.drawTitle(context, this.font, this.width / 2, 8,
            this.modeName, "new world", GuideContent.getAccentColor(this.mode));

        context.centeredText(this.font, "World name (optional)", this.width / 2, 42, 0xFF8A8A94);

        if (this.isFillThePit() && this.sizeLabelY > 0) {
            context.centeredText(this.font, WorldSize.values()[this.sizeIndex].fillEstimate(),
                this.width / 2, this.sizeLabelY, 0xFF8A8A94);
        }

        if (this.isFillThePit() && this.previewTop > 0) {
            int w = Math.min(260, this.width - 24);
            this.drawThemePreview(context, this.width / 2 - w / 2, this.previewTop, w, 52);
        }

        if (this.isParkour()) {
            context.centeredText(this.font, "Makes a new course world.",
                this.width / 2, this.height - 58, 0xFF8A8A94);
        }
    }

    /** The Fill the Pit theme preview tile: the theme's image when it has one, else colour stripes. */
    private void drawThemePreview(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        WorldTheme theme = WorldTheme.values()[this.themeIndex];

        context.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF3A3A44);

        // The theme's image, when it has one.
        Identifier photo = MenuTheme.themeIcon(this.minecraft, theme.id);
        if (photo != null) {
            context.blit(photo, x, y, x + w, y + h, 0f, 1f, 0f, 1f);
            return;
        }

        int[] colors = switch (theme) {
            case MEADOW ->  new int[]{};
            case INFERNO -> new int[]{};
            case FROST ->   new int[]{};
            case SANDS ->   new int[]{};
            case CLASSIC -> new int[]{};
        };
        int sw = w / Math.max(1, colors.length);
        for (int i = 0; i < colors.length; i++) {
            int sx = x + i * sw;
            context.fill(sx, y, i == colors.length - 1 ? x + w : sx + sw, y + h, colors[i]);
        }

        context.centeredText(this.font, theme.label, x + w / 2, y + h / 2 - 4, 0xFF14141A);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(this.parentScreen);
    }
}
