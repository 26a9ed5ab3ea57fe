/* Stand-in for Minecraft's SoundType: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType METAL = new SoundType("metal");
}
