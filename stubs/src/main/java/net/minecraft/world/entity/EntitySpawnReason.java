/* Stand-in for Minecraft's EntitySpawnReason: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT
}
