/* Stand-in for Minecraft's ClockTimeMarkers: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.clock;

public final class ClockTimeMarkers {
    public static final ClockTimeMarker NOON = new ClockTimeMarker("noon", 6000), MIDNIGHT = new ClockTimeMarker("midnight", 18000);

    private ClockTimeMarkers() {}
}
