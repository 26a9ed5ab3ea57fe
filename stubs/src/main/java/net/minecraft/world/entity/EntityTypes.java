/* Stand-in for Minecraft's EntityTypes: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;

/** Named entity types registered under "minecraft:<name>". */
public final class EntityTypes {
    public static final EntityType<Allay> ALLAY = register("allay", Allay::new, 0.35f, 0.6f);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5f, 1.975f);
    public static final EntityType<Bee> BEE = register("bee", Bee::new, 0.7f, 0.6f);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", Display.BlockDisplay::new, 0f, 0f);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken::new, 0.4f, 0.7f);
    public static final EntityType<Cow> COW = register("cow", Cow::new, 0.9f, 1.4f);
    /**
     * An anonymous Monster with a two-block box, not Minecraft's ElderGuardian class with its
     * 1.9975 size, so checks against that class never match.
     */
    public static final EntityType<Monster> ELDER_GUARDIAN = register("elder_guardian", (t, l) -> new Monster(t, l) {}, 2f, 2f);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", FallingBlockEntity::new, 0.98f, 0.98f);
    public static final EntityType<Giant> GIANT = register("giant", Giant::new, 3.6f, 12f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display", Display.ItemDisplay::new, 0f, 0f);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0f, 0f);
    public static final EntityType<Pig> PIG = register("pig", Pig::new, 0.9f, 0.9f);
    /**
     * With no factory, create throws NullPointerException here, where Minecraft's player type
     * creates nothing and returns null.
     */
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f);
    /**
     * An anonymous Monster, not Minecraft's Skeleton class, so checks against that class never
     * match.
     */
    public static final EntityType<Monster> SKELETON = register("skeleton", (t, l) -> new Monster(t, l) {}, 0.6f, 1.99f);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", Display.TextDisplay::new, 0f, 0f);
    public static final EntityType<PrimedTnt> TNT = register("tnt", PrimedTnt::new, 0.98f, 0.98f);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, 0.9f, 2.9f);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, 0.9f, 3.5f);
    public static final EntityType<ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin", ZombifiedPiglin::new, 0.6f, 1.95f);

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(factory, width, height));
    }
}
