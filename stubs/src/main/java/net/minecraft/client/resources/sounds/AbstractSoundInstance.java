/* Stand-in for Minecraft's AbstractSoundInstance: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * getOrResolve ignores the manager and builds an empty event set on each call, so sound is set to
 * null, whereas the game looks the id up in the manager.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final Identifier identifier;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() { return identifier; }

    @Override
    public WeighedSoundEvents getOrResolve(SoundManager manager) {
        WeighedSoundEvents events = new WeighedSoundEvents(identifier, null);
        sound = events.getSound(random);
        return events;
    }
}
