/*
 * Pairs a chunk with its distance from the search origin, for sorting.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.world.level.ChunkPos;

record ChunkDistance(ChunkPos pos, double dist) {
	public ChunkPos getPos() {
		return pos;
	}

	public double getDist() {
		return dist;
	}
}
