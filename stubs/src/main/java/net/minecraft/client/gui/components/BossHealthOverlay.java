/* Stand-in for Minecraft's BossHealthOverlay: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** A boss bar shown (event) or dropped (null), as the game's boss-event packet does. */
    public void update(UUID id, LerpingBossEvent event) {
        if (event == null) events.remove(id);
        else events.put(id, event);
    }
}
