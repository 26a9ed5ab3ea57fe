/* Stand-in for Minecraft's SlabType: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block.state.properties;

public enum SlabType { TOP, BOTTOM, DOUBLE }
