/* Stand-in for Minecraft's FormattedCharSequence: a plain replacement holding only what MineControl calls. */
package net.minecraft.util;

/** A line of text; the stand-in keeps its plain text so drawn lines can be recorded. */
public interface FormattedCharSequence {
    String text();
}
