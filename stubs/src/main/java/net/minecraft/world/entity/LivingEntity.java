/* Stand-in for Minecraft's LivingEntity: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Keeps health, effects, attributes and equipment. Health reaching 0 kills; no AI. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private Player lastHurtByPlayer;
    private DamageSource lastDamageSource;
    public int hurtTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttribute(Attributes.MAX_HEALTH).getValue(); }

    public void setHealth(float newHealth) {
        boolean wasAlive = health > 0;
        health = Math.max(0, Math.min(newHealth, getMaxHealth()));
        // Unlike Minecraft, where setHealth only stores the value, dropping to 0 here calls die at
        // once.
        if (wasAlive && health <= 0) die(lastDamageSource != null ? lastDamageSource : level().damageSources().generic());
    }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return health <= 0; }
    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }

    public Player getLastHurtByPlayer() { return lastHurtByPlayer; }

    /**
     * Returns the amount unchanged; Minecraft lowers it here for the resistance effect and
     * protection enchantments.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        return amount;
    }

    /** Takes damage (absorption first); fires the after-damage event; dies at 0 health. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike Minecraft, invulnerableTime gives no damage cooldown and armor reduces nothing.
        if (isInvulnerable() || !isAlive()) return false;
        if (source.getEntity() instanceof Player p) lastHurtByPlayer = p;
        float taken = getDamageAfterMagicAbsorb(source, amount);
        float absorbed = Math.min(absorption, taken);
        absorption -= absorbed;
        lastDamageSource = source;
        hurtTime = 10;
        setHealth(health - (taken - absorbed));
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
        return true;
    }

    /** Fires the after-death event and removes the entity (a player stays until respawn). */
    protected void die(DamageSource source) {
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        // Removal is immediate, while Minecraft keeps a dead mob for its death animation before
        // removing it.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(e -> !e.tick());
        if (hurtTime > 0) hurtTime--;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Does nothing, unlike Minecraft, which starts the arm swing and tells nearby clients.
     */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSwingingEntity) {
    }

    public boolean isUsingItem() { return false; }
    public boolean isSleeping() { return false; }
    public boolean onClimbable() { return false; }

    /**
     * Always sets 0.42, ignoring Minecraft's jump strength attribute, jump boost and sprint push.
     */
    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, 0.42, v.z);
    }

    /** True when no non-air block lies on the straight line between the two eye positions. */
    public boolean hasLineOfSight(Entity other) {
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        int steps = (int) (from.distanceTo(to) * 4);
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(to.subtract(from).scale((double) i / steps));
            if (!level().getBlockState(BlockPos.containing(p.x, p.y, p.z)).isAir()) return false;
        }
        return true;
    }
}
