/*
 * Accessor exposing the boss health overlay's private events map, keyed by boss-event UUID, so mod
 * code can reach the boss bars the client is tracking.
 */
package stream.landmark.minecontrol.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BossHealthOverlay.class)
public interface BossOverlayAccessor {
    @Accessor("events")
    Map<UUID, LerpingBossEvent> minecontrol$events();
}
