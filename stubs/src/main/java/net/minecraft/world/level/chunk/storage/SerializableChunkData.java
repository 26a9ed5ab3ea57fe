/* Stand-in for Minecraft's SerializableChunkData: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public record SerializableChunkData() {
    public static ChunkStatus getChunkStatusFromTag(CompoundTag tag) { return new ChunkStatus(tag.getStringOr("Status", "").endsWith("full")); }
}
