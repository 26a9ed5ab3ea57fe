/* Stand-in for Minecraft's PalettedContainer: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

/** The 16x16x16 values of a saved section. */
public abstract class PalettedContainer<T> {
    public abstract T get(int x, int y, int z);
}
