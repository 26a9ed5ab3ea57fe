/* Stand-in for Minecraft's LevelResource: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.storage;

/** A place inside a world's folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
