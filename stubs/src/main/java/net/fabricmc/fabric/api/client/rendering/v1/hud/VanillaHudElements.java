/* Stand-in for Fabric API's VanillaHudElements: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
}
