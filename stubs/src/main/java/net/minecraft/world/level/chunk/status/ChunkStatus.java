/* Stand-in for Minecraft's ChunkStatus: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk.status;

/** How far a chunk got in generation; only FULL is told apart. */
public record ChunkStatus(boolean full) {
    public static final ChunkStatus FULL = new ChunkStatus(true);

    public boolean isOrAfter(ChunkStatus other) { return full || !other.full; }
}
