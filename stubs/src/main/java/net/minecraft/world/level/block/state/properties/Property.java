/* Stand-in for Minecraft's Property: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block.state.properties;

/** A named block state property; its values are plain Comparables (Integer, Boolean, enum). */
public record Property<T extends Comparable<T>>(String name) {
    @Override
    public String toString() { return name; }
}
