/* Stand-in for Minecraft's Fireworks: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.component;

public record Fireworks(int flightDuration, java.util.List<Object> explosions) {
}
