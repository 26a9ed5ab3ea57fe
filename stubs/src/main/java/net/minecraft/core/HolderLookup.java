/* Stand-in for Minecraft's HolderLookup: a plain replacement holding only what MineControl calls. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        /** Every lookup reads the one shared registry of that key. */
        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return MappedRegistry.of(key); }
    }
}
