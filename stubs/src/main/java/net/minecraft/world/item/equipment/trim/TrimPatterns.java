/* Stand-in for Minecraft's TrimPatterns: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** TrimPattern keys; loading this class adds the values to their registry. */
public final class TrimPatterns {
    public static final ResourceKey<TrimPattern> BOLT = register("bolt");
    public static final ResourceKey<TrimPattern> SILENCE = register("silence");

    private static ResourceKey<TrimPattern> register(String name) {
        return MappedRegistry.<TrimPattern>of(Registries.TRIM_PATTERN).add(Identifier.withDefaultNamespace(name), new TrimPattern()).key();
    }
}
