/* Stand-in for Minecraft's FoodProperties: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
}
