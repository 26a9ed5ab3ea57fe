/* Stand-in for Minecraft's ServerClockManager: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

/** Moves clocks forward to the next time a marker comes round. */
public class ServerClockManager {
    public void moveToTimeMarker(Holder<WorldClock> clock, ClockTimeMarker marker) {
        WorldClock c = clock.value();
        long next = c.time - Math.floorMod(c.time, 24000) + marker.timeOfDay();
        c.time = next < c.time ? next + 24000 : next;
    }
}
