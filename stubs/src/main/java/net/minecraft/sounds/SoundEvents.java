/* Stand-in for Minecraft's SoundEvents: a plain replacement holding only what MineControl calls. */
package net.minecraft.sounds;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.chicken.ChickenSoundVariant;
import net.minecraft.world.entity.animal.chicken.ChickenSoundVariants;

public final class SoundEvents {
    public static final SoundEvent ALLAY_AMBIENT_WITHOUT_ITEM = register("allay_ambient_without_item");
    public static final SoundEvent ALLAY_DEATH = register("allay_death");
    public static final SoundEvent AMBIENT_UNDERWATER_ENTER = register("ambient_underwater_enter");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("armor_equip_netherite");
    public static final SoundEvent BASALT_BREAK = register("basalt_break");
    public static final SoundEvent BEACON_AMBIENT = register("beacon_ambient");
    public static final SoundEvent BEE_DEATH = register("bee_death");
    public static final SoundEvent BEE_HURT = register("bee_hurt");
    public static final SoundEvent BEE_LOOP_AGGRESSIVE = register("bee_loop_aggressive");
    public static final SoundEvent BEE_STING = register("bee_sting");
    public static final SoundEvent BELL_RESONATE = register("bell_resonate");
    public static final SoundEvent BREEZE_IDLE_AIR = register("breeze_idle_air");
    public static final SoundEvent BREEZE_WHIRL = register("breeze_whirl");
    public static final Holder.Reference<SoundEvent> CHICKEN_AMBIENT_BABY = holder("chicken_ambient_baby");
    public static final Holder.Reference<SoundEvent> CHICKEN_HURT_BABY = holder("chicken_hurt_baby");
    public static final SoundEvent COW_MILK = register("cow_milk");
    public static final SoundEvent DEEPSLATE_BREAK = register("deepslate_break");
    public static final SoundEvent ELYTRA_FLYING = register("elytra_flying");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ENDER_DRAGON_DEATH = register("ender_dragon_death");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender_dragon_growl");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience_orb_pickup");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework_rocket_large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework_rocket_launch");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("generic_explode");
    public static final SoundEvent GHAST_AMBIENT = register("ghast_ambient");
    public static final SoundEvent HORSE_STEP_WOOD = register("horse_step_wood");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");
    public static final SoundEvent LAVA_EXTINGUISH = register("lava_extinguish");
    public static final SoundEvent LEVER_CLICK = register("lever_click");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning_bolt_thunder");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = holder("note_block_bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = holder("note_block_bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = holder("note_block_chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_FLUTE = holder("note_block_flute");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = holder("note_block_pling");
    public static final Holder.Reference<SoundEvent> PIG_SADDLE = holder("pig_saddle");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_HURT = register("player_hurt");
    public static final SoundEvent PLAYER_HURT_DROWN = register("player_hurt_drown");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent POWDER_SNOW_PLACE = register("powder_snow_place");
    public static final SoundEvent RESPAWN_ANCHOR_AMBIENT = register("respawn_anchor_ambient");
    public static final SoundEvent SNOW_PLACE = register("snow_place");
    public static final SoundEvent STONE_BREAK = register("stone_break");
    public static final SoundEvent TRIDENT_THUNDER = register("trident_thunder");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui_toast_challenge_complete");
    public static final SoundEvent VILLAGER_YES = register("villager_yes");
    public static final SoundEvent WARDEN_AMBIENT = register("warden_ambient");
    public static final SoundEvent WARDEN_EMERGE = register("warden_emerge");
    public static final SoundEvent WARDEN_NEARBY_CLOSE = register("warden_nearby_close");
    public static final SoundEvent WARDEN_ROAR = register("warden_roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("warden_sonic_boom");
    public static final SoundEvent WEATHER_RAIN = register("weather_rain");
    public static final Holder.Reference<SoundEvent> WIND_CHARGE_BURST = holder("wind_charge_burst");
    public static final SoundEvent WITHER_AMBIENT = register("wither_ambient");
    public static final SoundEvent WITHER_SHOOT = register("wither_shoot");
    public static final SoundEvent WITHER_SPAWN = register("wither_spawn");
    public static final SoundEvent WOOD_BREAK = register("wood_break");
    public static final SoundEvent ZOMBIE_BREAK_WOODEN_DOOR = register("zombie_break_wooden_door");
    public static final SoundEvent ZOMBIE_DEATH = register("zombie_death");
    public static final SoundEvent ZOMBIE_HURT = register("zombie_hurt");
    public static final SoundEvent ZOMBIFIED_PIGLIN_ANGRY = register("zombified_piglin_angry");
    /** The stand-in has no chicken sound variants, so lookups fall back to the baby sounds. */
    public static final Map<ChickenSoundVariants.SoundSet, ChickenSoundVariant> CHICKEN_SOUNDS = Map.of();

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // Each sound event here holds only its id, whereas Minecraft's sound events also carry an
        // optional fixed hearing range.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id));
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id));
    }
}
