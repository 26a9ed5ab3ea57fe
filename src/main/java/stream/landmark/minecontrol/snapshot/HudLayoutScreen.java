/*
 * Lets the player arrange every element in HudOverlay.ELEMENT_KEYS. Each element is drawn as a
 * framed box that can be dragged, shown or hidden through its checkbox label, and scaled with
 * buttons, the mouse wheel or keys. Every change stores a HudPlacement in the shared ModConfig.
 * Visibility and scale changes save and call onChange at once, while a drag only updates memory
 * until the mouse is released. selectedId controls init: while it is set, a -, + and Hide/Show bar
 * is added next to that element, so anything that changes the selection or visibility calls
 * rebuildWidgets. Closing saves, notifies and returns to the parent screen.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Drag-to-move arrangement for the HUD. */
public class HudLayoutScreen extends Screen {
    /**
     * Scale moves in steps of 10 percentage points before ModConfig.clampScale bounds it.
     */
    private static final float SCALE_STEP = 0.1F;

    private final Screen parent;
    private final ModConfig layout;
    /**
     * Runs after each saved change, after a drag is released, and on close.
     */
    private final Runnable onChange;

    // drag state
    private String draggedId = null;
    /**
     * The pointer's offset from the element's top-left corner when it was pressed, which stops the
     * box from jumping to the cursor.
     */
    private int dragOffsetX, dragOffsetY;
    // The element the scale and visibility buttons act on.
    private String selectedId = null;

    public HudLayoutScreen(Screen parent, ModConfig layout, Runnable onChange) {
        super(Component.literal("HUD layout"));
        this.parent = parent;
        this.layout = layout;
        this.onChange = onChange;
    }

    /**
     * An unknown id falls back to the id itself as its label.
     */
    public static String label(String id) {
        return switch (id) {
            case "header" -> "Channel";
            case "deaths" -> "Deaths";
            case "explosions" -> "";
            case "streaks" -> "Streaks";
            case "timers" -> "Timers";
            case "goal" -> "Goal";
            case "menu" -> "Prices";
            default -> id;
        };
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Reset"),
                        b -> minecraft.setScreenAndShow(new ConfirmScreen(this,
                                "Reset layout?", "Everything goes back to the start.",
                                "Reset", () -> {
                            // With no stored placements, elementBounds, isEnabled and scaleOf all
                            // fall back to their defaults.
                            layout.hudLayout.clear();
                            layout.save();
                            onChange.run();
                            selectedId = null;
                            // ConfirmScreen does not close itself, so this screen is shown again.
                            // Its init then runs with no selection and adds only Reset and Done.
                            minecraft.setScreenAndShow(this);
                        })))
                .bounds(width - 130, height - 26, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width - 66, height - 26, 60, 20).build());

        // With nothing selected, only Reset and Done exist.
        if (selectedId == null) return;

        // Beneath the selection, clear of the hint bar and the screen edge.
        int[] bounds = elementBounds(selectedId);
        int barY = bounds[1] + bounds[3] + 4;
        // If the bar would reach the bottom 30 pixels, where the hint and buttons are, it moves 20
        // pixels above the element instead, never higher than y=2. For example, with a height of
        // 240 and an element at y=200, h=20, barY would be 224; since 240>210, it becomes 180.
        if (barY + 16 > height - 30) barY = Math.max(2, bounds[1] - 20);
        // The bar is 90 pixels wide (20+2+20+2+46), so x is clamped to keep it at least 4 pixels
        // inside the right edge.
        int barX = Math.max(2, Math.min(bounds[0], width - 94));

        // A local copy keeps the button actions bound to this element even if selectedId changes
        // later.
        String id = selectedId;
        addRenderableWidget(Button.builder(Component.literal("-"), b -> adjustScale(id, -SCALE_STEP))
                .bounds(barX, barY, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> adjustScale(id, SCALE_STEP))
                .bounds(barX + 22, barY, 20, 16).build());
        addRenderableWidget(Button.builder(
                        Component.literal(isEnabled(id) ? "Hide" : "Show"),
                        b -> {
                            toggle(id);
                            // Rebuilding flips the button text between Hide and Show.
                            rebuildWidgets();
                        })
                .bounds(barX + 44, barY, 46, 16).build());
    }

    /** Selects an element for scaling/visibility, rebuilding the widgets once. */
    private void select(String id) {
        // The equality check is null-safe, and an unchanged selection skips the rebuild, for
        // example when dragging an element that is already selected.
        if (id == null ? selectedId == null : id.equals(selectedId)) return;
        selectedId = id;
        rebuildWidgets();
    }

    private void toggle(String id) {
        int[] bounds = elementBounds(id);
        ModConfig.HudPlacement placement = layout.getHudPlacement(id);
        // With no stored placement, a new one pins the element at its current bounds and inverts
        // the default visibility.
        if (placement == null) {
            placement = new ModConfig.HudPlacement(!isEnabled(id), bounds[0], bounds[1]);
        } else {
            placement.enabled = !placement.enabled;
        }
        layout.setHudPlacement(id, placement);
        layout.save();
        onChange.run();
    }

    /**
     * Bounds as {x, y, width, height}: the size from the last rendered frame, else the
     * natural size; the position from the stored placement, then the last rendered
     * frame, then the default position.
     */
    private int[] elementBounds(String id) {
        // The bounds from the last frame, looked up in HudOverlay's static map, or null if none
        // were recorded.
        int[] rendered = HudOverlay.elementBounds.get(id);
        int[] nat = HudOverlay.elementSize(id);
        int w = rendered != null ? rendered[2] : nat[0];
        // Never less than one text row tall.
        int h = rendered != null ? Math.max(rendered[3], 12) : nat[1];
        ModConfig.HudPlacement p = layout.getHudPlacement(id);
        int[] pos = p != null ? new int[]{p.x, p.y} :
                rendered != null ? new int[]{rendered[0], rendered[1]} :
                        HudOverlay.elementPosition(id, width, height);
        return new int[]{pos[0], pos[1], w, h};
    }

    private boolean isEnabled(String id) {
        ModConfig.HudPlacement p = layout.getHudPlacement(id);
        // With nothing stored, HudOverlay's default visibility applies.
        return p == null ? HudOverlay.isDefaultEnabled(id) : p.enabled;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Title and hint, right-aligned above the buttons.
        String title = this.title.getString();
        String hint = "Drag to move.";
        int right = width - 6;
        // The panel fits the wider of the title and the hint, with 3 pixels of padding on each
        // side.
        int panelLeft = right - Math.max(font.width(title), font.width(hint)) - 6;
        // The panel spans from height-54 to height-30, just above the button row at height-26.
        g.fill(panelLeft, height - 54, right, height - 30, 0xC0000000);
        g.text(font, title, right - 3 - font.width(title), height - 51, 0xFFFFFFFF);
        g.text(font, hint, right - 3 - font.width(hint), height - 40, 0xFFBBBBBB);

        for (String id : HudOverlay.ELEMENT_KEYS) {
            int[] b = elementBounds(id);
            boolean on = isEnabled(id);
            boolean hovered = contains(mouseX, mouseY, b);
            boolean selected = id.equals(selectedId);
            // Border colour precedence: gold when hovered, then green when selected, then grey,
            // which is darker when the element is off.
            int border = hovered ? 0xFFFFD700 : selected ? 0xFF00E676 : on ? 0xFF6B6B6B : 0xFF3A3A3A;
            int fill = on ? 0x90101010 : 0x50101010;
            // The border rectangle extends 2 pixels and the fill extends 1, which leaves a 1-pixel
            // frame.
            g.fill(b[0] - 2, b[1] - 2, b[0] + b[2] + 2, b[1] + b[3] + 2, border);
            g.fill(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1] + b[3] + 1, fill);

            // checkbox + label
            int cx = b[0] + 1, cy = b[1] + 1;
            g.fill(cx, cy, cx + 7, cy + 7, 0xFF222222);
            if (on) g.fill(cx + 1, cy + 1, cx + 6, cy + 6, 0xFF4ADE80);
            String name = label(id) + (on ? "" : " (off)");
            // The dark backing runs from 9 pixels in to 2 pixels past the label's text, the same
            // area mouseClicked treats as the checkbox.
            g.fill(b[0] + 9, b[1], b[0] + 13 + font.width(name), b[1] + 10, 0xC0000000);
            g.text(font, name, b[0] + 11, b[1] + 1, on ? 0xFFFFFFFF : 0xFF999999);

            // Scale is shown when it is not 100%, or when the element is hovered or selected.
            float s = scaleOf(id);
            if (s != 1.0F || hovered || selected) {
                // For example, a scale of 1.1 is shown as 110%.
                String pct = Math.round(s * 100) + "%";
                g.text(font, pct, b[0] + b[2] - font.width(pct) - 1, b[1] + b[3] - 9,
                        hovered || selected ? 0xFFFFD700 : 0xFF999999);
            }
        }
    }

    private float scaleOf(String id) {
        ModConfig.HudPlacement p = layout.getHudPlacement(id);
        // A stored scale of zero or less counts as 1.0, and the result is then clamped.
        return p == null ? 1.0F : ModConfig.clampScale(p.scale <= 0.0F ? 1.0F : p.scale);
    }

    private void adjustScale(String id, float delta) {
        // positionOf is used so that a new placement takes its position from the stored or default
        // position, never from the last rendered frame.
        int[] pos = positionOf(id);
        ModConfig.HudPlacement p = layout.getHudPlacement(id);
        // For example, a stored 1.0 plus 0.1 gives 1.1, subject to clampScale.
        float scale = ModConfig.clampScale((p == null ? 1.0F : p.scale <= 0.0F ? 1.0F : p.scale) + delta);
        // Keeps the current visibility, or the default when nothing is stored.
        boolean on = p == null ? isEnabled(id) : p.enabled;
        layout.setHudPlacement(id, new ModConfig.HudPlacement(on, pos[0], pos[1], scale));
        layout.save();
        onChange.run();
        // Selects the element so its scale widgets appear.
        select(id);
    }

    private int[] positionOf(String id) {
        ModConfig.HudPlacement p = layout.getHudPlacement(id);
        return p != null ? new int[]{p.x, p.y} : HudOverlay.elementPosition(id, width, height);
    }

    private static boolean contains(double mx, double my, int[] b) {
        // Includes the two-pixel border.
        return mx >= b[0] - 2 && mx <= b[0] + b[2] + 2 && my >= b[1] - 2 && my <= b[1] + b[3] + 2;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The widgets are offered the click first, so pressing a button that covers an element
        // does not start a drag.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only the left button selects, toggles or drags.
        if (event.button() != 0) return false;
        double mx = event.x(), my = event.y();
        // Topmost element wins (later = drawn on top).
        for (int i = HudOverlay.ELEMENT_KEYS.length - 1; i >= 0; i--) {
            String id = HudOverlay.ELEMENT_KEYS[i];
            int[] b = elementBounds(id);
            if (!contains(mx, my, b)) continue;

            // Clicking the checkbox or label toggles visibility immediately.
            String name = label(id) + (isEnabled(id) ? "" : " (off)");
            // The hit area is the checkbox plus the label backing: 13 pixels plus the text width
            // across, and 10 pixels high.
            boolean onCheckbox = mx >= b[0] && mx <= b[0] + 13 + font.width(name)
                    && my >= b[1] && my <= b[1] + 10;
            if (onCheckbox) {
                toggle(id);
                // selectedId is set directly followed by one rebuild rather than by select, so the
                // Hide/Show text refreshes even when this element is already selected.
                selectedId = id;
                rebuildWidgets();
                return true;
            }
            // Otherwise start dragging.
            draggedId = id;
            select(id);
            // For example, a press at (105,60) on an element at (100,50) gives an offset of
            // (5,10).
            dragOffsetX = (int) (mx - b[0]);
            dragOffsetY = (int) (my - b[1]);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only vertical scrolling counts. Scrolling up grows the element under the cursor,
        // checking the topmost element first as mouseClicked does.
        if (dy != 0) {
            for (int i = HudOverlay.ELEMENT_KEYS.length - 1; i >= 0; i--) {
                String id = HudOverlay.ELEMENT_KEYS[i];
                if (contains(mx, my, elementBounds(id))) {
                    adjustScale(id, dy > 0 ? SCALE_STEP : -SCALE_STEP);
                    return true;
                }
            }
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Without a selection every key, including Esc, goes to the default handling.
        if (selectedId != null) {
            int key = event.key();
            // '.' or 'W' grows the selection, '-' or 'V' shrinks it.
            if (key == 46 || key == 87) {
                adjustScale(selectedId, SCALE_STEP);
                return true;
            }
            if (key == 45 || key == 86) {
                adjustScale(selectedId, -SCALE_STEP);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggedId != null && event.button() == 0) {
            int[] b = elementBounds(draggedId);
            // The box is clamped inside the screen. For example, with a width of 320 and an
            // element 80 wide, x stays within 0..240.
            int x = clamp((int) (event.x() - dragOffsetX), 0, width - b[2]);
            int y = clamp((int) (event.y() - dragOffsetY), 0, height - b[3]);
            ModConfig.HudPlacement existing = layout.getHudPlacement(draggedId);
            boolean enabled = existing == null || existing.enabled;
            // Keeps the stored scale, treating zero or less as 1.0.
            float scale = existing == null ? scaleOf(draggedId)
                    : existing.scale <= 0.0F ? 1.0F : existing.scale;
            // Saved on release, not here.
            layout.setHudPlacement(draggedId, new ModConfig.HudPlacement(enabled, x, y, scale));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggedId != null && event.button() == 0) {
            // Clearing the drag state before saving ends the drag. Rebuilding then moves the scale
            // bar under the element's new position.
            draggedId = null;
            layout.save();
            onChange.run();
            rebuildWidgets();
            return true;
        }
        return super.mouseReleased(event);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind this screen.
        return false;
    }

    @Override
    public void onClose() {
        // Saves, notifies and only then returns, so the parent screen sees the final layout.
        layout.save();
        onChange.run();
        minecraft.setScreenAndShow(parent);
    }
}
