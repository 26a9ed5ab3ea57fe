/* Stand-in for Minecraft's Blocks: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** Every block the mod names, registered under "minecraft:<name>"; blocks differ only in plain properties. */
public final class Blocks {
    public static final Block AIR = reg(new Block(air(p("air"))));
    public static final Block WATER = reg(new LiquidBlock(Fluids.WATER, fluid(p("water")).mapColor(MapColor.WATER)));
    public static final Block LAVA = reg(new LiquidBlock(Fluids.LAVA, fluid(p("lava")).mapColor(MapColor.FIRE)));
    public static final Block BUBBLE_COLUMN = reg(new Block(fluid(p("bubble_column")).mapColor(MapColor.WATER)));
    public static final Block STONE = stone("stone"), DEEPSLATE = stone("deepslate", 3), TUFF = stone("tuff"), ANDESITE = stone("andesite"),
            DIORITE = stone("diorite"), GRANITE = stone("granite"), COBBLESTONE = stone("cobblestone", 2), COBBLED_DEEPSLATE = stone("cobbled_deepslate", 3.5f),
            MOSSY_COBBLESTONE = stone("mossy_cobblestone", 2), SMOOTH_STONE = stone("smooth_stone", 2), STONE_BRICKS = stone("stone_bricks"),
            STONE_BRICK_WALL = stone("stone_brick_wall"), BRICKS = stone("bricks", 2), POLISHED_ANDESITE = stone("polished_andesite"),
            CALCITE = stone("calcite", 0.75f), DRIPSTONE_BLOCK = stone("dripstone_block"), BASALT = stone("basalt", 1.25f), POLISHED_BASALT = stone("polished_basalt", 1.25f),
            BLACKSTONE = stone("blackstone"), POLISHED_BLACKSTONE = stone("polished_blackstone", 2), POLISHED_BLACKSTONE_BRICKS = stone("polished_blackstone_bricks"),
            CHISELED_POLISHED_BLACKSTONE = stone("chiseled_polished_blackstone"), NETHERRACK = stone("netherrack", 0.4f),
            SANDSTONE = stone("sandstone", 0.8f), RED_SANDSTONE = stone("red_sandstone", 0.8f), CUT_SANDSTONE = stone("cut_sandstone", 0.8f),
            CHISELED_SANDSTONE = stone("chiseled_sandstone", 0.8f), SMOOTH_SANDSTONE = stone("smooth_sandstone", 2), QUARTZ_BLOCK = stone("quartz_block", 0.8f),
            SMOOTH_QUARTZ = stone("smooth_quartz", 2), QUARTZ_PILLAR = stone("quartz_pillar", 0.8f), PURPUR_BLOCK = stone("purpur_block"),
            PURPUR_PILLAR = stone("purpur_pillar"), END_STONE = stone("end_stone", 3), MAGMA_BLOCK = stone("magma_block", 0.5f),
            FURNACE = stone("furnace", 3.5f), BLAST_FURNACE = stone("blast_furnace", 3.5f), SMOKER = stone("smoker", 3.5f),
            IRON_BARS = stone("iron_bars", 5), LANTERN = stone("lantern", 3.5f), IRON_BLOCK = stone("iron_block", 5), GOLD_BLOCK = stone("gold_block", 3),
            DIAMOND_BLOCK = stone("diamond_block", 5), EMERALD_BLOCK = stone("emerald_block", 5), COPPER_BLOCK = stone("copper_block", 3),
            SPAWNER = stone("spawner", 5), TRIAL_SPAWNER = stone("trial_spawner", 50), VAULT = stone("vault", 50),
            OBSIDIAN = hard("obsidian"), CRYING_OBSIDIAN = hard("crying_obsidian"), ANCIENT_DEBRIS = hard("ancient_debris"),
            NETHERITE_BLOCK = hard("netherite_block"), ANVIL = hard("anvil"),
            DIRT = soft("dirt", 0.5f, MapColor.DIRT), GRASS_BLOCK = soft("grass_block", 0.6f, MapColor.GRASS), COARSE_DIRT = soft("coarse_dirt", 0.5f, MapColor.DIRT),
            FARMLAND = soft("farmland", 0.6f, MapColor.DIRT), DIRT_PATH = soft("dirt_path", 0.65f, MapColor.DIRT), MUD = soft("mud", 0.5f, MapColor.DIRT),
            CLAY = soft("clay", 0.6f, MapColor.CLAY), MOSS_BLOCK = soft("moss_block", 0.1f, MapColor.PLANT), SAND = soft("sand", 0.5f, MapColor.SAND),
            GRAVEL = soft("gravel", 0.6f, MapColor.STONE), SNOW_BLOCK = soft("snow_block", 0.2f, MapColor.SNOW), POWDER_SNOW = soft("powder_snow", 0.25f, MapColor.SNOW),
            ICE = soft("ice", 0.5f, MapColor.ICE), PACKED_ICE = soft("packed_ice", 0.5f, MapColor.ICE), BLUE_ICE = soft("blue_ice", 2.8f, MapColor.ICE),
            OAK_LOG = soft("oak_log", 2, MapColor.WOOD), OAK_PLANKS = soft("oak_planks", 2, MapColor.WOOD), CRAFTING_TABLE = soft("crafting_table", 2.5f, MapColor.WOOD),
            HAY_BLOCK = soft("hay_block", 0.5f, MapColor.PLANT), OAK_LEAVES = soft("oak_leaves", 0.2f, MapColor.PLANT), CACTUS = soft("cactus", 0.4f, MapColor.PLANT),
            HONEY_BLOCK = soft("honey_block", 0, MapColor.FIRE), NETHER_WART_BLOCK = soft("nether_wart_block", 1, MapColor.NETHER),
            SHROOMLIGHT = soft("shroomlight", 1, MapColor.FIRE), GLOWSTONE = soft("glowstone", 0.3f, MapColor.SAND), SEA_LANTERN = soft("sea_lantern", 0.3f, MapColor.SNOW),
            OCHRE_FROGLIGHT = soft("ochre_froglight", 0.3f, MapColor.SAND), TNT = soft("tnt", 0, MapColor.FIRE), END_ROD = soft("end_rod", 0, MapColor.NONE),
            GLASS = reg(new Block(p("glass").strength(0.3f).noOcclusion().mapColor(MapColor.NONE))),
            GLASS_PANE = reg(new Block(p("glass_pane").strength(0.3f).noOcclusion().mapColor(MapColor.NONE))),
            BEDROCK = unbreakable("bedrock"), BARRIER = unbreakable("barrier"), REINFORCED_DEEPSLATE = unbreakable("reinforced_deepslate"),
            END_PORTAL_FRAME = unbreakable("end_portal_frame"), COMMAND_BLOCK = unbreakable("command_block"), CHAIN_COMMAND_BLOCK = unbreakable("chain_command_block"),
            REPEATING_COMMAND_BLOCK = unbreakable("repeating_command_block"), STRUCTURE_BLOCK = unbreakable("structure_block"), JIGSAW = unbreakable("jigsaw"),
            MOVING_PISTON = unbreakable("moving_piston"), LIGHT = reg(new Block(p("light").strength(-1, 3600000).noCollision().replaceable().mapColor(MapColor.NONE))),
            END_PORTAL = reg(new Block(p("end_portal").strength(-1, 3600000).noCollision().mapColor(MapColor.NONE))),
            END_GATEWAY = reg(new Block(p("end_gateway").strength(-1, 3600000).noCollision().mapColor(MapColor.NONE))),
            NETHER_PORTAL = reg(new Block(p("nether_portal").strength(-1, 0).noCollision().mapColor(MapColor.NONE))),
            SHORT_GRASS = grass("short_grass"), TALL_GRASS = grass("tall_grass"), FERN = grass("fern"), LARGE_FERN = grass("large_fern"),
            DEAD_BUSH = grass("dead_bush"), SEAGRASS = grass("seagrass"), TALL_SEAGRASS = grass("tall_seagrass"), VINE = grass("vine"),
            GLOW_LICHEN = grass("glow_lichen"), FIRE = grass("fire"), NETHER_SPROUTS = grass("nether_sprouts"), CRIMSON_ROOTS = grass("crimson_roots"),
            WARPED_ROOTS = grass("warped_roots"), KELP = plant("kelp"), KELP_PLANT = plant("kelp_plant"), DANDELION = plant("dandelion"), POPPY = plant("poppy"),
            BLUE_ORCHID = plant("blue_orchid"), ALLIUM = plant("allium"), AZURE_BLUET = plant("azure_bluet"), RED_TULIP = plant("red_tulip"),
            ORANGE_TULIP = plant("orange_tulip"), WHITE_TULIP = plant("white_tulip"), PINK_TULIP = plant("pink_tulip"), OXEYE_DAISY = plant("oxeye_daisy"),
            CORNFLOWER = plant("cornflower"), LILY_OF_THE_VALLEY = plant("lily_of_the_valley"), WITHER_ROSE = plant("wither_rose"), SUNFLOWER = plant("sunflower"),
            LILAC = plant("lilac"), ROSE_BUSH = plant("rose_bush"), PEONY = plant("peony"), TORCH = plant("torch"), WALL_TORCH = plant("wall_torch"),
            REDSTONE_TORCH = plant("redstone_torch"), REDSTONE_WALL_TORCH = plant("redstone_wall_torch"), SOUL_TORCH = plant("soul_torch"),
            SOUL_WALL_TORCH = plant("soul_wall_torch"), WHEAT = plant("wheat"), CARROTS = plant("carrots"), POTATOES = plant("potatoes"),
            BEETROOTS = plant("beetroots"), NETHER_WART = plant("nether_wart"), SWEET_BERRY_BUSH = plant("sweet_berry_bush"), SUGAR_CANE = plant("sugar_cane"),
            BAMBOO = plant("bamboo"), BAMBOO_SAPLING = plant("bamboo_sapling"), BROWN_MUSHROOM = plant("brown_mushroom"), RED_MUSHROOM = plant("red_mushroom"),
            CRIMSON_FUNGUS = plant("crimson_fungus"), WARPED_FUNGUS = plant("warped_fungus"), REDSTONE_WIRE = plant("redstone_wire"), LEVER = plant("lever"),
            STONE_BUTTON = plant("stone_button"), REPEATER = plant("repeater"), COMPARATOR = plant("comparator"), TRIPWIRE = plant("tripwire"),
            TRIPWIRE_HOOK = plant("tripwire_hook"), LADDER = plant("ladder");
    public static final Block SNOW = reg(new SnowLayerBlock(p("snow").strength(0.1f).replaceable().mapColor(MapColor.SNOW)));
    public static final Block MOSS_CARPET = reg(new CarpetBlock(p("moss_carpet").strength(0.1f).mapColor(MapColor.PLANT)));
    public static final Block PALE_MOSS_CARPET = reg(new CarpetBlock(p("pale_moss_carpet").strength(0.1f).mapColor(MapColor.PLANT)));
    public static final ColorSet WOOL = new ColorSet("wool", BlockTags.WOOL), CARPET = new ColorSet("carpet", BlockTags.WOOL_CARPETS),
            CONCRETE = new ColorSet("concrete", BlockTags.CONCRETE), STAINED_GLASS = new ColorSet("stained_glass", BlockTags.IMPERMEABLE);

    static {
        // Tags are set in code here; in Minecraft they come from data packs and hold more blocks,
        // e.g. the dirt tag also covers podzol and rooted dirt.
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, COARSE_DIRT, MUD, MOSS_BLOCK);
        tag(BlockTags.SAND, SAND);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE, TUFF, ANDESITE, DIORITE, GRANITE);
        tag(BlockTags.ICE, ICE, PACKED_ICE, BLUE_ICE);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK, POWDER_SNOW);
        tag(BlockTags.LOGS, OAK_LOG);
        tag(BlockTags.PLANKS, OAK_PLANKS);
        tag(BlockTags.LEAVES, OAK_LEAVES);
        tag(BlockTags.STONE_BRICKS, STONE_BRICKS);
        tag(BlockTags.WALLS, STONE_BRICK_WALL);
        tag(BlockTags.IMPERMEABLE, GLASS);
    }

    private Blocks() {}

    /** The sixteen dyed variants of one block, named "<colour>_<kind>". */
    public static final class ColorSet {
        private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
        private final List<Block> blocks = new ArrayList<>();

        ColorSet(String kind, TagKey<Block> tag) {
            for (String color : COLORS) {
                // Stained glass gets hardness 0.8 like wool, where Minecraft gives it 0.3 as for
                // plain glass.
                Properties p = p(color + "_" + kind).strength(kind.equals("carpet") ? 0.1f : kind.equals("concrete") ? 1.8f : 0.8f).mapColor(MapColor.WOOL);
                Block block = reg(kind.equals("carpet") ? new CarpetBlock(p) : new Block(kind.equals("stained_glass") ? p.noOcclusion() : p));
                block.tags.add(tag);
                blocks.add(block);
            }
        }

        public Block pick(DyeColor color) { return blocks.get(List.of(COLORS).indexOf(color.name().toLowerCase(Locale.ROOT))); }
        public List<Block> asList() { return blocks; }
        public Block white() { return blocks.get(0); }
        public Block orange() { return blocks.get(1); }
        public Block magenta() { return blocks.get(2); }
        public Block lightBlue() { return blocks.get(3); }
        public Block yellow() { return blocks.get(4); }
        public Block lime() { return blocks.get(5); }
        public Block gray() { return blocks.get(7); }
        public Block lightGray() { return blocks.get(8); }
        public Block black() { return blocks.get(15); }
    }

    private static Properties p(String name) {
        return Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    private static Properties air(Properties p) {
        p.isAir = true;
        return p.strength(0).noCollision().replaceable().mapColor(MapColor.NONE);
    }

    private static Properties fluid(Properties p) {
        p.liquid = true;
        return p.strength(100).noCollision().replaceable();
    }

    private static <B extends Block> B reg(B block) {
        MappedRegistry.<Block>of(Registries.BLOCK).add(block.id(), block);
        return block;
    }

    private static Block stone(String name) { return stone(name, 1.5f); }
    /**
     * Blast resistance is fixed at 6 whatever the hardness, while in Minecraft many of these
     * differ, e.g. netherrack 0.4, sandstone 0.8 and end stone 9.
     */
    private static Block stone(String name, float hardness) { return reg(new Block(p(name).strength(hardness, 6).requiresCorrectToolForDrops())); }
    /**
     * Anvil and ancient debris get hardness 50 here, while Minecraft gives them 5 and 30, with the
     * same 1200 resistance.
     */
    private static Block hard(String name) { return reg(new Block(p(name).strength(50, 1200).requiresCorrectToolForDrops())); }
    private static Block unbreakable(String name) { return reg(new Block(p(name).strength(-1, 3600000))); }
    /**
     * Resistance equals hardness here, so oak planks get 2 where Minecraft gives them 3.
     */
    private static Block soft(String name, float hardness, MapColor color) { return reg(new Block(p(name).strength(hardness).mapColor(color))); }
    /**
     * Each block made here has no collision and breaks at once, so ladder, bamboo, repeater and
     * comparator, which have collision shapes in Minecraft, let entities through, and ladder,
     * lever and stone button lack Minecraft's hardness of 0.4, 0.5 and 0.5.
     */
    private static Block plant(String name) { return reg(new Block(p(name).strength(0).noCollision().mapColor(MapColor.PLANT))); }
    private static Block grass(String name) { return reg(new Block(p(name).strength(0).noCollision().replaceable().mapColor(MapColor.PLANT))); }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block block : blocks) block.tags.add(tag);
    }
}
