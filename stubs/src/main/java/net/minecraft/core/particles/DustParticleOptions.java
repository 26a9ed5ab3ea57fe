/* Stand-in for Minecraft's DustParticleOptions: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
