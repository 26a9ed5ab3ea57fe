/* Stand-in for Fabric API's ServerEntityEvents: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(ls -> (entity, level) -> ls.forEach(l -> l.onLoad(entity, level)));

    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }
}
