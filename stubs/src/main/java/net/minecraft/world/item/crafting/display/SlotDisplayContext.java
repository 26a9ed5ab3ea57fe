/* Stand-in for Minecraft's SlotDisplayContext: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public final class SlotDisplayContext {
    /** Recipe results here do not depend on the level, so the context is empty. */
    public static ContextMap fromLevel(Level level) { return new ContextMap(); }
}
