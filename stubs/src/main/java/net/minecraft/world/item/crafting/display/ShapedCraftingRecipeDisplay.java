/* Stand-in for Minecraft's ShapedCraftingRecipeDisplay: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting.display;

public record ShapedCraftingRecipeDisplay(int width, int height) implements RecipeDisplay {
}
