/* Stand-in for Fabric API's UseBlockCallback: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** The invoker returns the first answer other than PASS, else PASS. */
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = new Event<>(ls -> (player, level, hand, hit) -> {
        for (UseBlockCallback l : ls) {
            InteractionResult r = l.interact(player, level, hand, hit);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hitResult);
}
