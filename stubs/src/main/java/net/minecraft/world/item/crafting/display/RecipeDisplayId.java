/* Stand-in for Minecraft's RecipeDisplayId: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayId(int index) {
}
