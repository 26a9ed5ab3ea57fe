/* Stand-in for Minecraft's MobEffectInstance: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on an entity: kind, remaining ticks, amplifier and display flags. */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public boolean showIcon() { return showIcon; }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() { return --duration > 0; }

    @Override
    public String toString() { return effect + " x" + (amplifier + 1) + ", " + duration + " ticks"; }
}
