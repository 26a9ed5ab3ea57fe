/* Stand-in for Minecraft's BlockParticleOption: a plain replacement holding only what MineControl calls. */
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
}
