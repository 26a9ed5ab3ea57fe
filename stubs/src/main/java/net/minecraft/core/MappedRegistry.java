/* Stand-in for Minecraft's MappedRegistry: a plain replacement holding only what MineControl calls. */
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The one registry kind of the stand-in: entries by id, in registration order; one per registry key. */
public class MappedRegistry<T> implements Registry<T> {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> ALL = new HashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    private MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> of(ResourceKey<? extends Registry<? extends T>> key) {
        return (MappedRegistry<T>) ALL.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<T>>) k));
    }

    /**
     * Has no frozen state, so adding still works after startup, where Minecraft's frozen
     * registries throw; a repeated id throws in both.
     */
    public Holder.Reference<T> add(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, id);
        return ref;
    }

    @Override
    public Identifier getKey(T value) { return byValue.get(value); }

    @Override
    public Set<Identifier> keySet() {
        // Unlike Minecraft's registry, reading keys, entries or elements first runs
        // BuiltInRegistries.bootstrap.
        BuiltInRegistries.bootstrap();
        return byId.keySet();
    }

    @Override
    public Optional<T> getOptional(Identifier id) { return get(id).map(Holder.Reference::value); }

    @Override
    public T getValue(Identifier id) { return getOptional(id).orElse(null); }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        BuiltInRegistries.bootstrap();
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
        return get(k.location()).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + k.location()));
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        BuiltInRegistries.bootstrap();
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() { return listElements().map(Holder.Reference::value).iterator(); }
}
