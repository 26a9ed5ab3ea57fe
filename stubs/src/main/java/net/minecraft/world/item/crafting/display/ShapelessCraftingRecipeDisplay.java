/* Stand-in for Minecraft's ShapelessCraftingRecipeDisplay: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public record ShapelessCraftingRecipeDisplay(List<Ingredient> ingredients) implements RecipeDisplay {
}
