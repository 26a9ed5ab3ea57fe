/* Stand-in for Minecraft's SimpleParticleType: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
