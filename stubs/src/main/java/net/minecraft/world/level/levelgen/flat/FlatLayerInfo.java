/* Stand-in for Minecraft's FlatLayerInfo: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

public record FlatLayerInfo(int height, Block block) {
}
