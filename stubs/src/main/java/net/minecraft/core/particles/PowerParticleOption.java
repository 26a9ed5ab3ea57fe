/* Stand-in for Minecraft's PowerParticleOption: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.particles;

public record PowerParticleOption(ParticleType<PowerParticleOption> type, float power) implements ParticleOptions {
    public static PowerParticleOption create(ParticleType<PowerParticleOption> type, float power) {
        return new PowerParticleOption(type, power);
    }
}
