/* Stand-in for Minecraft's SoundSource: a plain replacement holding only what MineControl calls. */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, PLAYERS, VOICE
}
