/* Stand-in for Minecraft's Block: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A named block; its states are shared instances, one per set of property values. */
public class Block extends BlockBehaviour {
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    public final Set<TagKey<Block>> tags = new HashSet<>();
    protected BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        defaultState = state(Map.of());
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** The shared state of this block with these property values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public Identifier id() { return properties.id.location(); }
    public float getExplosionResistance() { return properties.explosionResistance; }

    /** Top of the block's shape, in blocks. */
    public double height(BlockState state) { return 1; }

    public Component getName() {
        StringBuilder name = new StringBuilder();
        for (String word : id().getPath().split("_")) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return Component.literal(name.toString());
    }

    @Override
    public String toString() { return "Block{" + id() + "}"; }
}
