/* Stand-in for Minecraft's WeighedSoundEvents: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    public final Identifier location;
    public final String subtitle;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(Identifier location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public void addSound(Sound sound) { sounds.add(sound); }

    /** The first sound; null when there is none. */
    public Sound getSound(RandomSource random) {
        return sounds.isEmpty() ? null : sounds.get(0);
    }
}
