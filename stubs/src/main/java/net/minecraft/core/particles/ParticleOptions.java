/* Stand-in for Minecraft's ParticleOptions: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.particles;

public interface ParticleOptions {
}
