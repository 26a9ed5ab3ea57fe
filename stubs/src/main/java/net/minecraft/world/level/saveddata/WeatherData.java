/* Stand-in for Minecraft's WeatherData: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.saveddata;

/** Rain and thunder with their remaining ticks; the level counts them down each tick. */
public class WeatherData {
    private boolean raining, thundering;
    private int rainTime, thunderTime, clearWeatherTime;

    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setRaining(boolean raining) { this.raining = raining; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public void setRainTime(int ticks) { rainTime = ticks; }
    public void setThunderTime(int ticks) { thunderTime = ticks; }
    public void setClearWeatherTime(int ticks) { clearWeatherTime = ticks; }

    public void tick() {
        if (clearWeatherTime > 0) clearWeatherTime--;
        if (rainTime > 0 && --rainTime == 0) raining = false;
        if (thunderTime > 0 && --thunderTime == 0) thundering = false;
    }
}
