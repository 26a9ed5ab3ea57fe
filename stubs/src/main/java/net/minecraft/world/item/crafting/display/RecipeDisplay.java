/* Stand-in for Minecraft's RecipeDisplay: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
}
