/* Stand-in for Minecraft's DataComponentType: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
