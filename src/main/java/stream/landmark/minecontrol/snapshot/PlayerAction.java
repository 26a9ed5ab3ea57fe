/*
 * Callback that acts on a target player in a server level for a DonationEvent.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface PlayerAction {
    void execute(ServerLevel level, ServerPlayer target, DonationEvent event);
}
