/* Stand-in for Minecraft's ChickenSoundVariant: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record ChickenSoundVariant(Sounds adultSounds) {
    public record Sounds(Holder<SoundEvent> ambientSound, Holder<SoundEvent> hurtSound) {
    }
}
