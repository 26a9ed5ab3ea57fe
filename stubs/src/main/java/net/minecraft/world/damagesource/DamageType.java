/* Stand-in for Minecraft's DamageType: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
