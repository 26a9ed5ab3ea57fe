/* Stand-in for Minecraft's NbtOps: a plain replacement holding only what MineControl calls. */
package net.minecraft.nbt;

public class NbtOps {
    public static final NbtOps INSTANCE = new NbtOps();
}
