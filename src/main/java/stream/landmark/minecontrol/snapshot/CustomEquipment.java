/*
 * Defines four equipment sets, each with one tool material and one armor material, and registers
 * eight fire-resistant items per set in the minecontrol namespace. registerItems must run before
 * the static Item fields or getItem are used. It calls registerItemSet once per set; that method
 * creates each item and passes it back through a callback keyed by slot name, which stores it in
 * the matching field. getItem reads the fields back by material and slot strings. The slot names
 * in registerItemSet, in the callbacks and in getItem must therefore stay in step.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;

/**
 * Holds only static state; every item field stays null until registerItems has run.
 */
public final class CustomEquipment {
    private CustomEquipment() {}

    // ── Tool materials ──────────────────────────────────────────────
    private static final ToolMaterial aetheriteToolMaterial =
        new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            2031,
            9.0F, 4.0F,
            15,
            ItemTags.NETHERITE_TOOL_MATERIALS
        );

    /**
     * Identical to the aetherite material except for durability, which is doubled: 4062 = 2 x
     * 2031.
     */
    private static final ToolMaterial cursedToolMaterial =
        new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            4062,
            9.0F, 4.0F,
            15,
            ItemTags.NETHERITE_TOOL_MATERIALS
        );

    /**
     * Raises durability to 2843 and every other numeric value above aetherite. All four materials
     * share the netherite incorrect-blocks tag and the netherite repair tag, so they mine and
     * repair like netherite tools.
     */
    private static final ToolMaterial corruptedToolMaterial =
        new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            2843,
            10.0F, 5.0F,
            20,
            ItemTags.NETHERITE_TOOL_MATERIALS
        );

    /**
     * Holds the highest value of the four materials in every numeric position.
     */
    private static final ToolMaterial worldDestroyerToolMaterial =
        new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            3250,
            11.0F, 5.5F,
            22,
            ItemTags.NETHERITE_TOOL_MATERIALS
        );

    // ── Armor materials ─────────────────────────────────────────────
    private static ArmorMaterial createArmorMaterial(
            int durability,
            int bootsDef, int leggingsDef, int chestDef, int helmDef,
            int enchantability, float toughness) {
        // Netherite sound event doubles as the equip sound for every set.
        var equipSound = SoundEvents.ARMOR_EQUIP_NETHERITE;
        // Every set shares the body-slot value, the 0.1F value, the netherite repair tag and the
        // netherite equipment asset, so all four sets wear the netherite look and repair with
        // netherite materials. Only the parameters differ between sets.
        return new ArmorMaterial(
            durability,
            Map.of(
                ArmorType.BOOTS, bootsDef,
                ArmorType.LEGGINGS, leggingsDef,
                ArmorType.CHESTPLATE, chestDef,
                ArmorType.HELMET, helmDef,
                ArmorType.BODY, 19
            ),
            enchantability,
            equipSound,
            toughness,
            0.1F,
            ItemTags.REPAIRS_NETHERITE_ARMOR,
            EquipmentAssets.NETHERITE
        );
    }

    /**
     * Arguments run durability, then defense for boots, leggings, chestplate and helmet, then
     * enchantability and toughness. Boots come first here, unlike the helmet-first order used when
     * items are registered.
     */
    private static final ArmorMaterial aetheriteArmorMaterial      = createArmorMaterial(37, 3, 6, 8, 3, 15, 3.0F);
    /**
     * Only durability is doubled over aetherite (74 = 2 x 37), matching the cursed tool material.
     */
    private static final ArmorMaterial cursedArmorMaterial         = createArmorMaterial(74, 3, 6, 8, 3, 15, 3.0F);
    private static final ArmorMaterial corruptedArmorMaterial      = createArmorMaterial(52, 4, 7, 9, 4, 20, 4.0F);
    /**
     * Adds one defense point per piece over corrupted (5, 8, 10, 5 against 4, 7, 9, 4) and 0.5
     * toughness.
     */
    private static final ArmorMaterial worldDestroyerArmorMaterial = createArmorMaterial(59, 5, 8, 10, 5, 22, 4.5F);

    // ── Item references ─────────────────────────────────────────────
    // Aetherite
    public static Item aetheriteHelmet, aetheriteChestplate, aetheriteLeggings, aetheriteBoots;
    /**
     * These fields are filled by the callbacks in registerItems and read by getItem; nothing else
     * assigns them.
     */
    public static Item aetheritePickaxe, aetheriteShovel, aetheriteAxe, aetheriteHoe;

    // Cursed
    public static Item cursedHelmet, cursedChestplate, cursedLeggings, cursedBoots;
    public static Item cursedPickaxe, cursedShovel, cursedAxe, cursedHoe;

    // Corrupted
    public static Item corruptedHelmet, corruptedChestplate, corruptedLeggings, corruptedBoots;
    public static Item corruptedPickaxe, corruptedShovel, corruptedAxe, corruptedHoe;

    // World Destroyer
    public static Item worldDestroyerHelmet, worldDestroyerChestplate, worldDestroyerLeggings, worldDestroyerBoots;
    public static Item worldDestroyerPickaxe, worldDestroyerShovel, worldDestroyerAxe, worldDestroyerHoe;

    // ── Registration helpers ────────────────────────────────────────

    private static Item registerItem(String name, Item.Properties props) {
        // The same id names the registry entry and builds the ResourceKey stored in the
        // properties, so the two cannot disagree.
        Identifier id = Identifier.fromNamespaceAndPath("minecontrol", name);
        // Every item is marked fireResistant. Each call registers a new entry, so a second call to
        // registerItems would try to register the same ids again.
        return Registry.register(BuiltInRegistries.ITEM, id,
                new Item(props.fireResistant().setId(ResourceKey.create(Registries.ITEM, id))));
    }

    /**
     * Registers the four armor pieces and four tools of a set as
     * {@code minecontrol:<material>_<slot>}, handing each item to the assigner
     * together with its slot name.
     */
    private static void registerItemSet(String material,
            ToolMaterial tool, ArmorMaterial armor,
            BiConsumer<String, Item> assigner) {
        // The first argument is the slot name the assigner switches on. It must match a case in
        // the callbacks and in getItem, or the item is registered but never stored.
        assigner.accept("helmet", registerItem(material + "_helmet",
                new Item.Properties().humanoidArmor(armor, ArmorType.HELMET)));
        assigner.accept("chestplate", registerItem(material + "_chestplate",
                new Item.Properties().humanoidArmor(armor, ArmorType.CHESTPLATE)));
        assigner.accept("leggings", registerItem(material + "_leggings",
                new Item.Properties().humanoidArmor(armor, ArmorType.LEGGINGS)));
        assigner.accept("boots", registerItem(material + "_boots",
                new Item.Properties().humanoidArmor(armor, ArmorType.BOOTS)));

        // The two floats go to the vanilla tool helpers as attack damage and attack speed. They
        // are the same for every set, so sets differ in their tools only through the ToolMaterial.
        assigner.accept("pickaxe", registerItem(material + "_pickaxe",
                new Item.Properties().pickaxe(tool, 1.0F, -2.8F)));
        assigner.accept("shovel", registerItem(material + "_shovel",
                new Item.Properties().shovel(tool, 1.5F, -3.0F)));
        assigner.accept("axe", registerItem(material + "_axe",
                new Item.Properties().axe(tool, 5.0F, -3.0F)));
        assigner.accept("hoe", registerItem(material + "_hoe",
                new Item.Properties().hoe(tool, -4.0F, 0.0F)));
    }

    // ── Lookup ──────────────────────────────────────────────────────

    public static Item getItem(String material, String slot) {
        // Returns null for an unknown material, an unknown slot, or any lookup before
        // registerItems has filled the fields, so callers must handle null. Material strings use
        // the same underscore form as the registry names, for example "world_destroyer".
        return switch (material) {
            case "aetherite" -> switch (slot) {
                case "helmet" -> aetheriteHelmet;
                case "chestplate" -> aetheriteChestplate;
                case "leggings" -> aetheriteLeggings;
                case "boots" -> aetheriteBoots;
                case "pickaxe" -> aetheritePickaxe;
                case "shovel" -> aetheriteShovel;
                case "axe" -> aetheriteAxe;
                case "hoe" -> aetheriteHoe;
                default -> null;
            };
            case "cursed" -> switch (slot) {
                case "helmet" -> cursedHelmet;
                case "chestplate" -> cursedChestplate;
                case "leggings" -> cursedLeggings;
                case "boots" -> cursedBoots;
                case "pickaxe" -> cursedPickaxe;
                case "shovel" -> cursedShovel;
                case "axe" -> cursedAxe;
                case "hoe" -> cursedHoe;
                default -> null;
            };
            case "corrupted" -> switch (slot) {
                case "helmet" -> corruptedHelmet;
                case "chestplate" -> corruptedChestplate;
                case "leggings" -> corruptedLeggings;
                case "boots" -> corruptedBoots;
                case "pickaxe" -> corruptedPickaxe;
                case "shovel" -> corruptedShovel;
                case "axe" -> corruptedAxe;
                case "hoe" -> corruptedHoe;
                default -> null;
            };
            case "world_destroyer" -> switch (slot) {
                case "helmet" -> worldDestroyerHelmet;
                case "chestplate" -> worldDestroyerChestplate;
                case "leggings" -> worldDestroyerLeggings;
                case "boots" -> worldDestroyerBoots;
                case "pickaxe" -> worldDestroyerPickaxe;
                case "shovel" -> worldDestroyerShovel;
                case "axe" -> worldDestroyerAxe;
                case "hoe" -> worldDestroyerHoe;
                default -> null;
            };
            default -> null;
        };
    }

    public static void registerItems() {
        // Sets are added to the item registry in the order aetherite, corrupted, world_destroyer,
        // cursed. Lookup in getItem does not depend on this order.
        registerItemSet("aetherite", aetheriteToolMaterial, aetheriteArmorMaterial, (slot, item) -> {
            // The switch has no default, so a slot name not listed here is dropped silently.
            switch (slot) {
                case "helmet" -> aetheriteHelmet = item;
                case "chestplate" -> aetheriteChestplate = item;
                case "leggings" -> aetheriteLeggings = item;
                case "boots" -> aetheriteBoots = item;
                case "pickaxe" -> aetheritePickaxe = item;
                case "shovel" -> aetheriteShovel = item;
                case "axe" -> aetheriteAxe = item;
                case "hoe" -> aetheriteHoe = item;
            }
        });
        // Each callback must assign its own set's fields; a wrong prefix would overwrite another
        // set's item and leave this one null.
        registerItemSet("corrupted", corruptedToolMaterial, corruptedArmorMaterial, (slot, item) -> {
            switch (slot) {
                case "helmet" -> corruptedHelmet = item;
                case "chestplate" -> corruptedChestplate = item;
                case "leggings" -> corruptedLeggings = item;
                case "boots" -> corruptedBoots = item;
                case "pickaxe" -> corruptedPickaxe = item;
                case "shovel" -> corruptedShovel = item;
                case "axe" -> corruptedAxe = item;
                case "hoe" -> corruptedHoe = item;
            }
        });
        // The material string becomes the id prefix, so these items are named
        // minecontrol:world_destroyer_helmet and so on.
        registerItemSet("world_destroyer", worldDestroyerToolMaterial, worldDestroyerArmorMaterial, (slot, item) -> {
            switch (slot) {
                case "helmet" -> worldDestroyerHelmet = item;
                case "chestplate" -> worldDestroyerChestplate = item;
                case "leggings" -> worldDestroyerLeggings = item;
                case "boots" -> worldDestroyerBoots = item;
                case "pickaxe" -> worldDestroyerPickaxe = item;
                case "shovel" -> worldDestroyerShovel = item;
                case "axe" -> worldDestroyerAxe = item;
                case "hoe" -> worldDestroyerHoe = item;
            }
        });
        // Cursed is registered last even though getItem lists it second; the callback only fills
        // the cursed fields.
        registerItemSet("cursed", cursedToolMaterial, cursedArmorMaterial, (slot, item) -> {
            switch (slot) {
                case "helmet" -> cursedHelmet = item;
                case "chestplate" -> cursedChestplate = item;
                case "leggings" -> cursedLeggings = item;
                case "boots" -> cursedBoots = item;
                case "pickaxe" -> cursedPickaxe = item;
                case "shovel" -> cursedShovel = item;
                case "axe" -> cursedAxe = item;
                case "hoe" -> cursedHoe = item;
            }
        });
    }
}
