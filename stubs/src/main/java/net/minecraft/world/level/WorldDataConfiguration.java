/* Stand-in for Minecraft's WorldDataConfiguration: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
