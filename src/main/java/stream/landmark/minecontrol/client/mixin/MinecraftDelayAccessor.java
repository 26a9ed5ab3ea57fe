/*
 * Getter and setter for the client's private rightClickDelay field, letting mod code read and
 * override the use-action cooldown.
 */
package stream.landmark.minecontrol.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftDelayAccessor {
    @Accessor("rightClickDelay")
    int minecontrol$getRightClickDelay();

    @Accessor("rightClickDelay")
    void minecontrol$setRightClickDelay(int value);
}
