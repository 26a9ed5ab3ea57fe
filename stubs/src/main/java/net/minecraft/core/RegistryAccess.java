/* Stand-in for Minecraft's RegistryAccess: a plain replacement holding only what MineControl calls. */
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
