/* Stand-in for Minecraft's MapColor: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.material;

/** A colour on the map, known by its id. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0), GRASS = new MapColor(1), SAND = new MapColor(2), WOOL = new MapColor(3),
            FIRE = new MapColor(4), ICE = new MapColor(5), METAL = new MapColor(6), PLANT = new MapColor(7), SNOW = new MapColor(8),
            CLAY = new MapColor(9), DIRT = new MapColor(10), STONE = new MapColor(11), WATER = new MapColor(12), WOOD = new MapColor(13),
            NETHER = new MapColor(35);
    public final int id;

    private MapColor(int id) { this.id = id; }
}
