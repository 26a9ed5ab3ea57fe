/*
 * Stores a reskin id, creator and timestamp on each placed skin block and keeps the in-memory
 * fields, the saved data and the client copy in step. setData replaces all three fields at once
 * and marks the entity changed so the world saves it. loadAdditional and saveAdditional read and
 * write the keys "reskin", "creator" and "time", and toCompoundTag builds a tag with those same
 * keys. getUpdateTag sends that saved form to clients.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The block entity that carries per-placed-block data: which reskin it belongs to, who
 * created it, and when.
 */
public class SkinBlockEntity extends BlockEntity {
    /**
     * Defaults are "" and 0, not null, and setData and loadAdditional keep them non-null, so the
     * getters and tag writers never handle null.
     */
    private String reskinId = "";
    private String creator = "";
    private long timestamp = 0;

    public SkinBlockEntity(BlockPos pos, BlockState state) {
        super(SkinBlocks.BLOCK_ENTITY_TYPE, pos, state);
    }

    /** Set all three fields at once, then persist. Null strings are stored as "". */
    public void setData(String reskinId, String creator, long timestamp) {
        this.reskinId = reskinId == null ? "" : reskinId;
        this.creator = creator == null ? "" : creator;
        this.timestamp = timestamp;
        // Marks the block entity dirty; without this the new values could be dropped when the
        // chunk unloads.
        setChanged();
    }

    public String getReskinId() { return reskinId; }

    public String getCreator() { return creator; }

    public long getTime() { return timestamp; }

    /** This block entity's data as a CompoundTag, using the same keys as its saved data. */
    public CompoundTag toCompoundTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("reskin", reskinId);
        tag.putString("creator", creator);
        tag.putLong("time", timestamp);
        return tag;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // Missing keys fall back to "" and 0, the same values a fresh entity starts with.
        reskinId = input.getStringOr("reskin", "");
        creator = input.getStringOr("creator", "");
        timestamp = input.getLongOr("time", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        output.putString("reskin", reskinId);
        output.putString("creator", creator);
        output.putLong("time", timestamp);
    }

    // Client-bound sync for these three fields.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveCustomOnly writes through saveAdditional, so clients receive exactly the three keys
        // stored on disk.
        return saveCustomOnly(registries);
    }
}
