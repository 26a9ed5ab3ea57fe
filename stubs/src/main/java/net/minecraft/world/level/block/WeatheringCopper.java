/* Stand-in for Minecraft's WeatheringCopper: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    enum WeatherState { UNAFFECTED }
}
