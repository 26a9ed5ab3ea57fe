/*
 * Registers the skin block, its block item and its block entity type under one id, and builds item
 * stacks that carry skin data into the blocks they place. registerAll must run before anything
 * else here is used: the static fields stay null until then, and createItem and the
 * SkinBlockEntity constructor read them. createItem writes the same three keys that
 * SkinBlockEntity loads, so a placed block starts with the item's data. It also names the stack
 * with blockLabel.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Registers the "skin_block" block, item, and block entity type. */
public final class SkinBlocks {
    private SkinBlocks() {}

    public static final Identifier BLOCK_ID = Identifier.fromNamespaceAndPath("minecontrol", "skin_block");

    /** Reskin id that gets a " (test)" suffix in the block label. */
    public static final String TEST_TAG = "test";

    /**
     * These stay null until registerAll assigns them.
     */
    public static SkinBlock BLOCK;
    public static BlockItem BLOCK_ITEM;
    public static BlockEntityType<SkinBlockEntity> BLOCK_ENTITY_TYPE;

    /** Registers the block, its item and its block entity type, in that order. */
    public static void registerAll() {
        // Strength 5.0 is the break time and 6.0 the explosion resistance. The block is registered
        // first because the item and the block entity type both reference BLOCK.
        BLOCK = Registry.register(
                BuiltInRegistries.BLOCK,
                BLOCK_ID,
                new SkinBlock(BlockBehaviour.Properties.of()
                        .strength(5.0f, 6.0f)
                        .sound(SoundType.METAL)
                        .setId(ResourceKey.create(Registries.BLOCK, BLOCK_ID))));

        // The item shares BLOCK_ID with the block, so placing it puts down this block.
        BLOCK_ITEM = Registry.register(
                BuiltInRegistries.ITEM,
                BLOCK_ID,
                new BlockItem(BLOCK, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, BLOCK_ID))));

        // The type is valid only for BLOCK, so SkinBlockEntity attaches to no other block.
        BLOCK_ENTITY_TYPE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BLOCK_ID,
                new BlockEntityType<>(SkinBlockEntity::new, Set.of(BLOCK)));
    }

    /** "<creator>'s block", with "Someone" for a null or blank creator; the test reskin gets a " (test)" suffix. */
    public static String blockLabel(String reskinId, String creator) {
        // A null or whitespace-only creator becomes "Someone". For example, ("test", "  ") gives
        // "Someone's block (test)", and ("other", "Kim") gives "Kim's block".
        String name = creator != null && !creator.isBlank() ? creator : "Someone";
        String label = name + "'s block";
        return TEST_TAG.equals(reskinId) ? label + " (test)" : label;
    }

    // Builds a skin block item carrying the given data and a matching custom name.
    public static ItemStack createItem(String reskinId, String creator, long timestamp) {
        ItemStack stack = new ItemStack(BLOCK_ITEM);

        // BLOCK_ENTITY_DATA, so the data is loaded into the block entity when the block is placed.
        CompoundTag tag = new CompoundTag();
        // Nulls are stored as "", the same way setData stores them.
        tag.putString("reskin", reskinId == null ? "" : reskinId);
        tag.putString("creator", creator == null ? "" : creator);
        tag.putLong("time", timestamp);
        // The tag is bound to BLOCK_ENTITY_TYPE, so this needs registerAll to have run.
        stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(BLOCK_ENTITY_TYPE, tag));

        // The name is built from the raw arguments, so a null creator still reads as "Someone".
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(blockLabel(reskinId, creator)));

        return stack;
    }
}
