/* Stand-in for Minecraft's SoundBufferLibrary: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
