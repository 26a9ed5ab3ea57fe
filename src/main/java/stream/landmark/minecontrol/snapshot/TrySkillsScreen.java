/*
 * Shows a paged left-side panel of redeem buttons from `MineControlClient.listRedeems`, each
 * firing `triggerRedeem` with its slug. The game doesn't pause, and in a world only a translucent
 * strip is drawn so the world stays visible. `init` sizes pages from the height left after the
 * title, the optional link hint and the bottom controls, then clamps the page and places Link,
 * Prev/Next and Done. The static `onClientTick` remembers whether this screen was open when the
 * death screen appeared and reopens it on the saved page after respawn, unless `onClose` marked it
 * as closed by the player.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import stream.landmark.minecontrol.client.MineControlClient;

/**
 * In-world list of effect redeems, one click to fire one.
 */
public class TrySkillsScreen extends Screen {
    /** Subtitle shown when there are skills to try. */
    public static final String EMPTY_HINT = "Click one. Free.";

    /** Shown above the Link button on standalone installs. */
    public static final String LINK_HINT = "Link so viewers can set these off.";

    private static final int BUTTON_WIDTH = 132;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 3;
    private static final int MARGIN = 8;

    /** Width of the left panel. */
    public static final int PANEL_WIDTH = BUTTON_WIDTH + MARGIN * 2;
    private static final int TOP_OFFSET = 44;

    private final Screen parentScreen;
    private int page = 0;
    private int pageCount = 1;
    private int count = 0;
    private boolean hasLinkButton = false;
    private List<FormattedCharSequence> hintLines = List.of();
    private int hintY = 0;

    public TrySkillsScreen(Screen parentScreen) {
        super(Component.literal("Try Skills"));
        this.parentScreen = parentScreen;
    }

    /**
     * Client-tick watcher that reopens the list on the same page once the
     * player has respawned, if the player died while it was open and
     * hadn't closed it.
     */
    public static void onClientTick(Minecraft mc) {
        Screen screen = mc.gui.screen();
        // While the list is open, every tick records its page and clears any older reopen or close
        // decision.
        if (screen instanceof TrySkillsScreen tss) {
            wasOnTrySkills = true;
            closedByUser = false;
            pendingReopen = false;
            savedPage = tss.page;
            return;
        }
        if (screen instanceof DeathScreen) {
            // The reopen is armed only if the list was open on the tick just before death.
            // Clearing `wasOnTrySkills` makes later ticks on the death screen leave that decision
            // alone.
            if (wasOnTrySkills && !closedByUser) pendingReopen = true;
            wasOnTrySkills = false;
            return;
        }
        // Something else opened (pause menu, settings...): the session is over.
        wasOnTrySkills = false;
        if (!pendingReopen) return;
        // No player means no world: drop the pending reopen.
        if (mc.player == null) {
            pendingReopen = false;
            return;
        }
        // Any open screen, or a player who hasn't respawned yet, only defers the reopen and keeps
        // it pending.
        if (screen != null) return;
        if (!mc.player.isAlive()) return;
        pendingReopen = false;
        TrySkillsScreen again = new TrySkillsScreen(null);
        // The saved page is set before `init` runs, and `init` clamps it if fewer pages now exist.
        again.page = savedPage;
        mc.setScreenAndShow(again);
    }

    /**
     * Static state shared by every instance and read only by `onClientTick`, apart from `onClose`
     * setting `closedByUser`.
     */
    private static boolean wasOnTrySkills = false;
    private static boolean closedByUser = false;
    private static boolean pendingReopen = false;
    private static int savedPage = 0;

    @Override
    protected void init() {
        MineControlClient mc = MineControlClient.instance;
        List<SkillCatalog.Skill> skills =
                mc == null ? List.of() : mc.listRedeems();
        count = skills.size();
        ModConfig config = mc == null ? null : mc.getConfig();
        hasLinkButton = mc != null && config != null
                && !config.isApiReady() && StoreConfig.hasStore();
        hintLines = hasLinkButton
                ? font.split(FormattedText.of(LINK_HINT), BUTTON_WIDTH)
                : List.of();
        // Reserves 24 for the Link button and its gap, 10 per wrapped hint line and 6 of padding.
        int hintH = hasLinkButton ? 24 + hintLines.size() * 10 + 6 : 0;
        int viewport = this.height - TOP_OFFSET - 58 - hintH;
        // The viewport subtracts the 44-pixel header and 58 for the bottom controls. For example,
        // height 240 with no link leaves 138, which fits 6 rows of 23. Fourteen skills then take 3
        // pages.
        int perPage = Math.max(1, viewport / (BUTTON_HEIGHT + ROW_GAP));
        // Ceiling division, kept at least 1, so an empty list still has one page.
        pageCount = Math.max(1, (count + perPage - 1) / perPage);
        // Keeps the page valid after a resize or a reopen changes `perPage`.
        page = Math.max(0, Math.min(page, pageCount - 1));
        int start = page * perPage;
        int end = Math.min(count, start + perPage);

        for (int i = start; i < end; i++) {
            SkillCatalog.Skill skill = skills.get(i);
            int row = i - start;
            String slug = skill.getSlug();
            addRenderableWidget(Button.builder(
                            Component.literal(skill.getLabel()),
                            btn -> {
                                // The client instance is read again at click time rather than
                                // captured from `init`.
                                MineControlClient inner = MineControlClient.instance;
                                if (inner != null) inner.triggerRedeem(slug);
                            })
                    .bounds(MARGIN, TOP_OFFSET + row * (BUTTON_HEIGHT + ROW_GAP),
                            BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
        }

        int bottom = this.height - 28;
        if (hasLinkButton) {
            // Link sits 24 above the bottom row and rises another 16 when the pager shows, leaving
            // room for the page counter drawn at `height - 41`.
            int linkY = bottom - 24 - (pageCount > 1 ? 16 : 0);
            // Hint lines stack upward from Link, 10 pixels each with a 4-pixel gap.
            hintY = linkY - hintLines.size() * 10 - 4;
            addRenderableWidget(Button.builder(
                            Component.literal("Link").withStyle(ChatFormatting.GOLD),
                            btn -> minecraft.setScreenAndShow(LinkScreen.open(this, config)))
                    .bounds(MARGIN, linkY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        if (pageCount > 1) {
            addRenderableWidget(Button.builder(Component.literal("Prev"), btn -> {
                        // Adding `pageCount` before the modulo keeps it non-negative, so Prev on
                        // page 0 wraps to the last page.
                        page = (page + pageCount - 1) % pageCount;
                        rebuildWidgets();
                    })
                    .bounds(MARGIN, bottom, 38, BUTTON_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.literal("Next"), btn -> {
                        page = (page + 1) % pageCount;
                        rebuildWidgets();
                    })
                    .bounds(MARGIN + BUTTON_WIDTH - 38, bottom, 38, BUTTON_HEIGHT).build());
            // Done is narrowed to fit between Prev (8–46) and Next (102–140), spanning 50–98.
            addRenderableWidget(Button.builder(
                            Component.literal("Done"), btn -> onClose())
                    .bounds(MARGIN + 42, bottom, 48, BUTTON_HEIGHT).build());
        } else {
            addRenderableWidget(Button.builder(
                            Component.literal("Done"), btn -> onClose())
                    .bounds(MARGIN, bottom, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // In a world, nothing is drawn here, and the panel strip in `extractRenderState` is the
        // only backdrop.
        if (minecraft.level == null) {
            MenuTheme.drawBackground(graphics, null, this.width, this.height);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft.level != null) {
            graphics.fill(0, 0, PANEL_WIDTH, this.height, 0xC0000000);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int cx = PANEL_WIDTH / 2;
        MenuTheme.drawTitle(graphics, font, cx, MARGIN, "Try Skills", null, 0xFFF2C14E);
        graphics.centeredText(font, count == 0 ? "Start a world first." : EMPTY_HINT,
                cx, MARGIN + 20, 0xFFE8E8EC);
        if (pageCount > 1) {
            graphics.centeredText(font, (page + 1) + " / " + pageCount,
                    cx, this.height - 41, 0xFFE8E8EC);
        }
        for (int i = 0; i < hintLines.size(); i++) {
            graphics.centeredText(font, hintLines.get(i), cx, hintY + i * 10, 0xFFF2C14E);
        }
    }

    @Override
    public void onClose() {
        // Marks this as a deliberate close, so dying later won't bring the list back.
        closedByUser = true;
        minecraft.setScreenAndShow(parentScreen);
    }
}
