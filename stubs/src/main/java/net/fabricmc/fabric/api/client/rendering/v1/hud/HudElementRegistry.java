/* Stand-in for Fabric API's HudElementRegistry: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

/** The HUD layers in drawing order; the game's Gui calls extractRenderState on each value. The vanilla crosshair draws nothing. */
public final class HudElementRegistry {
    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>(Map.of(VanillaHudElements.CROSSHAIR, (g, t) -> {}));

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.computeIfPresent(id, (k, old) -> replacer.apply(old));
    }
}
