/* Stand-in for Minecraft's MutableComponent: a plain replacement holding only what MineControl calls. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    public final String text;
    public final List<ChatFormatting> style = new ArrayList<>();
    public final List<Component> siblings = new ArrayList<>();

    public MutableComponent(String text) { this.text = text; }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style.addAll(List.of(formats));
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Gives the plain text, unlike Minecraft, whose toString shows the component's structure and
     * style.
     */
    @Override
    public String toString() { return getString(); }
}
