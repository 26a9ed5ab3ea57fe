/* Stand-in for Minecraft's ClockTimeMarker: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.clock;

/** A named time of day, in ticks after the start of a day. */
public record ClockTimeMarker(String name, long timeOfDay) {
}
