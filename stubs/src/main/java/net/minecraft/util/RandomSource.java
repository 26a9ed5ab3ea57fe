/* Stand-in for Minecraft's RandomSource: a plain replacement holding only what MineControl calls. */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random()); }

    float nextFloat();

    record JavaRandom(Random random) implements RandomSource {
        @Override
        public float nextFloat() { return random.nextFloat(); }
    }
}
