/* Stand-in for Fabric API's UseItemCallback: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The invoker returns the first answer other than PASS, else PASS. */
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = new Event<>(ls -> (player, level, hand) -> {
        for (UseItemCallback l : ls) {
            InteractionResult r = l.interact(player, level, hand);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand);
}
