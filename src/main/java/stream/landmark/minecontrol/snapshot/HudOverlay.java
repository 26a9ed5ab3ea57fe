package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

import stream.landmark.minecontrol.StringDecoder;
import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Renders the streamer HUD panels with textured icons, and the hits-left counter that replaces the crosshair.
 */
public class HudOverlay implements HudElement {

    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("minecontrol", "");

    private static final int GOLD = 0xFFFFD700;
    private static final int SLATE = 0xFF6B6B6B;
    private static final int PANEL_DARK = 0xFF1A1A1A;
    private static final int BLUE_DEEP = 0xFF3A3A3A;
    private static final int SHADOW_SOFT = 0xE0141416;
    private static final int BAR_FILL = 0xFF212121;

    private static final int PANEL_DEEP = 0xFF1A1A1A;
    private static final int SLATE_DEEP = 0xFF2B2B2B;
    private static final int SHADE_BLACK = 0x90000000;

    private static final int GREY_MID = 0xFF999999;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREEN = 0xFF00FF00;
    private static final int ORANGE = 0xFF6EE7A0;
    private static final int RED = 0xFF330000;
    private static final int MAROON = 0xFF220000;

    /** Keys for each movable element, in draw order. */
    public static final String[] ELEMENT_KEYS = { "header", "goal", "deaths", "timers", "streaks", "explosions", "menu" };

    // Stable panel widths defined per type so they don't auto-adjust to text
    private static final int GOAL_WIDTH = 190;
    private static final int TIMERS_WIDTH = 124;
    private static final int DEATHS_WIDTH = 92;
    private static final int MENU_WIDTH = 164;
    private static final int REDEEM_COST_WIDTH = 46;
    private static final int EXPLOSIONS_WIDTH = 50;
    private static final int GOAL_HEIGHT = 44;

    /** Panel bounding boxes {x, y, width, height} from the last render. */
    public static final Map<String, int[]> elementBounds = new ConcurrentHashMap<>();

    /** When the goal panel was last drawn ({@code 0} = never). */
    public static volatile long goalShownAt = 0L;

    /** Default panel footprint {width, height} for an element; real panels may differ slightly. */
    public static int[] elementSize(String key) {
        switch (key) {
            case "goal": return new int[]{ GOAL_WIDTH, GOAL_HEIGHT };
            case "deaths": return new int[]{ DEATHS_WIDTH, 34 };
            case "timers": case "streaks": return new int[]{ TIMERS_WIDTH, 22 };
            case "explosions": return new int[]{ EXPLOSIONS_WIDTH, GOAL_HEIGHT };
            case "header": return new int[]{ 96, 13 };
            case "menu": default: return new int[]{ 104, 22 };
        }
    }

    private static final Map<String, Boolean> textureCache = new ConcurrentHashMap<>();

    private final ControlState state;
    private final ModConfig config;

    // --- Deaths counter count-up animation ---
    private int deathsFrom = -1;
    private int lastDeaths = -1;
    private long deathsChangedAt = 0L;

    // --- Menu auto-scroll state ---
    /** Smooth-scrolled offset (in list pixels) for the redemption list; advances by the real frame time. */
    private double menuScroll = 0.0;
    private long lastMenuFrame = 0L;

    // --- Streaks (per-user redemption ladder) animation state ---
    /** Animation bookkeeping for one ladder badge, tracked across frames by user+slug key. */
    static final class AnimEntry {
        long startedAt;        // when this badge first appeared (drives the slide-in)
        int lastCount;         // previous rendered count, to detect increases
        long lastIncreaseAt;   // when the count last rose (drives the bump pulse)
    }
    private final Map<String, AnimEntry> entries = new HashMap<>();

    // --- Ammo-style "hits left" crosshair (crosshair replaced with remaining strike count) ---
    /** Last pending hit count seen, to detect the counter appearing and disappearing. */
    private int lastHits = 0;
    /** When hits last appeared; drives the counter's pop-in. */
    private long hitStartedAt = 0L;
    /** When the hit count last dropped to zero; the counter lingers and fades out from here. */
    private long hitEndedAt = 0L;
    /** Whether the last live crosshair frame showed the nuke icon; reused while the counter lingers. */
    private boolean lastNukeActive = false;

    /** Fade-in duration for streak badges and the crosshair counter's pop-in. */
    private static final long BAR_FADE_MS = 300L;
    /** How long the synthetic crosshair lingers after the last hit drops before the vanilla one returns. */
    private static final long HIT_FADE_MS = 260L;

    // --- slate and dark red palettes ---
    private static final int SLATE_LIGHT = 0xFF6B6B6B;
    private static final int SLATE_MID = 0xFF4A4A4A;
    private static final int SLATE_SHADOW = 0xFF2B2B2B;
    private static final int PANEL_DARKER = 0xFF1A1A1A;
    private static final int AMBER = 0xFF8B0000;
    private static final int ORANGE_DEEP = 0xFF660000;
    private static final int BROWN = 0xFF440000;
    private static final int MAROON_DEEP = 0xFF220000;
    private static final int PURPLE = 0xFF55FFFF;
    private static final int TEAL_DEEP = 0xFF0A2A2A;

    private HudOverlay(ControlState state, ModConfig config) {
        this.state = state;
        this.config = config;
    }

    /**
     * Registers the HUD with Fabric HUD API layers.
     *
     * @param state shared game-control state read every frame by the HUD renderer
     * @param config mod configuration controlling which panels are shown
     */
    public static void register(ControlState state, ModConfig config) {
        HudOverlay overlay = new HudOverlay(state, config);

        // Render AI commands, status, progress, and the menu directly on the HUD.
        HudElementRegistry.addLast(HUD_ID, overlay);

        // Ammo-style crosshair: while explosions are queued, the vanilla crosshair is replaced by
        // the hits-left counter.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, vanilla -> (extractor, tick) -> {
            BlastQueue q = BlastQueue.INSTANCE;
            long now = System.currentTimeMillis();
            int hits = (q == null) ? 0 : q.pendingCount();
            // Track hit appearance (fade in) and disappearance (fade out).
            if (hits > 0 && overlay.lastHits <= 0) overlay.hitStartedAt = now;
            if (hits <= 0 && overlay.lastHits > 0) overlay.hitEndedAt = now;
            overlay.lastHits = hits;
            // Keep the counter for a short moment after the count drops to zero.
            boolean holdKill = hits <= 0 && overlay.hitEndedAt > 0 && (now - overlay.hitEndedAt) < HIT_FADE_MS;
            if (overlay.showExplosionCrosshair() && overlay.state.active && q != null
                    && (hits > 0 || holdKill)) {
                overlay.drawNukeIndicator(extractor, now, hits, holdKill);
            } else {
                vanilla.extractRenderState(extractor, tick);
            }
        });
    }

    /** Default top-left position for each element (used when its key isn't in the saved layout). */
    public static int[] elementPosition(String key, int scaledWidth, int scaledHeight) {
        switch (key) {
            case "goal":       return new int[]{ scaledWidth / 2 - GOAL_WIDTH / 2, 6 };
            case "deaths":     return new int[]{ scaledWidth - DEATHS_WIDTH - 6, 6 };
            case "timers":     return new int[]{ scaledWidth - TIMERS_WIDTH - 6, 64 };
            case "menu":       return new int[]{ 6, 6 };
            case "streaks":    return new int[]{ 6, 120 };
            case "explosions": return new int[]{ scaledWidth / 2 - EXPLOSIONS_WIDTH / 2, scaledHeight / 2 - 22 };
            case "header":     return new int[]{ 6, scaledHeight - 20 };
            default:           return new int[]{ 6, 6 };
        }
    }

    /** The element's top-left position from the saved layout, falling back to its default. */
    private int[] resolvePosition(String key, int sw, int sh) {
        ModConfig.HudPlacement placement = config.getHudPlacement(key);
        if (placement == null) {
            return elementPosition(key, sw, sh);
        }
        return new int[]{ placement.x, placement.y };
    }

    /** The element's scale factor (1.0 = default size). */
    private float elementScale(String key) {
        ModConfig.HudPlacement p = config.getHudPlacement(key);
        return p == null ? 1.0F : ModConfig.clampScale(p.scale <= 0F ? 1.0F : p.scale);
    }

    /** Whether a panel draws by default (no saved override): everything except the redemption menu. */
    public static boolean isDefaultEnabled(String key) {
        return !"menu".equals(key);
    }

    /** Whether the element is enabled (saved override, else {@link #isDefaultEnabled default}). */
    private boolean isEnabled(String key) {
        ModConfig.HudPlacement placement = config.getHudPlacement(key);
        return placement == null ? isDefaultEnabled(key) : placement.enabled;
    }

    /**
     * Show the hit-countdown in place of the crosshair when that option is on and the explosions
     * panel itself is disabled.
     */
    private boolean showExplosionCrosshair() {
        return config.explosionsOnCrosshair && !isEnabled("explosions");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!state.active) return;

        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        // Hidden while the TrySkillsScreen is open.
        if (client.gui.screen() instanceof TrySkillsScreen) return;
        Font font = client.font;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();

        // Draw each enabled panel at its saved position (defaults when not yet placed); hidden
        // panels drop out of the bounds map.
        for (String key : ELEMENT_KEYS) {
            if (!isEnabled(key)) { elementBounds.remove(key); continue; }
            int[] xy = resolvePosition(key, sw, sh);
            // Apply the element's scale about its origin so its draw calls render larger/smaller
            // (the rendered footprint recorded below is scaled to match).
            float scale = elementScale(key);
            // A header at its default place is shrunk to fit left of the hotbar, keeping its
            // vertical centre.
            if ("header".equals(key) && config.getHudPlacement(key) == null) {
                float laneWidth = sw / 2F - 91F - 4F - xy[0];
                float natural = headerWidth(font) * scale;
                if (natural > laneWidth) {
                    float fit = Math.max(0.6F, laneWidth / natural);
                    xy[1] += Math.round(HEADER_HEIGHT * scale * (1F - fit) / 2F);
                    scale *= fit;
                }
            }
            Matrix3x2fStack pose = graphics.pose();
            boolean scaled = scale != 1.0F;
            if (scaled) {
                pose.pushMatrix();
                pose.translate(xy[0], xy[1]);
                pose.scale(scale, scale);
                pose.translate(-xy[0], -xy[1]);
            }
            int[] size = switch (key) {
                case "header" -> drawHeader(graphics, font, xy[0], xy[1]);
                case "goal" -> drawGoalPanel(graphics, font, xy[0], xy[1]);
                case "deaths" -> drawDeathPanel(graphics, font, xy[0], xy[1]);
                case "timers" -> drawAiPanel(graphics, font, xy[0], xy[1]);
                case "streaks" -> drawStreaks(graphics, font, xy[0], xy[1]);
                case "explosions" -> drawNuke(graphics, font, xy[0], xy[1]);
                case "menu" -> drawMenu(graphics, font, xy[0], xy[1]);
                default -> null;
            };
            if (scaled) pose.popMatrix();
            if (size != null && "goal".equals(key)) goalShownAt = System.currentTimeMillis();
            // Record the (scaled) on-screen extent of the panel.
            if (size == null) {
                elementBounds.remove(key);
            } else {
                elementBounds.put(key, new int[]{ xy[0], xy[1], Math.round(size[0] * scale), Math.max(Math.round(size[1] * scale), 10) });
            }
        }
    }

    /** Draws a bordered two-tone gradient panel (outer dark shadow + light inset) at the given rect. */
    private void drawFramedGradient(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                                    int colorTop1, int colorBottom1, int colorTop2, int colorBottom2) {
        graphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, SHADE_BLACK);
        graphics.fillGradient(x, y, x + w, y + h, colorTop1, colorBottom1);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, colorTop2);
        graphics.fill(x + 3, y + 3, x + w - 3, y + h - 3, colorBottom2);
    }

    /** Draws a framed slate panel. */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        drawFramedGradient(graphics, x, y, w, h, SLATE_LIGHT, PANEL_DARKER, BLUE_DEEP, SHADOW_SOFT);
    }

    /** Three-step vertical slate gradient. */
    private void drawTripleGradient(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        int splitA = y + Math.round(h * 0.33f);
        int splitB = y + Math.round(h * 0.66f);
        graphics.fillGradient(x, y, x + w, splitA, SLATE_LIGHT, SLATE_MID);
        graphics.fillGradient(x, splitA, x + w, splitB, SLATE_MID, SLATE_SHADOW);
        graphics.fillGradient(x, splitB, x + w, y + h, SLATE_SHADOW, PANEL_DARKER);
    }

    /** Drops a shadow behind the panel and paints the three-colour gradient fill. */
    private void drawShadowedTriplePanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, SHADE_BLACK);
        drawTripleGradient(graphics, x, y, w, h);
    }

    /** Dark red gradient panel with a drop shadow, used by the deaths counter. */
    private void drawShadowedTimersPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, SHADE_BLACK);
        int splitA = y + Math.round(h * 0.33f);
        int splitB = y + Math.round(h * 0.66f);
        graphics.fillGradient(x, y, x + w, splitA, AMBER, ORANGE_DEEP);
        graphics.fillGradient(x, splitA, x + w, splitB, ORANGE_DEEP, BROWN);
        graphics.fillGradient(x, splitB, x + w, y + h, BROWN, MAROON_DEEP);
    }

    private static Identifier hudTexture(String path) {
        return Identifier.fromNamespaceAndPath("minecontrol", path);
    }

    /** Lazily memoises whether a texture resource exists in the active resource manager. */
    private static boolean textureExists(Identifier id) {
        return textureCache.computeIfAbsent(id.toString(),
                key -> Minecraft.getInstance().getResourceManager().getResource(id).isPresent());
    }

    /** Returns the redeem icon for {@code name} when its PNG is present, otherwise {@code null}. */
    private static Identifier redeemTexture(String name) {
        if (name == null || name.isEmpty()) return null;
        Identifier id = hudTexture("textures/gui/redeems/" + name + ".png");
        return textureExists(id) ? id : null;
    }

    /** Icon for a redeem by its display label, derived from a slug of the label. */
    private static Identifier redeemIconFor(String label) {
        if (label == null) return null;
        String key = label.toLowerCase().replaceAll("", "_").replaceAll("", "");
        Identifier icon = redeemTexture(key);
        if (icon != null) return icon;
        icon = redeemTexture("combo_" + key);
        if (icon != null) return icon;
        // A few redeems ship under a fixed filename that doesn't follow the label slug.
        String alias = switch (key) {
            case "leaf_blower" -> "leaf_blower_large";
            case "420" -> "four_twenty";
            case "drop_all_items" -> "drop_all";
            default -> null;
        };
        return redeemTexture(alias);
    }

    private void drawIcon(GuiGraphicsExtractor graphics, Identifier icon, int x, int y, int size) {
        graphics.blit(icon, x, y, x + size, y + size, 0f, 1f, 0f, 1f);
    }

    /** Draws the icon only when the PNG is loaded. */
    private void drawIconIfPresent(GuiGraphicsExtractor graphics, Identifier icon, int x, int y, int size) {
        if (textureExists(icon)) drawIcon(graphics, icon, x, y, size);
    }

    /** Natural (un-scaled) width of the status header for the given state. */
    private int headerWidth(Font font) {
        String label = ControlState.currentSource;
        boolean linked = config.isApiReady();
        String link = !linked ? "Not linked" : (state.connected ? null : "Offline");
        int w = 26;
        if (link != null) w += font.width(link) + 6;
        if (linked) w += font.width((label != null && !label.isEmpty())
                ? StringDecoder.decode("") + label
                : StringDecoder.decode(""));
        return w;
    }

    private static final int HEADER_HEIGHT = 13;

    /** Status row: square icon, link-state dot and label, channel text. Height follows {@link #HEADER_HEIGHT}. */
    private int[] drawHeader(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        int h = HEADER_HEIGHT;
        // White square outline with a filled centre.
        graphics.fill(x, y, x + h, y + 1, WHITE);
        graphics.fill(x, y + h - 1, x + h, y + h, WHITE);
        graphics.fill(x, y, x + 1, y + h, WHITE);
        graphics.fill(x + h - 1, y, x + h, y + h, WHITE);
        graphics.fill(x + 3, y + 3, x + h - 3, y + h - 3, WHITE);

        String label = ControlState.currentSource;
        String channel = (label != null && !label.isEmpty())
                ? StringDecoder.decode("") + label
                : StringDecoder.decode("");

        boolean linked = config.isApiReady();
        int pillColor = !linked ? 0xFF8A8A94 : (state.connected ? 0xFF4ADE80 : 0xFFEF4444);
        int tx = x + h + 4;
        graphics.fill(tx, y + 4, tx + 5, y + h - 4, pillColor);
        tx += 9;
        String link = !linked ? "Not linked" : (state.connected ? null : "Offline");
        if (link != null) {
            graphics.text(font, Component.literal(link), tx, y + 3, pillColor, true);
            tx += font.width(link) + 6;
        }
        if (linked) {
            graphics.text(font, Component.literal(channel), tx, y + 3, GOLD, true);
            tx += font.width(channel);
        }
        return new int[]{ tx - x, h };
    }

    /**
     * Renders a progress bar with an icon on each side and text centered on top.
     */
    private int drawIconBar(GuiGraphicsExtractor graphics, Font font, int x, int y, int w, String text, Identifier leftIcon, Identifier rightIcon) {
        int h = 34;
        drawShadowedTriplePanel(graphics, x, y, w, h);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL_DEEP);

        int iconSize = 20;
        int trackInset = 26;
        // Empty track behind the centred text.
        graphics.fill(x + trackInset, y + 7, x + w - trackInset, y + h - 6, BAR_FILL);

        if (leftIcon != null) drawIconIfPresent(graphics, leftIcon, x + 4, y + (h - iconSize) / 2, iconSize);
        if (rightIcon != null) drawIconIfPresent(graphics, rightIcon, x + w - 4 - iconSize, y + (h - iconSize) / 2, iconSize);

        // Text shrinks to fit the space between the icons rather than overlapping them.
        float maxScale = 1.5f;
        float fit = Math.min(maxScale, (float) (w - 2 * trackInset - 6) / Math.max(1, font.width(text)));
        drawScaledText(graphics, font, text, x + w / 2, y + h / 2 + 1, fit, GOLD);
        return h;
    }

    /**
     * A bordered progress bar: dark frame, track, and a fill inset by one or two pixels.
     */
    private void drawPanelBar(GuiGraphicsExtractor graphics, int x, int y, int w, int h, double fraction, int fillColor) {
        graphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, SHADE_BLACK);
        graphics.fill(x, y, x + w, y + h, PANEL_DEEP);
        int inset = h >= 10 ? 2 : 1;
        graphics.fill(x + inset, y + inset, x + w - inset, y + h - inset, BAR_FILL);
        int fill = (int) ((w - 2 * inset) * Math.max(0.0, Math.min(1.0, fraction)));
        if (fill > 0) graphics.fill(x + inset, y + inset, x + inset + fill, y + h - inset, fillColor);
    }

    /**
     * One plain label/value row: a left label and a right value on a small themed bar.
     * Either side may be null to leave it blank.
     */
    private void drawLabeledRow(GuiGraphicsExtractor graphics, Font font, int x, int y, int w,
                                String left, int leftColor, String right, int rightColor) {
        int h = 13;
        graphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, SHADE_BLACK);
        graphics.fill(x, y, x + w, y + h, PANEL_DEEP);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, SHADOW_SOFT);
        if (left != null) graphics.text(font, Component.literal(left), x + 5, y + 3, leftColor, true);
        if (right != null) graphics.text(font, Component.literal(right), x + w - 5 - font.width(right), y + 3, rightColor, true);
    }

    /**
     * Parkour-mode goal panel: the record with icons, two progress bars and the streak row.
     */
    private int[] drawParkourPanel(GuiGraphicsExtractor graphics, Font font, int x, int y, int w) {
        int denom = Math.max(1, ControlState.misses);
        int yy = y;

        String record = ControlState.hits + "/" + denom;
        yy += drawIconBar(graphics, font, x, yy, w, record,
                hudTexture("textures/gui/parkour_wins.png"),
                hudTexture("textures/gui/parkour_goal.png")) + 3;

        drawPanelBar(graphics, x, yy, w, 12, (double) ControlState.hits / denom, GOLD);
        yy += 15;

        // Secondary progress on a thin bar.
        int denomK = Math.max(1, ControlState.deaths);
        drawPanelBar(graphics, x, yy, w, 5, (double) ControlState.kills / denomK, ORANGE);
        yy += 8;

        String streak = ControlState.shots > 0
                ? "STREAK x" + ControlState.shots
                : (ControlState.warned ? "PERFECT" : null);
        drawLabeledRow(graphics, font, x, yy, w, streak, GOLD, String.format("", ControlState.fallCount / 10.0), WHITE);
        yy += 13;
        return new int[]{ w, yy - y };
    }

    /**
     * Fill-the-pit goal panel: the percentage with icons, a progress bar and the wins row.
     */
    private int[] drawGoalPanelRetries(GuiGraphicsExtractor graphics, Font font, int x, int y, int w) {
        int yy = y;

        String recordText = ControlState.retries + "%";
        yy += drawIconBar(graphics, font, x, yy, w, recordText,
                hudTexture("textures/gui/blocks_goal.png"),
                hudTexture("textures/gui/tnt.png")) + 3;

        drawPanelBar(graphics, x, yy, w, 12, ControlState.retries / 100.0, GOLD);
        yy += 15;

        drawLabeledRow(graphics, font, x, yy, w, "WINS", GREY_MID,
                ControlState.attempts + "/" + ControlState.errors, WHITE);
        yy += 13;
        return new int[]{ w, yy - y };
    }

    /** Goal panel: blocks mined against the goal, the progress bar with its 80% lock, and the reset-goal rows. */
    private int[] drawGoalPanel(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        int w = GOAL_WIDTH;
        int yy = y;

        if (!state.challenge) {
            // Outside a challenge only the parkour and fill-the-pit modes have a goal panel.
            if ("parkour".equals(state.mode) && ControlState.deaths > 0) return drawParkourPanel(graphics, font, x, y, w);
            if ("fill_the_pit".equals(state.mode) && ControlState.errors > 0) return drawGoalPanelRetries(graphics, font, x, y, w);
            return null;
        }

        int h = 34;
        drawShadowedTriplePanel(graphics, x, y, w, h);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL_DEEP);

        int iconSize = 20;
        int trackInset = 26;
        // Empty track behind the centred text.
        graphics.fill(x + trackInset, y + 7, x + w - trackInset, y + h - 6, BAR_FILL);

        // Left icon = blocks mined (your progress), right icon = the goal to reach.
        drawIconIfPresent(graphics, hudTexture("textures/gui/blocks_mined.png"), x + 4, y + (h - iconSize) / 2, iconSize);
        drawIconIfPresent(graphics, hudTexture("textures/gui/blocks_goal.png"), x + w - 4 - iconSize, y + (h - iconSize) / 2, iconSize);

        // Text shrinks to fit the space between the icons instead of overlapping them.
        long denominator = Math.max(1L, state.goal);
        String richText = formatCount(state.blocksMined) + "/" + formatCount(denominator);
        float maxScale = 1.5f;
        float fit = Math.min(maxScale, (float) (w - 2 * trackInset - 6) / Math.max(1, font.width(richText)));
        drawScaledText(graphics, font, richText, x + w / 2, y + h / 2 + 1, fit, GOLD);
        yy += h + 3;

        // 2. Bar (Positioned under the icons)
        int barHeight = 12;
        graphics.fill(x + 2, yy + 2, x + w + 2, yy + barHeight + 2, SHADE_BLACK);
        graphics.fill(x, yy, x + w, yy + barHeight, PANEL_DEEP);
        graphics.fill(x + 2, yy + 2, x + w - 2, yy + barHeight - 2, BAR_FILL);

        int completionWidth = (int) ((w - 4) * Math.min(1.0d, state.progress / 100.0d));
        if (completionWidth > 0) {
            graphics.fill(x + 2, yy + 2, x + 2 + completionWidth, yy + barHeight - 2, GOLD);
        }

        // 3. Lock marker at 80% of the bar: open once the gate is reached or a reset goal runs.
        //    Its size follows the texture's aspect ratio; it is drawn after the rows below.
        boolean gateReached = state.progress >= 80.0d || state.resetGoalActive;
        Identifier eightyTex = hudTexture(gateReached ? "textures/gui/lock_completed.png" : "textures/gui/lock_incomplete.png");
        int eighty80X = x + (int) (w * 0.8d);
        int eighty80Y = gateReached ? (yy + barHeight - 2) : (yy - 2);
        int tileSize = 12;
        int drawW = Math.round(tileSize * ((float) (gateReached ? 52 : 31) / (gateReached ? 43 : 44)));
        yy += barHeight + 3;

        if (state.finished) {
            String finishedStar = "GOAL ACHIEVED!";
            graphics.text(font, Component.literal(finishedStar), x + w / 2 - font.width(finishedStar) / 2, yy, GOLD, true);
            yy += 10;
        }
        // 4. Reset goal: its label, the remaining-progress bar and the Good Faith row.
        if (state.resetGoalActive) {
            int blueBarH = 11;
            graphics.fill(x + 2, yy + 2, x + w + 2, yy + blueBarH + 2, SHADE_BLACK);
            graphics.fillGradient(x, yy, x + w, yy + blueBarH, AMBER, ORANGE_DEEP);
            String labelText = "RESET GOAL";
            graphics.text(font, Component.literal(labelText), x + w / 2 - font.width(labelText) / 2, yy + 2, GOLD, true);
            yy += blueBarH;

            int redBarH = 14;
            graphics.fill(x, yy, x + w, yy + redBarH, PANEL_DEEP);
            graphics.fill(x + 2, yy + 2, x + w - 2, yy + redBarH - 2, RED);
            int redBarW = (int) ((w - 4) * Math.min(1.0d, state.rate / 100.0d));
            if (redBarW > 0) graphics.fillGradient(x + 2, yy + 2, x + 2 + redBarW, yy + redBarH - 2, 0xFFFF6666, 0xFFFF3333);

            String percentStr = formatPercent(state.rate);
            graphics.text(font, Component.literal(percentStr), x + w - font.width(percentStr) - 3, yy + 3, WHITE, true);
            String leftStr = formatCount(ControlState.sessionStart) + " BLOCKS REMAINING";
            if (font.width(leftStr) > w - font.width(percentStr) * 2 - 8) leftStr = formatCount(ControlState.sessionStart) + " REMAINING";
            if (font.width(leftStr) > w - font.width(percentStr) * 2 - 8) leftStr = formatCount(ControlState.sessionStart);
            graphics.text(font, Component.literal(leftStr), x + w / 2 - font.width(leftStr) / 2, yy + 3, WHITE, true);
            yy += redBarH + 2;

            long goodFaithSeconds = ControlState.sessionTotal / 1000L;
            String drainingLabel = "GOOD FAITH +" + (goodFaithSeconds / 60L) + ":" + String.format("", goodFaithSeconds % 60L)
                    + (ControlState.sessionDone ? " DRAINING" : "");
            int purpleBarH = 12;
            graphics.fill(x, yy, x + w, yy + purpleBarH, PANEL_DEEP);
            graphics.fillGradient(x + 2, yy + 2, x + w - 2, yy + purpleBarH - 2, 0xFF14532D, 0xFF052E16);
            graphics.text(font, Component.literal(drainingLabel), x + w / 2 - font.width(drainingLabel) / 2, yy + 2, ControlState.sessionDone ? 0xFFFCA5A5 : 0xFF86EFAC, true);
            yy += purpleBarH + 2;
        }

        if (textureExists(eightyTex)) {
            int drawX = eighty80X - drawW / 2;
            graphics.blit(eightyTex, drawX, eighty80Y, drawX + drawW, eighty80Y + tileSize, 0f, 1f, 0f, 1f);
        }

        return new int[]{ w, yy - y };
    }

    /** Deaths panel: the animated death count, progress to the next gear tier, the tier row and the multi-clear row. */
    private int[] drawDeathPanel(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        if (!config.deathRewardsEnabled || !config.isChallengeMode()) return null;
        int deaths = ControlState.pendingHits;
        if (deaths <= 0 && !state.challenge) return null;
        int w = DEATHS_WIDTH;
        int t = y;

        long now = System.currentTimeMillis();
        // Restart the count-up animation whenever the death count changes.
        if (lastDeaths != deaths) {
            deathsFrom = interpolatedDeaths(now);
            lastDeaths = deaths;
            deathsChangedAt = now;
        }
        int displayed = interpolatedDeaths(now);

        int h = 30;
        drawShadowedTimersPanel(graphics, x, t, w, h);
        graphics.fill(x + 2, t + 2, x + w - 2, t + h - 2, MAROON);

        // Skull icon on the left (deaths), large animated count number in the middle.
        int iconSize = 22;
        int trackInset = iconSize + 6;
        graphics.fill(x + trackInset, t + 5, x + w - 5, t + h - 5, RED);
        drawIconIfPresent(graphics, hudTexture("textures/gui/skull.png"), x + 4, t + (h - iconSize) / 2, iconSize);

        String numberText = formatCount(displayed);
        int avail = w - trackInset - 8;
        float maxScale = 1.5f;
        float fit = (font.width(numberText) * maxScale <= avail) ? maxScale : 1.0f;
        int numberCenter = x + trackInset + (w - trackInset) / 2;
        drawScaledText(graphics, font, numberText, numberCenter, t + h / 2 + 1, fit, GOLD);

        t += h + 3;

        // Progress from the previous tier threshold towards the next one.
        DeathGearController.TierProgress tp = DeathGearController.describeProgressAt(deaths, ControlState.progressIndex);
        int prevAt = tp.prevAt();
        int nextAt = tp.nextAt();
        int span = Math.max(1, nextAt - prevAt);
        double progress = Math.min(1.0d, (double) Math.max(0, deaths - prevAt) / span);

        int barHeight = 9;
        graphics.fill(x + 2, t + 2, x + w + 2, t + barHeight + 2, SHADE_BLACK);
        graphics.fill(x, t, x + w, t + barHeight, MAROON);
        graphics.fill(x + 2, t + 2, x + w - 2, t + barHeight - 2, RED);

        int fillWidth = (int) ((w - 4) * progress);
        if (fillWidth > 0) {
            graphics.fillGradient(x + 2, t + 2, x + 2 + fillWidth, t + barHeight - 2, 0xFFFF6666, 0xFFFF3333);
        }
        t += barHeight + 3;

        // Tier row: the reached tier's item, an arrow, then the next tier's item or a label.
        DeathGearController.GearTier prevTier = null, nextTier = null;
        for (DeathGearController.GearTier tt : DeathGearController.GEAR_TIERS) {
            if (deaths < DeathGearController.scaledThreshold(tt.at(), ControlState.progressIndex)) {
                nextTier = tt;
                break;
            }
            prevTier = tt;
        }
        ItemStack prevStack = (prevTier != null) ? new ItemStack(prevTier.item()) : null;
        ItemStack nextStack = (nextTier != null) ? new ItemStack(nextTier.item()) : null;
        String nextLabel = null;
        if (nextTier == null) {
            // Past every tier: the pickaxe rungs, then the remaining time or "MAX".
            int aetheriteAt = DeathGearController.scaledThreshold(DeathGearController.getAetheriteThreshold(), ControlState.progressIndex);
            int cursedAt = DeathGearController.scaledThreshold(DeathGearController.getCursedThreshold(), ControlState.progressIndex);
            long since = ControlState.lastEventAt;
            Item aetherite = CustomEquipment.aetheritePickaxe;
            Item cursed = CustomEquipment.cursedPickaxe;
            Item nextPick = CustomEquipment.worldDestroyerPickaxe;
            if (since == 0L) {
                if (nextPick != null) prevStack = new ItemStack(nextPick);
                nextLabel = "MAX";
            } else if (deaths < aetheriteAt && aetherite != null) {
                nextStack = new ItemStack(aetherite);
            } else if (deaths < cursedAt && aetherite != null && cursed != null) {
                prevStack = new ItemStack(aetherite);
                nextStack = new ItemStack(cursed);
            } else {
                Item pick = deaths >= cursedAt && cursed != null ? cursed : aetherite;
                if (pick != null) prevStack = new ItemStack(pick);
                if (since > 0L) {
                    long days = since / 86_400_000L, hrs = (since % 86_400_000L) / 3_600_000L;
                    nextLabel = days > 0L ? days + "" + hrs + "" : hrs + "";
                } else {
                    nextLabel = "MAX";
                }
            }
        }
        float iconScale = 1.7f;
        int iconSpan = Math.round(16 * iconScale);  // scaled 16x16 item icon
        int textH = Math.round(10 * iconScale);     // scaled 10px arrow
        int gap = 3;
        boolean hasLabel = nextLabel != null;

        int rowY = t + 1;
        if (prevStack == null && nextStack != null && !hasLabel && nextTier != null) {
            // No tier reached yet: the first tier's item with its threshold, no arrow.
            String count = "" + DeathGearController.scaledThreshold(nextTier.at(), ControlState.progressIndex);
            int groupW = iconSpan + gap + font.width(count);
            int gx = x + Math.max(2, (w - groupW) / 2);
            drawItem(graphics, nextStack, gx, rowY, iconScale);
            graphics.text(font, Component.literal(count), gx + iconSpan + gap, rowY + (iconSpan - 8) / 2, WHITE, true);
            return drawNukeRow(graphics, font, x, t + iconSpan + 3, y, w, now);
        }
        int groupW = hasLabel ? iconSpan + gap + textH + gap + font.width(nextLabel)
                         : iconSpan + gap + textH + gap + iconSpan;
        int gx = x + Math.max(2, (w - groupW) / 2);
        if (prevStack != null) drawItem(graphics, prevStack, gx, rowY, iconScale);
        int arrowX = gx + iconSpan + gap;
        drawArrow(graphics, arrowX, rowY + (iconSpan - textH) / 2, iconScale, WHITE);
        if (!hasLabel && nextStack != null) {
            drawItem(graphics, nextStack, arrowX + textH + gap, rowY, iconScale);
        } else if (hasLabel) {
            drawScaledText(graphics, font, nextLabel, arrowX + textH + gap + font.width(nextLabel) / 2, rowY + iconSpan / 2, 1.0f, GOLD);
        }

        return drawNukeRow(graphics, font, x, t + iconSpan + 3, y, w, now);
    }

    /**
     * The multi-clear row: the percentage label, pulsing when it rises, over a thin bar.
     * Returns the panel size measured from {@code startY}.
     */
    private int[] drawNukeRow(GuiGraphicsExtractor graphics, Font font, int x, int y, int startY, int w, long now) {
        int clearPower = ControlState.lastIndex;
        if (clearPower >= 0 && ControlState.lastEventAt != 0L) {
            // Pulse the label when the value rises.
            if (clearPower != lastMultiClear) {
                if (lastMultiClear >= 0 && clearPower > lastMultiClear) multiClearAt = now;
                lastMultiClear = clearPower;
            }
            String combo = "Multi-clear " + clearPower + "%";
            float maxScale = 1.0f;
            float cFit = Math.min(maxScale, (float) (w - 4) / Math.max(1, font.width(combo)));
            float cScale = cFit * (float) (1.0 + 0.25 * pulse(now, multiClearAt, MULTI_CLEAR_MS));

            drawScaledText(graphics, font, combo, x + w / 2, y + 5, cScale, PURPLE);
            y += 11;

            int barH = 4;
            graphics.fill(x, y, x + w, y + barH, TEAL_DEEP);
            int lvl = (int) ((w - 2) * Math.max(0, Math.min(99, ControlState.streak)) / 100.0);
            if (lvl > 0) graphics.fill(x + 1, y + 1, x + 1 + lvl, y + barH - 1, PURPLE);
            y += barH + 3;
        } else {
            lastMultiClear = -1;
        }

        return new int[]{ w, y - startY };
    }

    /** Last multi-clear value shown, to detect a rise. */
    private int lastMultiClear = -1;

    /** When the multi-clear value last rose (drives the label pulse). */
    private long multiClearAt = 0L;

    // Streak badge gradient for combo redeems, and their accent colour.
    private static final int COMBO_BLUE = 0xFF2A4A6B;
    private static final int COMBO_TEAL = 0xFF1E3A52;
    private static final int COMBO_VIOLET = 0xFF162D42;
    private static final int COMBO_NAVY = 0xFF0D1F2D;
    private static final int COMBO_INDIGO = 0xFF58A6FF;

    private static final long COMBO_ENTER_MS = 380L;  // badge slide-in
    private static final long MULTI_CLEAR_MS = 450L;  // multi-clear label pulse

    private static final long COMBO_PULSE_MS = 480L;  // count pop when a streak rises

    private static final int ROW_HEIGHT = 22;       // redemption badge height
    private static final int ROW_GAP = 3;           // vertical spacing
    private static final int MENU_ROW_STEP = ROW_HEIGHT + ROW_GAP;
    private static final int MENU_VISIBLE_ROWS = 7; // show this many, then auto-scroll (saves space)
    private static final int PROGRESS_HEIGHT = 12;

    /** Draws an item; {@code scale 1} is a plain item, anything else scales about the origin. */
    private void drawItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale) {
        if (scale == 1f) {
            graphics.fakeItem(stack, x, y);
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.fakeItem(stack, 0, 0);
        pose.popMatrix();
    }

    /**
     * The count the death counter should show right now: it moves linearly from the old to the
     * new value over 200ms instead of snapping.
     */
    private int interpolatedDeaths(long now) {
        if (lastDeaths < 0) return ControlState.pendingHits;   // first frame: nothing to animate from
        double t = Math.min(1.0d, (now - deathsChangedAt) / 200.0d);
        return (int) Math.round(deathsFrom + (lastDeaths - deathsFrom) * t);
    }

    /**
     * Draws a small right-pointing arrow from four rectangles (a shaft and a stepped head), scaled
     * via the pose matrix with its top-left origin fixed at ({@code x}, {@code y}). {@code scale} 1 draws unscaled.
     */
    private void drawArrow(GuiGraphicsExtractor graphics, int x, int y, float scale, int color) {
        Matrix3x2fStack pose = graphics.pose();
        boolean scaled = scale != 1f;
        if (scaled) {
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(scale, scale);
        }
        int ax = scaled ? 0 : x, ay = scaled ? 0 : y;
        graphics.fill(ax, ay + 3, ax + 7,  ay + 5, color); // shaft
        graphics.fill(ax + 6, ay + 1, ax + 8,  ay + 7, color); // stepped head
        graphics.fill(ax + 8, ay + 2, ax + 9,  ay + 6, color);
        graphics.fill(ax + 9, ay + 3, ax + 10, ay + 5, color);
        if (scaled) pose.popMatrix();
    }

    /** Timers panel: distort, AI distort, bot control with its rows and queue, bladder, magic rug and Good Faith. */
    private int[] drawAiPanel(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        int pw = TIMERS_WIDTH;
        int t = y;

        int distortRem = DistortEffects.getSecondsRemaining();
        int barBlack = 0xFF8A2BE2, barDark = 0xFF4B0082, barIcon = 0xFF9370DB;
        if (distortRem > 0) {
            t += drawTimerRow(graphics, font, x, t, pw, "DISTORT", null, 0, "distort",
                    distortRem, 60, barBlack, barDark, barIcon);
        }

        if (Cooldowns.isActive("ai_distort")) {
            int rem = (int) ((Cooldowns.remainingMillis("ai_distort") + 999L) / 1000L);
            int total = (int) Math.max(1L, Cooldowns.getTotalDuration("ai_distort") / 1000L);
            t += drawDistortPanel(graphics, font, x, t, rem, total);
        }

        // Bot control bar (robot or voice control), followed by its status rows and queue.
        BotController.BotMode botMode = BotController.getMode();
        if (botMode != BotController.BotMode.OFF) {
            boolean voiceRun = botMode == BotController.BotMode.VOICE;
            int sec = BotController.isStopped() ? -1
                    : (int) ((BotController.remainingMs() + 999L) / 1000L);
            int botBlack = voiceRun ? 0xFF38BDF8 : 0xFFA78BFA, botDark = voiceRun ? 0xFF0EA5E9 : 0xFF7C3AED;
            int botIcon = voiceRun ? 0xFF0369A1 : 0xFF4C1D95;
            t += drawTimerRow(graphics, font, x, t, pw, voiceRun ? "VOICE CONTROL" : "ROBOT",
                    BotController.status, 0xFFE0F2FE, voiceRun ? "voice_control" : "ai_control", sec, BotController.getDuration(),
                    botBlack, botDark, botIcon);
            t += drawAssistantSection(graphics, font, x, t, pw, voiceRun);
            for (BotController.QueuedRequest queued : BotController.getQueued()) {
                int seconds = queued.getSeconds();
                String length = seconds >= 60
                        ? (seconds / 60) + ":" + String.format("", seconds % 60)
                        : seconds + "";
                String pending = (queued.isVoice() ? "Voice Control" : "Robot assistant") + " (" + length + ")";
                t += drawWrappedText(graphics, font, pending, x, t, pw, 0xFFFDE68A);
            }
        } else {
            BotController.QueuedRequest current = BotController.getCurrent();
            if (current != null) {
                int seconds = current.getSeconds();
                String length = seconds >= 60
                        ? (seconds / 60) + ":" + String.format("", seconds % 60)
                        : seconds + "";
                String label = (current.isVoice() ? "Voice Control" : "Robot assistant")
                        + " from " + current.getWho() + " (" + length + "): "
                        + BotController.statusText("starting");
                t += drawWrappedText(graphics, font, label, x, t, pw, 0xFFFDE68A);
                for (BotController.QueuedRequest queued : BotController.getQueued()) {
                    int queuedSeconds = queued.getSeconds();
                    String queuedLength = queuedSeconds >= 60
                            ? (queuedSeconds / 60) + ":" + String.format("", queuedSeconds % 60)
                            : queuedSeconds + "";
                    String pending = (queued.isVoice() ? "Voice Control" : "Robot assistant")
                            + " (" + queuedLength + ")";
                    t += drawWrappedText(graphics, font, pending, x, t, pw, 0xFFFDE68A);
                }
            }
        }

        if (Cooldowns.isActive("bladder")) {
            int rem = (int) ((Cooldowns.remainingMillis("bladder") + 999L) / 1000L);
            int total = (int) Math.max(1L, Cooldowns.getTotalDuration("bladder") / 1000L);
            int bladderBlack = 0xFFFFD700, bladderDark = 0xFFFF8C00, bladderIcon = 0xFFFFA500;
            t += drawTimerRow(graphics, font, x, t, pw, "BLADDER", null, 0, "yellow_snow",
                    rem, total, bladderBlack, bladderDark, bladderIcon);
        }
        if (Cooldowns.isActive("")) {
            int rem = (int) ((Cooldowns.remainingMillis("") + 999L) / 1000L);
            int total = (int) Math.max(1L, Cooldowns.getTotalDuration("") / 1000L);
            int rugBlack = 0xFFFF1493, rugDark = 0xFF4B0082, rugIcon = 0xFFDA70D6;
            t += drawTimerRow(graphics, font, x, t, pw, "MAGIC RUG", null, 0, "magic_rug",
                    rem, total, rugBlack, rugDark, rugIcon);
        }

        // Good Faith countdown.
        if (ControlState.lastSeen > 0L) {
            int rem = (int) ((ControlState.lastSeen + 999L) / 1000L);
            int total = (int) Math.max(1L, (ControlState.lastTick + 999L) / 1000L);
            int goodFaithBorder = 0xFF22C55E, goodFaithFill = 0xFF16A34A, goodFaithEnd = 0xFF86EFAC;
            t += drawTimerRow(graphics, font, x, t, pw, "GOOD FAITH", null, 0, null,
                    rem, total, goodFaithBorder, goodFaithFill, goodFaithEnd);
        }

        if (t == y) return null;
        return new int[]{ pw, t - y - ROW_GAP };
    }

    /**
     * The bot's rows under its timer. Voice mode: the last heard phrase, the latest vote snapshot
     * and the microphone level. Otherwise: the goal, the latest prediction, the chat model's state
     * and the latest narration. Returns the height drawn plus the row gap.
     */
    private int drawAssistantSection(GuiGraphicsExtractor graphics, Font font, int x, int y, int pw, boolean voice) {
        int t = y;
        // Keep the wider text column inside the window.
        int screenW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int tw = Math.min(210, screenW - 4);
        if (x + tw > screenW - 2) x = Math.max(2, x + pw - tw);
        int textW = tw;
        if (voice) {
            String heard = BotController.heard;
            if (heard != null && !heard.isBlank()) {
                int jetWhite = 0xFFBAE6FD;
                t += drawWrappedText(graphics, font, "\"" + heard + "\"", x, t, textW, jetWhite);
            }
            // The recent plan and the top four keys with bars; the rest is folded into one row.
            VoiceCommands.Snapshot snap = VoiceCommands.lastSnapshot;
            if (snap != null && System.currentTimeMillis() - snap.getAt() < 8000L) {
                if (snap.getPlan() != null && !snap.getPlan().isBlank()) {
                    t += drawWrappedText(graphics, font, snap.getPlan(), x, t, textW, 0xFFFDE68A);
                }
                int sh = Math.min(4, snap.getKeys().length);
                for (int sI = 0; sI < sh; sI++) {
                    t += drawLabeledBar(graphics, font, snap.getKeys()[sI].replace('_', ' '),
                            snap.getProbs()[sI], x, t, textW, 0xFF38BDF8);
                }
                if (snap.getMore() > 0) {
                    String more = "+" + snap.getMore() + " more ("
                            + Math.round(snap.getRest() * 100.0) + "%)";
                    int slateGrey = 0xFF9CA3AF;
                    t += drawWrappedText(graphics, font, more, x, t, textW, slateGrey);
                }
            }
            // Microphone level meter.
            float norm = Math.max(0F, Math.min(1F, (VoiceCapture.levelDb + 60F) / 60F));
            graphics.fill(x, t + 1, x + textW, t + 4, 0x66000000);
            graphics.fill(x, t + 1, x + (int) (textW * norm), t + 4,
                    VoiceCapture.speaking ? 0xFF22C55E : 0xFF64748B);
            t += 7;
        } else {
            String goal = Narrator.goal;
            if (goal != null && !goal.isBlank()) {
                int mist = 0xFFE9D5FF;
                t += drawWrappedText(graphics, font, "Goal: " + goal, x, t, textW, mist);
            }
            // The latest prediction: the top four keys with bars; the rest above 1% in one row.
            Narrator.Prediction chatPrediction = Narrator.latest;
            if (chatPrediction != null && System.currentTimeMillis() - chatPrediction.getAt() < 5000L) {
                int rows = 0;
                double hiddenMass = 0;
                for (int rank = 4; rank < chatPrediction.getKeys().length; rank++) {
                    if (chatPrediction.getProbs()[rank] >= 0.01) { rows++; hiddenMass += chatPrediction.getProbs()[rank]; }
                }
                for (int rank = 0; rank < Math.min(4, chatPrediction.getKeys().length); rank++) {
                    t += drawLabeledBar(graphics, font, BotPrompts.labelFor(chatPrediction.getKeys()[rank]),
                            chatPrediction.getProbs()[rank], x, t, textW, 0xFFA78BFA);
                }
                if (rows > 0) {
                    String more = "+" + rows + " more (" + Math.round(hiddenMass * 100.0) + "%)";
                    int slateGrey = 0xFF9CA3AF;
                    t += drawWrappedText(graphics, font, more, x, t, textW, slateGrey);
                }
            }
            // The chat model's state, or how many chat messages it has read.
            if (AiService.getState() != AiService.Status.READY) {
                String unavailable = BotController.statusText("");
                int pinkIdle = 0xFFFCA5A5;
                t += drawWrappedText(graphics, font, unavailable, x, t, textW, pinkIdle);
            } else {
                int requestCount = ChatReactor.requestCount;
                String stat = "Read " + requestCount + " chat message"
                        + (requestCount == 1 ? "" : "");
                int slateGrey = 0xFF9CA3AF;
                t += drawWrappedText(graphics, font, stat, x, t, textW, slateGrey);
            }
            String summary = Narrator.narration;
            if (summary != null && !summary.isBlank()) {
                int ghost = 0xFFF5F5F5;
                t += drawWrappedText(graphics, font, "" + summary + "", x, t, textW, ghost);
            }
        }
        return t - y + ROW_GAP;
    }

    /** Draws wrapped text over a dark band, one line per row; returns the height consumed. */
    private int drawWrappedText(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int pw, int color) {
        int used = 0;
        for (String row : wrapText(font, text, pw - 4)) {
            graphics.fill(x, y + used, x + pw, y + used + font.lineHeight + 2, 0x88000000);
            graphics.text(font, Component.literal(row), x + 2, y + used + 1, color, true);
            used += font.lineHeight + 2;
        }
        return used;
    }

    /** One percentage row: the label and percentage over a bar tinted with {@code accent}. */
    private int drawLabeledBar(GuiGraphicsExtractor graphics, Font font, String label, double p, int x, int y, int pw, int accent) {
        int h = font.lineHeight + 3;
        graphics.fill(x, y, x + pw, y + h, 0x88000000);
        graphics.fill(x, y, x + (int) (pw * Math.max(0.0, Math.min(1.0, p))), y + h, (accent & 0x00FFFFFF) | 0x55000000);
        String pct = Math.round(p * 100.0) + "%";
        String shown = label;
        while (font.width(shown) > pw - font.width(pct) - 8 && shown.length() > 3) {
            shown = shown.substring(0, shown.length() - 2) + "";
        }
        graphics.text(font, Component.literal(shown), x + 2, y + 2, WHITE, true);
        graphics.text(font, Component.literal(pct), x + pw - font.width(pct) - 2, y + 2, WHITE, true);
        return h + 1;
    }

    /** The AI distort panel: title, countdown, the wrapped command, its label and a time bar; right-aligned to the timers column. */
    private int drawDistortPanel(GuiGraphicsExtractor graphics, Font font, int x, int y, int remainSec, int totalSec) {
        String command = Cooldowns.lastSlug == null ? "" : Cooldowns.lastSlug;
        String labelsRaw = Cooldowns.lastLabel == null ? "" : Cooldowns.lastLabel;
        String mm = String.format("", remainSec / 60, remainSec % 60);

        // Width fits the title row or the command (capped), between 124 and 230; the command wraps.
        int bodyLimit = 230;
        int panelW = Math.max(124, Math.min(bodyLimit,
                Math.max(font.width("AI DISTORT") + font.width(mm) + 24, Math.min(font.width(command), 200) + 12)));
        List<String> cmdLines = wrapText(font, command, panelW - 12);
        boolean hasLabels = !labelsRaw.isBlank();
        int panelH = 8 + font.lineHeight + cmdLines.size() * (font.lineHeight + 1)
                + (hasLabels ? (font.lineHeight + 1) : 0) + 8;
        int px = x + 124 - panelW;                  // keep right edge aligned

        // Purple frame with a dimmed gradient body.
        graphics.fill(px + 2, y + 2, px + panelW + 2, y + panelH + 2, SHADE_BLACK);
        graphics.fill(px, y, px + panelW, y + panelH, 0xFF7C3AED);
        graphics.fillGradient(px + 2, y + 2, px + panelW - 2, y + panelH - 2, dimColor(0xFF4C1D95, 0.32f), dimColor(0xFFA78BFA, 0.32f));

        int yy = y + 5;
        graphics.text(font, Component.literal("AI DISTORT"), px + 6, yy, 0xFFFFFACD, true);
        int mmColor = remainSec <= 5 ? 0xFFFF0000
                : remainSec <= 10 ? 0xFFFF4500
                : GOLD;
        if (remainSec <= 5 && System.currentTimeMillis() / 400L % 2L == 0L) mmColor = 0xFFFF7777;
        graphics.text(font, Component.literal(mm), px + panelW - font.width(mm) - 6, yy, mmColor, true);
        yy += font.lineHeight + 1;

        for (String line : cmdLines) {
            graphics.text(font, Component.literal(line), px + 6, yy, 0xFFA78BFA, true);
            yy += font.lineHeight + 1;
        }
        if (hasLabels) {
            graphics.text(font, Component.literal(labelsRaw), px + 6, yy, 0xFF8E8E97, true);
        }

        // Remaining-time bar.
        double fill = Math.min(1.0d, (double) remainSec / Math.max(1, totalSec));
        graphics.fill(px + 4, y + panelH - 6, px + panelW - 4, y + panelH - 2, 0x80000000);
        int barWidth = (int) ((panelW - 8) * fill);
        if (barWidth > 0) graphics.fillGradient(px + 4, y + panelH - 6, px + 4 + barWidth, y + panelH - 2, 0xFF4C1D95, 0xFFA78BFA);

        return panelH + ROW_GAP;
    }

    /**
     * Greedy word wrap to the given width; a single word wider than the whole line is cut across
     * continuation lines instead of running off the edge.
     */
    private static List<String> wrapText(Font font, String text, int width) {
        List<String> lines = new ArrayList<>(3);
        if (text == null || text.isBlank()) return lines;
        StringBuilder current = new StringBuilder();
        for (String word : text.trim().split("")) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (font.width(candidate) <= width) {
                current = new StringBuilder(candidate);
                continue;
            }
            if (!current.isEmpty()) {
                lines.add(current.toString());
                current = new StringBuilder();
            }
            // A word wider than the whole line — hard-cut across rows.
            String rest = word;
            while (font.width(rest) > width && rest.length() > 1) {
                int take = rest.length() - 1;
                while (take > 1 && font.width(rest.substring(0, take)) > width) take--;
                lines.add(rest.substring(0, take));
                rest = rest.substring(take);
            }
            current = new StringBuilder(rest);
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }

    /**
     * Timer row: optional icon on a disc, title, optional status text, countdown and a time bar.
     * A negative {@code remainSec} shows no countdown and a full bar.
     */
    private int drawTimerRow(GuiGraphicsExtractor graphics, Font font, int x, int y, int pw,
                             String title, String onStr, int onColor, String icon, int remainSec, int totalSec,
                             int borderColor, int fillColor, int iconColor) {
        int h = 26;
        // Shadow border plus bordered frame fill
        graphics.fill(x + 2, y + 2, x + pw + 2, y + h + 2, SHADE_BLACK);
        graphics.fill(x, y, x + pw, y + h, borderColor);
        graphics.fillGradient(x + 2, y + 2, x + pw - 2, y + h - 2, dimColor(fillColor, 0.32f), dimColor(iconColor, 0.32f));

        Identifier iconTex = redeemTexture(icon);
        int cursorX = x + 5;

        // Icon drawn on a translucent disc in the border colour.
        if (iconTex != null) {
            drawCircle(graphics, x + 12, y + 11, 8, (borderColor & 0x00FFFFFF) | 0x66000000);
            drawIcon(graphics, iconTex, x + 6, y + 4, 13);
            cursorX = x + 22;
        }

        boolean permanent = remainSec < 0;
        String mm = permanent ? "" : String.format("", remainSec / 60, remainSec % 60);
        int mmWidth = font.width(mm);
        int rightX = x + pw - mmWidth - 6;

        graphics.text(font, Component.literal(title), cursorX, y + 5, 0xFFFFFACD, true);

        if (onStr != null && !onStr.isEmpty()) {
            int textStart = cursorX + font.width(title) + 4;
            int availWidth = Math.max(0, rightX - textStart - 2);
            if (font.width(onStr) <= availWidth) {
                graphics.text(font, Component.literal(onStr), textStart, y + 5, onColor, true);
            } else {
                // Too long: half-size text, trimmed to the space.
                String small = trimToWidth(font, onStr, availWidth * 2);
                drawSmallText(graphics, font, small, textStart, y + 7, onColor);
            }
        }

        // Countdown turns red near the end and blinks in the last five seconds.
        int mmColor = permanent ? GOLD
                : remainSec <= 5 ? 0xFFFF0000
                : remainSec <= 10 ? 0xFFFF4500
                : GOLD;
        if (!permanent && remainSec <= 5 && System.currentTimeMillis() / 400L % 2L == 0L) {
            mmColor = 0xFFFF7777;
        }
        graphics.text(font, Component.literal(mm), rightX, y + 5, mmColor, true);

        double fill = permanent ? 1.0d : Math.min(1.0d, (double) remainSec / Math.max(1, totalSec));
        graphics.fill(x + 4, y + h - 6, x + pw - 4, y + h - 2, 0x80000000);
        int barWidth = (int) ((pw - 8) * fill);
        if (barWidth > 0) graphics.fillGradient(x + 4, y + h - 6, x + 4 + barWidth, y + h - 2, fillColor, iconColor);
        return h + ROW_GAP;
    }

    /** Blends a packed RGB colour's channels toward black (factor 0 → black, 1 → unchanged). */
    private static int dimColor(int argb, float factor) {
        int alpha = argb >>> 24;
        int red = (int) (((argb >> 16) & 0xFF) * factor);
        int green = (int) (((argb >> 8) & 0xFF) * factor);
        int blue = (int) ((argb & 0xFF) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** Scales a colour's alpha channel by {@code alpha} (0 = invisible, 1 = unchanged). */
    private static int withAlpha(int argb, double alpha) {
        int newAlpha = (int) Math.round(((argb >>> 24) & 0xFF) * Math.max(0.0, Math.min(1.0, alpha)));
        return (newAlpha << 24) | (argb & 0x00FFFFFF);
    }

    /** Ease-out-back: overshoots slightly before settling at 1. */
    private static double easeOutBack(double t) {
        double c1 = 1.70158, c3 = c1 + 1.0;
        double tm = t - 1.0;
        return 1.0 + c3 * tm * tm * tm + c1 * tm * tm;
    }

    /** Ease-out-cubic: decelerating curve from 0 to 1. */
    private static double easeOutCubic(double t) {
        double u = 1.0 - t;
        return 1.0 - u * u * u;
    }

    /**
     * A one-shot pulse rising from 0 to 1 and back over {@code duration}ms after {@code start};
     * returns 0 outside that window or when {@code start} is unset.
     */
    private static double pulse(long now, long start, long duration) {
        if (start <= 0) return 0.0;
        double t = (double) (now - start) / duration;
        if (t <= 0.0 || t >= 1.0) return 0.0;
        return Math.sin(t * Math.PI);       // 0 → 1 → 0 over the pulse, smooth in and out
    }

    /**
     * The streaks panel: up to seven badges, one per active user/redeem streak, each sliding in,
     * showing the user, the redeem icon, the count (growing and pulsing as it rises) and a
     * remaining-time bar, then sliding out as it expires. Returns its size, or null with no streaks.
     */
    private int[] drawStreaks(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        RateLimiter plan = ControlState.currentPlan;
        if (plan == null) return null;
        long now = System.currentTimeMillis();
        List<RateLimiter.UsageSummary> combos = plan.getActiveEntries(now);
        if (combos.isEmpty()) {
            entries.clear();
            return null;
        }

        final int w = 124;
        int yy = y;
        int shown = 0;
        final int maxRows = 7;

        // Keys seen this frame; animation state for the others is dropped afterwards.
        Set<String> live = new HashSet<>();

        for (RateLimiter.UsageSummary e : combos) {
            if (shown++ >= maxRows) break;
            int bw = w;
            int h = ROW_HEIGHT;
            boolean restriction = e.slug() != null && e.slug().startsWith("combo_");
            int count = e.count();

            // --- animation state: stable per user+slug ---
            String key = e.user() + " " + e.slug();
            live.add(key);
            AnimEntry anim = entries.get(key);
            if (anim == null) {
                anim = new AnimEntry();
                anim.startedAt = now;
                anim.lastCount = count;
                entries.put(key, anim);
            }
            if (count > anim.lastCount) anim.lastIncreaseAt = now;   // count just rose → bump pulse
            anim.lastCount = count;

            double appear = easeOutBack(Math.min(1.0, (now - anim.startedAt) / (double) COMBO_ENTER_MS));
            // In its last 450ms a badge fades and slides back out to the left.
            double expiring = e.remainingMs() >= 450L ? 1.0
                    : Math.max(0.0, e.remainingMs() / 450.0);
            double exit = easeOutCubic(expiring);
            double alpha = easeOutCubic(Math.min(1.0, (now - anim.startedAt) / 300.0)) * expiring;
            int offset = (int) Math.round(-bw * (1.0 - appear) - bw * (1.0 - exit));

            Matrix3x2fStack ps = graphics.pose();
            boolean slide = offset != 0;
            if (slide) { ps.pushMatrix(); ps.translate(offset, 0.0f); }

            int iconRegionW = ROW_HEIGHT + 4;

            // Drop shadow and gradient body: blue for combo redeems, slate otherwise.
            graphics.fill(x + 2, y + 2, x + bw + 2, y + h + 2, withAlpha(SHADE_BLACK, alpha));
            if (restriction) {
                int splitA = y + Math.round(h * 0.33f);
                int splitB = y + Math.round(h * 0.66f);
                graphics.fillGradient(x, y, x + bw, splitA, withAlpha(COMBO_BLUE, alpha), withAlpha(COMBO_TEAL, alpha));
                graphics.fillGradient(x, splitA, x + bw, splitB, withAlpha(COMBO_TEAL, alpha), withAlpha(COMBO_VIOLET, alpha));
                graphics.fillGradient(x, splitB, x + bw, y + h, withAlpha(COMBO_VIOLET, alpha), withAlpha(COMBO_NAVY, alpha));
            } else {
                int splitA = y + Math.round(h * 0.33f);
                int splitB = y + Math.round(h * 0.66f);
                graphics.fillGradient(x, y, x + bw, splitA, withAlpha(SLATE_LIGHT, alpha), withAlpha(SLATE_MID, alpha));
                graphics.fillGradient(x, splitA, x + bw, splitB, withAlpha(SLATE_MID, alpha), withAlpha(SLATE_SHADOW, alpha));
                graphics.fillGradient(x, splitB, x + bw, y + h, withAlpha(SLATE_SHADOW, alpha), withAlpha(PANEL_DARKER, alpha));
            }
            // Inner fill behind the icon and name.
            graphics.fill(x + 2, y + 2, x + bw - iconRegionW - 3, y + h - 2, withAlpha(PANEL_DARKER, alpha));

            // Redeem icon, only once the badge is mostly visible.
            Identifier icon = redeemTexture(e.slug());
            int iconSz = 16;
            int textX = x + 5;
            if (icon != null) {
                if (alpha > 0.55) drawIcon(graphics, icon, x + 3, y + (h - iconSz) / 2, iconSz);
                textX = x + 3 + iconSz + 4;
            }

            int orangeAccent = restriction ? COMBO_INDIGO : GOLD;
            graphics.text(font, Component.literal(trimToWidth(font, e.user(),
                    x + bw - iconRegionW - 5 - textX)), textX, y + (h - 8) / 2, withAlpha(orangeAccent, alpha), true);

            // Count box on the right.
            int eggW = iconRegionW;
            int pillX = x + bw - eggW - 1;

            graphics.fill(pillX, y + 2, x + bw - 1, y + h - 2, withAlpha(SLATE_SHADOW, alpha));

            // Count colour heats up with the streak.
            int numColor = restriction ? COMBO_INDIGO :
                           count >= 10 ? 0xFFFF0000 :
                           count >= 6  ? 0xFFFF3300 :
                           count >= 4  ? 0xFFFF6600 :
                           count >= 2  ? 0xFFFF9900 : GOLD;

            // Pulsing heat ring behind for high counts
            if (count >= 6) {
                double pT = Math.sin(now / 260.0);
                double pBase = 0.5 + 0.5 * pT;
                int ringOff = (int) Math.round(pBase);
                graphics.fill(pillX - 1 - ringOff, y + 1 - ringOff, x + bw - 1 + ringOff, y + h - 1 + ringOff,
                        withAlpha((numColor & 0x00FFFFFF) | 0x33000000, alpha * pBase));
                graphics.fill(pillX, y + 2, x + bw - 1, y + h - 2, withAlpha(SLATE_SHADOW, alpha));
            }

            float baseScale = count >= 10 ? 1.4f : count >= 6 ? 1.3f : count >= 4 ? 1.2f : count >= 2 ? 1.1f : 1.0f;
            double pop = pulse(now, anim.lastIncreaseAt, COMBO_PULSE_MS);
            float scale = baseScale * (float) (1.0 + 0.4 * pop);
            drawScaledText(graphics, font, "" + count, pillX + eggW / 2, y + h / 2 + 1, scale, withAlpha(numColor, alpha));

            // Remaining-time bar along the bottom edge.
            long rem = e.remainingMs();
            int insetX = 3;
            int barWidth = (int) ((w - 2 * insetX) * Math.min(1.0, rem / 6000.0));
            int barColor = restriction ? COMBO_INDIGO : GOLD;
            if (barWidth > 0) {
                graphics.fill(x + insetX, y + h - 3, x + insetX + barWidth, y + h - 1, withAlpha(barColor, alpha));
                graphics.fill(x + insetX, y + h - 1, x + insetX + barWidth, y + h, withAlpha((barColor & 0x00FFFFFF) | 0x50000000, alpha));
            }

            if (slide) ps.popMatrix();
            y += h + 4;
        }

        // Drop animation state for badges that are gone.
        entries.keySet().retainAll(live);
        return new int[]{ w, y - yy - 4 };
    }

    /** Display name for a redeem slug: the menu label, the client's title, or the slug spelled out. */
    private String displayName(String slug) {
        if (slug == null) return "";
        if ("create_a_redeem".equals(slug)) return "Make a Skill";
        for (ControlState.Donation d : state.rewards) {
            if (slug.equals(d.getSlug()) && d.getLabel() != null) return d.getLabel();
        }
        MineControlClient client = MineControlClient.instance;
        String fromClient = client == null ? null : client.getRedeemTitle(slug);
        if (fromClient != null) return fromClient;
        String s = slug.replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Drops trailing " (...)" groups ("Curse (5s)" → "Curse").
     */
    static String stripTrailingParens(String s) {
        if (s == null) return "";
        String t = s.trim();
        while (t.endsWith(")")) {
            int open = t.lastIndexOf(" (");
            if (open <= 0) break;
            t = t.substring(0, open).trim();
        }
        return t;
    }

    /**
     * Explosions panel: the TNT (or nuke) icon with the number of hits left, or null while
     * nothing is queued.
     */
    private int[] drawNuke(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        BlastQueue q = BlastQueue.INSTANCE;
        if (q == null) return null;
        boolean active = q.pendingCount() > 0;
        if (!active) return null;
        long now = System.currentTimeMillis();
        boolean nukeTrack = q.hasLargeBlast();
        int remaining = nukeTrack ? q.getLargeCount() : q.getSmallCount();
        // The nuke count blinks red every half second.
        boolean urgent = nukeTrack && now / 500L % 2L == 0L;

        float numScale = 1.5f;
        String numText = "" + Math.max(1, remaining);
        int iconSize = 22;
        int gap = 4;
        int pad = 5;
        int numWidth = Math.round(font.width(numText) * numScale);
        int availGroup = iconSize + gap + numWidth;
        int w = pad * 2 + availGroup;
        int h = pad + iconSize + pad;

        int iconY = y + pad;
        int iconX = x + (w - availGroup) / 2;
        Identifier blastIcon = nukeTrack ? hudTexture("textures/gui/redeems/nuke.png") : hudTexture("textures/gui/tnt.png");
        if (textureExists(blastIcon)) {
            drawIcon(graphics, blastIcon, iconX, iconY, iconSize);
        } else {
            // Fallback square when the texture is missing.
            graphics.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, nukeTrack ? 0xFF7F1D1D : 0xFFCC3333);
        }

        int countColor = nukeTrack ? (urgent ? 0xFFFF3333 : WHITE) : GOLD;
        drawScaledText(graphics, font, numText, iconX + iconSize + gap + numWidth / 2, iconY + iconSize / 2, numScale, countColor);

        return new int[]{ w, y + h - y };
    }

    /**
     * Redeem menu: the list (auto-scrolling past seven rows) and, while Good Faith runs with a
     * create-a-redeem entry, its countdown and price. Returns null for an empty menu.
     */
    private int[] drawMenu(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        List<ControlState.Donation> menu = state.rewards;
        if (menu.isEmpty()) return null;

        int width = MENU_WIDTH;
        int n = menu.size();
        boolean scroll = n > MENU_VISIBLE_ROWS;
        int listH = (scroll ? MENU_VISIBLE_ROWS : n) * MENU_ROW_STEP - ROW_GAP;

        // Advance the smooth-scroll offset by the real frame delta (speed · ms / 16.6), wrapping
        // after one full cycle.
        long frameNow = System.currentTimeMillis();
        if (scroll) {
            long dt = (lastMenuFrame == 0L) ? 16L : Math.min(200L, frameNow - lastMenuFrame);   // clamp: a long stall shouldn't jump
            menuScroll += config.menuScrollSpeed * (dt / 16.6);
            double cycle = n * (double) MENU_ROW_STEP;
            if (menuScroll >= cycle) menuScroll -= cycle;
        } else {
            menuScroll = 0.0;           // list fits → stay put, parked at the top
        }
        lastMenuFrame = frameNow;

        Identifier coinTex = hudTexture("textures/gui/coin.png");
        boolean hasCoin = textureExists(coinTex);

        int scrollOffset = (int) Math.round(menuScroll);
        if (scroll) graphics.enableScissor(x, y, x + width + 3, y + listH + 3);  // clip the cycling list to the panel
        int drawCount = scroll ? n * 2 : n;                       // 2n rows → seamless wrap
        for (int row = 0; row < drawCount; row++) {
            int rowY = y + row * MENU_ROW_STEP - scrollOffset;
            if (rowY + ROW_HEIGHT < y || rowY > y + listH) continue;  // off-screen (scissor clips the edges)
            drawMenuEntry(graphics, font, menu.get(row % n), x, rowY, width, coinTex, hasCoin);
        }
        if (scroll) graphics.disableScissor();

        // Edge fades at the top and bottom of a scrolling list.
        if (scroll) {
            for (int edgeRow = 0; edgeRow < 12; edgeRow++) {
                int edgeShade = 255 - (int) (255 * (edgeRow / 12.0));
                int edge = (edgeShade << 24) | 0x1A1A1A;
                graphics.fill(x, y + edgeRow, x + width, y + edgeRow + 1, edge);
                graphics.fill(x, y + listH - edgeRow - 1, x + width, y + listH - edgeRow, edge);
            }
        }

        // Good Faith countdown and the create-a-redeem price.
        int extraH = 0;
        long goodFaithLeft = goodFaithRemainingMillis();
        if (goodFaithLeft > 0 && hasCreateRedeem(menu)) {
            int infoY = y + listH + 3;
            int infoH = 30;
            drawShadowedTriplePanel(graphics, x, infoY, width, infoH);
            graphics.fill(x + 2, infoY + 2, x + width - 2, infoY + infoH - 2, PANEL_DARKER);
            long secs = (goodFaithLeft + 999L) / 1000L;
            graphics.text(font, Component.literal(trimToWidth(font,
                            String.format("%d:%02d left", secs / 60L, secs % 60L), width - 12)),
                    x + 6, infoY + 5, GOLD, true);
            graphics.text(font, Component.literal(trimToWidth(font,
                            createRedeemCost(menu) + " coins + your idea", width - 12)),
                    x + 6, infoY + 16, 0xFFE8E8E8, true);
            extraH = 3 + infoH;
        }

        return new int[]{ width + 2, listH + extraH + 2 };
    }

    /** Milliseconds left on Good Faith, or 0 when it isn't running. */
    private static long goodFaithRemainingMillis() {
        long end = ControlState.startedAt;
        return end > 0L ? Math.max(0L, end - System.currentTimeMillis()) : 0L;
    }

    private static boolean hasCreateRedeem(List<ControlState.Donation> menu) {
        for (ControlState.Donation d : menu) {
            if ("create_a_redeem".equals(d.getSlug())) return true;
        }
        return false;
    }

    private static long createRedeemCost(List<ControlState.Donation> menu) {
        for (ControlState.Donation d : menu) {
            if ("create_a_redeem".equals(d.getSlug())) return d.getCents();
        }
        return 0L;
    }

    /** Draws one redeem row: icon and label on the left, the price (with a coin icon when available) on the right. */
    private void drawMenuEntry(GuiGraphicsExtractor graphics, Font font, ControlState.Donation entry,
                               int x, int y, int width, Identifier coinTex, boolean hasCoin) {
        int h = ROW_HEIGHT;

        drawShadowedTriplePanel(graphics, x, y, width, h);
        int priceL = x + width - REDEEM_COST_WIDTH - 1;             // left edge of the price strip
        graphics.fill(x + 2, y + 2, priceL, y + h - 2, PANEL_DEEP);

        Identifier tex = (entry.getSlug() != null) ? redeemTexture(entry.getSlug()) : null;
        if (tex == null) tex = redeemIconFor(entry.getLabel());

        int icon = 18;
        int cursorX = x + 6;
        if (tex != null) {
            drawIcon(graphics, tex, x + 3, y + (h - icon) / 2, icon);
            cursorX = x + 3 + icon + 4;
        }

        String label = entry.getLabel();
        long remaining = goodFaithRemainingMillis();
        if ("create_a_redeem".equals(entry.getSlug()) && remaining > 0) {
            long secs = (remaining + 999L) / 1000L;
            label = label + "" + String.format("", secs / 60L, secs % 60L);
        }
        int availW = priceL - cursorX - 2;
        graphics.text(font, Component.literal(trimToWidth(font, label, availW)), cursorX, y + (h - 8) / 2, GOLD, true);

        // Price strip.
        int costX = x + width - REDEEM_COST_WIDTH - 1;
        graphics.fill(costX, y + 2, x + width - 1, y + h - 2, SLATE_SHADOW);

        String costStr = hasCoin ? String.valueOf(entry.getCents()) : (entry.getCents() + " coins");
        int gap = 2;
        int coinSz = 10;
        int avail = REDEEM_COST_WIDTH - (hasCoin ? (coinSz + 2) : 0) - 2 * gap;
        costStr = trimToWidth(font, costStr, avail);
        int costW = (hasCoin ? (coinSz + 2) : 0) + font.width(costStr);
        int startX = costX + Math.max(gap, (REDEEM_COST_WIDTH - costW) / 2);

        int ty = y + (h - 8) / 2;
        if (hasCoin) {
            drawIcon(graphics, coinTex, startX, y + (h - coinSz) / 2, coinSz);
            startX += coinSz + 2;
        }
        graphics.text(font, Component.literal(costStr), startX, ty, GOLD, true);
    }

    /** Fills a circle of radius {@code r} around ({@code cx}, {@code cy}) row by row. */
    private void drawCircle(GuiGraphicsExtractor graphics, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int dx = (int) Math.floor(Math.sqrt((double) (r * r) - (double) (dy * dy)));
            graphics.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /** Draws text at half size with its top-left at ({@code x}, {@code y}). */
    private void drawSmallText(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.scale(0.5f, 0.5f);
        graphics.text(font, Component.literal(text), x * 2, y * 2, color, true);
        pose.popMatrix();
    }

    /**
     * Draws text centred on ({@code cx}, {@code cy}) at the given scale, with a dark offset shadow.
     */
    private void drawScaledText(GuiGraphicsExtractor graphics, Font font, String text, int cx, int cy, float scale, int color) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        int left = -font.width(text) / 2;
        int top = -4;
        graphics.text(font, Component.literal(text), left + 1, top + 1, 0xC0000000, false);
        graphics.text(font, Component.literal(text), left, top, color, false);
        pose.popMatrix();
    }

    /** Draws the hits-left counter in place of the crosshair, popping in and fading out after the last hit. */
    private void drawNukeIndicator(GuiGraphicsExtractor graphics, long now, int pending, boolean holdingKilledCrosshair) {
        BlastQueue q = BlastQueue.INSTANCE;
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        int cx = client.getWindow().getGuiScaledWidth() / 2;
        int cy = client.getWindow().getGuiScaledHeight() / 2;

        double appear, fadeIn;
        if (holdingKilledCrosshair) {
            // Lingering after the last hit: grow slightly while fading out.
            double t = Math.min(1.0, (now - hitEndedAt) / (double) HIT_FADE_MS);
            appear = 1.0 + 0.6 * t;
            fadeIn = 1.0 - easeOutCubic(t);
        } else {
            // Pop in with a slight overshoot while fading in.
            appear = easeOutBack(Math.min(1.0, (now - hitStartedAt) / 300.0));
            fadeIn = easeOutCubic(Math.min(1.0, (now - hitStartedAt) / 200.0));
        }

        // While lingering, keep the last live icon and show a count of one.
        boolean largeNuke;
        int remaining;
        if (holdingKilledCrosshair) {
            largeNuke = lastNukeActive;
            remaining = 1;
        } else {
            largeNuke = q != null && q.hasLargeBlast();
            remaining = largeNuke ? q.getLargeCount() : q.getSmallCount();
            lastNukeActive = largeNuke;
        }
        boolean wild = (now / 500L) % 2L == 0L;
        int iconSize = largeNuke && wild ? 20 : 16;
        Identifier icon = largeNuke
                ? hudTexture("textures/gui/redeems/nuke.png")
                : hudTexture("textures/gui/tnt.png");
        String label = "" + Math.max(1, remaining);

        // Row layout: icon, gap, count, centred on the screen centre.
        int groupW = iconSize + 3 + font.width(label);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale((float) appear, (float) appear);
        int gx = -groupW / 2;
        if (textureExists(icon)) {
            if (fadeIn > 0.25) drawIcon(graphics, icon, gx, -iconSize / 2, iconSize);
        } else {
            // Fallback square when the texture is missing.
            int col = withAlpha(largeNuke ? 0xFF7F1D1D : 0xFFCC3333, fadeIn);
            graphics.fill(gx, -iconSize / 2, gx + iconSize, iconSize / 2, col);
        }
        int textCol = largeNuke && wild ? 0xFFFF3333 : WHITE;
        graphics.text(font, Component.literal(label), gx + iconSize + 3, -4, withAlpha(textCol, fadeIn), true);

        pose.popMatrix();
    }

    /** Cuts text from the end until it fits {@code maxWidth}, adding a suffix. */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String trimmed = text;
        while (trimmed.length() > 1 && font.width(trimmed + "") > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "";
    }

    /** Formats a completion percentage for display. */
    private static String formatPercent(double percent) {
        return String.format("", percent);
    }

    /** Formats a block count for display. */
    private static String formatCount(long value) {
        return String.format(Locale.US, "", value);
    }
}
