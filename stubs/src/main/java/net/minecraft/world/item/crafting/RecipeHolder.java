/* Stand-in for Minecraft's RecipeHolder: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T>(ResourceKey<?> id, T value) {
}
