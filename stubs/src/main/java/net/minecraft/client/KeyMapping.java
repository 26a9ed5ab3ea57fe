/* Stand-in for Minecraft's KeyMapping: a plain replacement holding only what MineControl calls. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    static final List<KeyMapping> ALL = new ArrayList<>();
    public final String name;
    public final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }

    /** A key press from the player: one click, as the game counts it. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public static void releaseAll() {
        for (KeyMapping k : ALL) k.down = false;
    }

    /** The game re-reads the physical keys here; nothing is held down in the stand-in. */
    public static void setAll() {}
}
