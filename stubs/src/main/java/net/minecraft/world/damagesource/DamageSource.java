/* Stand-in for Minecraft's DamageSource: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity, causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageType type() { return type; }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }

    /** The stand-in's damage types belong to no tag. */
    public boolean is(TagKey<DamageType> tag) { return false; }

    @Override
    public String toString() { return "DamageSource(" + type.msgId() + ")"; }
}
