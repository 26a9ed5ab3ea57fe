/* Stand-in for Minecraft's SlabBlock: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

public class SlabBlock extends Block {
    public SlabBlock(Properties properties) { super(properties); }
}
