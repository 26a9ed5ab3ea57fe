/* Stand-in for Minecraft's Holder: a plain replacement holding only what MineControl calls. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    default boolean is(Holder<T> other) { return other.value() == value(); }

    static <T> Holder<T> direct(T value) { return () -> value; }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
