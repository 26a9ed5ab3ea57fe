/* Stand-in for Minecraft's DimensionType: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(Optional<Holder<WorldClock>> defaultClock, boolean hasCeiling) {
}
