/* Stand-in for Minecraft's Blender: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() { return EMPTY; }
}
