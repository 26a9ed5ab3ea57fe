/* Stand-in for Minecraft's LevelChunkSection: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

/** A 16-high slice of a chunk; its blocks live in the chunk, so acquiring guards nothing. */
public class LevelChunkSection {
    public void acquire() {}
    public void release() {}
}
