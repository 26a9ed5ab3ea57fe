/* Stand-in for Minecraft's StairBlock: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

public class StairBlock extends Block {
    public StairBlock(Properties properties) { super(properties); }
}
