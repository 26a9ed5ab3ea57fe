/* Stand-in for Minecraft's FoodData: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.food;

/** A player's hunger and saturation; nothing drains them here. */
public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0f;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
}
