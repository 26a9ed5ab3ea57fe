/* Stand-in for Minecraft's PalettedContainerFactory: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

import java.util.Optional;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/** Reads saved sections; the stand-in never writes chunk data, so it has no section format to decode. */
public class PalettedContainerFactory {
    public static PalettedContainerFactory create(RegistryAccess registries) { return new PalettedContainerFactory(); }

    public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() { return (ops, tag) -> new Result<>(Optional.empty()); }

    public interface Codec<T> {
        Result<T> parse(NbtOps ops, Tag tag);
    }

    public record Result<T>(Optional<T> result) {
    }
}
