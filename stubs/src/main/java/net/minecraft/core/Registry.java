/* Stand-in for Minecraft's Registry: a plain replacement holding only what MineControl calls. */
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * register and registerForHolder cast to MappedRegistry, whereas the game casts to its writable
 * registry interface.
 */
public interface Registry<T> extends Iterable<T> {
    Identifier getKey(T value);
    Set<Identifier> keySet();
    Optional<T> getOptional(Identifier id);
    T getValue(Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);
    Stream<Holder.Reference<T>> listElements();

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).add(id, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return ((MappedRegistry<T>) registry).add(id, value);
    }
}
