/* Stand-in for Minecraft's UpgradeData: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
