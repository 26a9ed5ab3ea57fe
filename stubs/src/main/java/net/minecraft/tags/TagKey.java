/* Stand-in for Minecraft's TagKey: a plain replacement holding only what MineControl calls. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String path) {
        return new TagKey<>(registry, Identifier.withDefaultNamespace(path));
    }
}
