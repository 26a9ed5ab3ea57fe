/* Stand-in for Minecraft's BlockEntityRenderers: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    public static final Map<BlockEntityType<?>, Function<Object, BlockEntityRenderer<?, ?>>> PROVIDERS = new HashMap<>();

    public static void register(BlockEntityType<?> type, Function<Object, BlockEntityRenderer<?, ?>> provider) {
        PROVIDERS.put(type, provider);
    }
}
