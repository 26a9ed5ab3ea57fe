/* Stand-in for Minecraft's FormattedText: a plain replacement holding only what MineControl calls. */
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) { return () -> text; }
}
