/* Stand-in for Minecraft's TicketType: a plain replacement holding only what MineControl calls. */
package net.minecraft.server.level;

/** Why chunks are kept loaded, and for how many ticks a ticket lasts. */
public record TicketType(long timeout) {
    public static final TicketType PLAYER_SPAWN = new TicketType(20);
}
