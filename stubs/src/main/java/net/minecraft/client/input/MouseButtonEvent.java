/* Stand-in for Minecraft's MouseButtonEvent: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
