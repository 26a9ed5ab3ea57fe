/* Stand-in for Minecraft's SoundManager: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Sounds are recorded, not played: {@link #playing} holds the ones started and not stopped. */
public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        sound.getOrResolve(this);
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }
}
