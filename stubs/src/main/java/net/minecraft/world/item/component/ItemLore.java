/* Stand-in for Minecraft's ItemLore: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.component;

public record ItemLore(java.util.List<net.minecraft.network.chat.Component> lines) {
}
