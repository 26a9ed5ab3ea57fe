/* Stand-in for Minecraft's StructureManager: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

public class StructureManager {
}
