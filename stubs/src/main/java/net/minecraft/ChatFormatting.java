/* Stand-in for Minecraft's ChatFormatting: a plain replacement holding only what MineControl calls. */
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE,
    BOLD, ITALIC
}
