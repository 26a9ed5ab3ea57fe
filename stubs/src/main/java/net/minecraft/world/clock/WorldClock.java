/* Stand-in for Minecraft's WorldClock: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.clock;

/** A clock counting ticks; a day is 24000. */
public class WorldClock {
    public long time;
}
