/* Stand-in for Minecraft's AbstractSliderButton: a plain replacement holding only what MineControl calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public void setValue(double value) {
        this.value = Math.max(0, Math.min(1, value));
        applyValue();
        updateMessage();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The whole width is used here; the game's slider leaves 4 pixels at each end.
        setValue((event.x() - getX()) / getWidth());
    }
}
