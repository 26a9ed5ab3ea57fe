/* Stand-in for Minecraft's ChunkPos: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

/**
 * Chunk coordinates of 16-block columns; pack puts x low, z high.
 */
public record ChunkPos(int x, int z) {
    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static ChunkPos containing(net.minecraft.core.BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long pack(int x, int z) { return x & 0xFFFFFFFFL | (long) z << 32; }

    public long pack() { return pack(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int getMiddleBlockZ() { return (z << 4) + 8; }
}
