/*
 * Invoker that lets mod code call the protected widget-registration method on any Screen from
 * outside the screen class.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes Screen.addRenderableWidget so widgets can be added to an open screen. */
@Mixin(Screen.class)
public interface ScreenWidgetInvoker {
    /**
     * The bound mirrors the target method's: the widget must be a listener, renderable and
     * narratable, and the result is typed as T.
     */
    @Invoker("addRenderableWidget")
    <T extends GuiEventListener & Renderable & NarratableEntry>
    T minecontrol$addWidget(T widget);
}
