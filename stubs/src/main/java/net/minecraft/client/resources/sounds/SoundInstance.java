/* Stand-in for Minecraft's SoundInstance: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    Identifier getIdentifier();

    WeighedSoundEvents getOrResolve(SoundManager manager);
}
