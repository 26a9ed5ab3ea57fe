/* Stand-in for Minecraft's Sound: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.resources.sounds;

import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public record Sound(Identifier location, Function<RandomSource, Float> volume, Function<RandomSource, Float> pitch, int weight,
                    Type type, boolean stream, boolean preload, int attenuationDistance) {
    public enum Type { FILE, SOUND_EVENT }
}
