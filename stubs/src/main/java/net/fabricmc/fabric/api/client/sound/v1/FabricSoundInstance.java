/* Stand-in for Fabric API's FabricSoundInstance: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.client.sound.v1;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

public interface FabricSoundInstance {
    Identifier EMPTY_SOUND = Identifier.fromNamespaceAndPath("fabric", "empty_sound");

    CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary loader, Identifier id, boolean looping);
}
