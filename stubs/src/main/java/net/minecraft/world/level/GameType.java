/* Stand-in for Minecraft's GameType: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, SPECTATOR }
