/* Stand-in for Minecraft's EntityReference: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

import java.util.UUID;

/** Names an entity by its UUID. */
public record EntityReference<T extends Entity>(UUID uuid) {
    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }
}
