/* Stand-in for Minecraft's SimpleRegionStorage: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk.storage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Saved chunks on disk; the stand-in keeps its levels in memory and saves none. */
public class SimpleRegionStorage {
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.empty()); }
}
