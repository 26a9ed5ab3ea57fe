/* Stand-in for Minecraft's Items: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;

/** Named items registered under "minecraft:<name>". */
public final class Items {
    /**
     * Registers a fixed list of vanilla item names in the item registry when the class loads,
     * building each one as a plain item, a block item or a humanoid armor piece. Unlike the game,
     * every tool material has no block or repair tags and no attack-damage bonus, and every tier
     * has an enchantment value of 15.
     */
    private static final ToolMaterial WOOD_TOOL = new ToolMaterial(null, 59, 2.0f, 0f, 15, null);
    private static final ToolMaterial STONE_TOOL = new ToolMaterial(null, 131, 4.0f, 0f, 15, null);
    private static final ToolMaterial COPPER_TOOL = new ToolMaterial(null, 190, 5.0f, 0f, 15, null);
    private static final ToolMaterial IRON_TOOL = new ToolMaterial(null, 250, 6.0f, 0f, 15, null);
    private static final ToolMaterial DIAMOND_TOOL = new ToolMaterial(null, 1561, 8.0f, 0f, 15, null);
    private static final ToolMaterial NETHERITE_TOOL = new ToolMaterial(null, 2031, 9.0f, 0f, 15, null);

    public static final Item AIR = register("air", new Item.Properties());
    public static final Item ARMOR_STAND = register("armor_stand", new Item.Properties());
    public static final Item BONE = register("bone", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties().food(new FoodProperties(5, 6.0f)));
    public static final Item CAKE = register("cake", new Item.Properties());
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", 15, ArmorType.BOOTS);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", 15, ArmorType.CHESTPLATE);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", 15, ArmorType.HELMET);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", 15, ArmorType.LEGGINGS);
    public static final Item CHICKEN = register("chicken", new Item.Properties().food(new FoodProperties(2, 1.2f)));
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item COOKIE = register("cookie", new Item.Properties().food(new FoodProperties(2, 0.4f)));
    /**
     * Every tool passes 0 attack damage and 0 attack speed. The game gives each tool type its own
     * values, such as 1 damage and -2.8 speed for pickaxes.
     */
    public static final Item COPPER_AXE = register("copper_axe", new Item.Properties().axe(COPPER_TOOL, 0f, 0f));
    public static final Item COPPER_BOOTS = armor("copper_boots", 11, ArmorType.BOOTS);
    public static final Item COPPER_CHESTPLATE = armor("copper_chestplate", 11, ArmorType.CHESTPLATE);
    public static final Item COPPER_HELMET = armor("copper_helmet", 11, ArmorType.HELMET);
    public static final Item COPPER_HOE = register("copper_hoe", new Item.Properties().hoe(COPPER_TOOL, 0f, 0f));
    public static final Item COPPER_LEGGINGS = armor("copper_leggings", 11, ArmorType.LEGGINGS);
    public static final Item COPPER_PICKAXE = register("copper_pickaxe", new Item.Properties().pickaxe(COPPER_TOOL, 0f, 0f));
    public static final Item COPPER_SHOVEL = register("copper_shovel", new Item.Properties().shovel(COPPER_TOOL, 0f, 0f));
    public static final Item CRAFTING_TABLE = block("crafting_table", Blocks.CRAFTING_TABLE);
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item.Properties().axe(DIAMOND_TOOL, 0f, 0f));
    public static final Item DIAMOND_BLOCK = block("diamond_block", Blocks.DIAMOND_BLOCK);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", 33, ArmorType.BOOTS);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", 33, ArmorType.CHESTPLATE);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", 33, ArmorType.HELMET);
    public static final Item DIAMOND_HOE = register("diamond_hoe", new Item.Properties().hoe(DIAMOND_TOOL, 0f, 0f));
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", 33, ArmorType.LEGGINGS);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().pickaxe(DIAMOND_TOOL, 0f, 0f));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item.Properties().shovel(DIAMOND_TOOL, 0f, 0f));
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item EGG = register("egg", new Item.Properties());
    public static final Item ELYTRA = register("elytra", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item EMERALD_BLOCK = block("emerald_block", Blocks.EMERALD_BLOCK);
    /**
     * Both golden apples get only nutrition and saturation here. The game also lets them be eaten
     * when full and gives them effects.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties().food(new FoodProperties(4, 9.6f)));
    /**
     * Only ender pearls get plain properties here, with no 16-item stack limit as in the game.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties());
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge", new Item.Properties());
    public static final Item FLINT = register("flint", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties().food(new FoodProperties(4, 9.6f)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties().food(new FoodProperties(6, 14.4f)));
    public static final Item GOLD_BLOCK = block("gold_block", Blocks.GOLD_BLOCK);
    public static final Item GUNPOWDER = register("gunpowder", new Item.Properties());
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item.Properties().food(new FoodProperties(6, 1.2f)));
    public static final Item IRON_AXE = register("iron_axe", new Item.Properties().axe(IRON_TOOL, 0f, 0f));
    public static final Item IRON_BLOCK = block("iron_block", Blocks.IRON_BLOCK);
    public static final Item IRON_BOOTS = armor("iron_boots", 15, ArmorType.BOOTS);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", 15, ArmorType.CHESTPLATE);
    public static final Item IRON_HELMET = armor("iron_helmet", 15, ArmorType.HELMET);
    public static final Item IRON_HOE = register("iron_hoe", new Item.Properties().hoe(IRON_TOOL, 0f, 0f));
    public static final Item IRON_LEGGINGS = armor("iron_leggings", 15, ArmorType.LEGGINGS);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().pickaxe(IRON_TOOL, 0f, 0f));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item.Properties().shovel(IRON_TOOL, 0f, 0f));
    public static final Item LEATHER_BOOTS = armor("leather_boots", 5, ArmorType.BOOTS);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", 5, ArmorType.CHESTPLATE);
    public static final Item LEATHER_HELMET = armor("leather_helmet", 5, ArmorType.HELMET);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", 5, ArmorType.LEGGINGS);
    public static final Item MAGMA_BLOCK = block("magma_block", Blocks.MAGMA_BLOCK);
    public static final Item MILK_BUCKET = register("milk_bucket", new Item.Properties());
    public static final Item NAME_TAG = register("name_tag", new Item.Properties());
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item.Properties().axe(NETHERITE_TOOL, 0f, 0f));
    public static final Item NETHERITE_BLOCK = block("netherite_block", Blocks.NETHERITE_BLOCK);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", 37, ArmorType.BOOTS);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", 37, ArmorType.CHESTPLATE);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", 37, ArmorType.HELMET);
    public static final Item NETHERITE_HOE = register("netherite_hoe", new Item.Properties().hoe(NETHERITE_TOOL, 0f, 0f));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", 37, ArmorType.LEGGINGS);
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item.Properties().pickaxe(NETHERITE_TOOL, 0f, 0f));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new Item.Properties().shovel(NETHERITE_TOOL, 0f, 0f));
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
    public static final Item PLAYER_HEAD = register("player_head", new Item.Properties());
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item.Properties());
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item.Properties().food(new FoodProperties(4, 0.8f)));
    public static final Item SADDLE = register("saddle", new Item.Properties());
    public static final Item SHIELD = register("shield", new Item.Properties());
    public static final Item SHORT_GRASS = block("short_grass", Blocks.SHORT_GRASS);
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item STONE_AXE = register("stone_axe", new Item.Properties().axe(STONE_TOOL, 0f, 0f));
    public static final Item STONE_HOE = register("stone_hoe", new Item.Properties().hoe(STONE_TOOL, 0f, 0f));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item.Properties().pickaxe(STONE_TOOL, 0f, 0f));
    public static final Item STONE_SHOVEL = register("stone_shovel", new Item.Properties().shovel(STONE_TOOL, 0f, 0f));
    public static final Item TALL_GRASS = block("tall_grass", Blocks.TALL_GRASS);
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties());
    public static final Item WOODEN_AXE = register("wooden_axe", new Item.Properties().axe(WOOD_TOOL, 0f, 0f));
    public static final Item WOODEN_HOE = register("wooden_hoe", new Item.Properties().hoe(WOOD_TOOL, 0f, 0f));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item.Properties().pickaxe(WOOD_TOOL, 0f, 0f));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new Item.Properties().shovel(WOOD_TOOL, 0f, 0f));
    public static final WeatheringCopperItems COPPER_BLOCK = new WeatheringCopperItems(block("copper_block", Blocks.COPPER_BLOCK));

    /** The copper block item; only the unaffected stage exists here. */
    public record WeatheringCopperItems(Item unaffected) {
        public WeatheringCopperItems weathering() { return this; }
        /**
         * The state is ignored, so pick always returns the unaffected item. The game returns the
         * item for the given weathering stage.
         */
        public Item pick(WeatheringCopper.WeatherState state) { return unaffected; }
    }

    private static Item register(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item(properties));
    }

    private static Item block(String name, Block block) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new BlockItem(block, new Item.Properties()));
    }

    private static Item armor(String name, int durability, ArmorType type) {
        // An empty defense map, zero toughness and knockback resistance, and null sound, tag and
        // asset mean these pieces carry none of the game's armor points.
        return register(name, new Item.Properties().humanoidArmor(new ArmorMaterial(durability, Map.of(), 15, null, 0f, 0f, null, null), type));
    }
}
