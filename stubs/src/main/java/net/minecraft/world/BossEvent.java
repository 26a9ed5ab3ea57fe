/* Stand-in for Minecraft's BossEvent: a plain replacement holding only what MineControl calls. */
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A boss bar: id, name, progress, color, style and screen flags. */
public abstract class BossEvent {
    public enum BossBarColor { PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS }

    protected final UUID id;
    protected Component name;
    protected float progress = 1.0f;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected boolean darkenScreen, createWorldFog;

    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public void setName(Component name) { this.name = name; }
    public void setProgress(float progress) { this.progress = progress; }
    public void setColor(BossBarColor color) { this.color = color; }
    public void setDarkenScreen(boolean darken) { darkenScreen = darken; }
    public void setCreateWorldFog(boolean fog) { createWorldFog = fog; }
}
