/* Stand-in for Minecraft's RenderType: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
