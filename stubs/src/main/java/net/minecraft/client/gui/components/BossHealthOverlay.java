/* Stand-in for Minecraft's BossHealthOverlay: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();
}
