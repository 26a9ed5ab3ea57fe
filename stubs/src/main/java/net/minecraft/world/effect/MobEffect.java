/* Stand-in for Minecraft's MobEffect: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.effect;

public class MobEffect {
    private final boolean beneficial;

    public MobEffect(boolean beneficial) {
        this.beneficial = beneficial;
    }

    public boolean isBeneficial() { return beneficial; }
}
