/* Stand-in for Minecraft's SoundEvent: a plain replacement holding only what MineControl calls. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
