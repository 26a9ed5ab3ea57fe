/* Stand-in for Minecraft's DustParticleOptions: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    private static final ParticleType<DustParticleOptions> TYPE = new ParticleType<>();

    @Override
    public ParticleType<?> getType() { return TYPE; }
}
