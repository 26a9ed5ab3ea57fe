/* Stand-in for Minecraft's ChickenSoundVariants: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.animal.chicken;

public final class ChickenSoundVariants {
    public enum SoundSet { CLASSIC }
}
