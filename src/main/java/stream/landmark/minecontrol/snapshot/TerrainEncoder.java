/*
 * Classifies block states into small terrain codes, samples the top visible block of each column
 * in a loaded chunk, and packs per-column arrays into fixed-layout little-endian byte blobs.
 * fillColumn reads one column and fills one slot in parallel height, code, color and light arrays,
 * using cachedCode, mapColor and partialHeight. The encode methods then serialise whole arrays of
 * such slots, and gzip can compress any resulting blob. Code lookups are memoised either in one
 * shared static identity map or in a map the caller supplies.
 */
package stream.landmark.minecontrol.snapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Encoding of terrain column samples: the block-state -> terrain-class table, column
 * sampling from loaded chunks and the little-endian binary blobs built from those columns.
 */
public final class TerrainEncoder {
    /**
     * The surface and overview encoders write these as the literals 2 and 1 in their fifth and
     * sixth header bytes; the detailed encoder writes its own version byte 1 instead.
     */
    public static final int FORMAT_VERSION = 2;
    public static final int FORMAT_MINOR = 1;
    /**
     * Every encoder's header adds up to exactly 24 bytes before the per-cell data, e.g. surface: 4
     * magic + 2 version + 2 side + 8 center + 6 for Y range and radius + 2 zero padding.
     */
    public static final int HEADER_SIZE = 24;
    /**
     * computeCode returns these values as plain numeric literals, so a renumbering here must be
     * mirrored there. CODE_VOID is never returned by computeCode; it is the zero that a fresh byte
     * array holds for columns that were never sampled.
     */
    public static final byte CODE_VOID = 0;
    public static final byte CODE_AIR = 1;
    public static final byte CODE_GRASS = 2;
    public static final byte CODE_DIRT = 3;
    public static final byte CODE_STONE = 4;
    public static final byte CODE_SAND = 5;
    public static final byte CODE_WATER = 6;
    public static final byte CODE_LAVA = 7;
    public static final byte CODE_LOG = 8;
    public static final byte CODE_LEAVES = 9;
    public static final byte CODE_BUILT = 10;
    public static final byte CODE_GLASS = 11;
    public static final byte CODE_OBSIDIAN = 12;
    public static final byte CODE_SNOW = 13;
    public static final byte CODE_OTHER = 14;
    public static final byte CODE_BEDROCK = 15;

   private TerrainEncoder() {}

   /**
    * Keyed by object identity, so each BlockState instance gets its own entry; shared by every
    * caller of cachedCode.
    */
   private static final Map<BlockState, Byte> codeCache
        = new IdentityHashMap<>();
   public static final int FORMAT_HEIGHTMAP = 1;
   public static final int FORMAT_DENSE = 1;
   public static final int FORMAT_CHUNKED = 2;

   /**
    * Looks the state up first and falls back to computeCode; any exception during classification
    * yields 14 (CODE_OTHER). Results are stored only while the cache holds fewer than 20000
    * entries, so past that size new states are reclassified on every call instead of growing the
    * map.
    */
   public static byte cachedCode(BlockState state) {
      Byte cached = codeCache.get(state);
      if (cached != null) {
         return cached.byteValue();
      } else {
         byte code;
         try {
            code = computeCode(state);
         } catch (Throwable e) {
            code = 14;
         }

         if (codeCache.size() < 20000) {
            codeCache.put(state, code);
         }
         return code;
      }
   }

   /** Same as {@link #cachedCode(BlockState)}, but memoized in the caller's own map. */
   public static byte cachedCodeIn(BlockState state, Map<BlockState, Byte> cache) {
      Byte cached = cache.get(state);
      if (cached != null) {
         return cached.byteValue();
      } else {
         byte code;
         try {
            code = computeCode(state);
         } catch (Throwable e) {
            code = 14;
         }

         // The same 20000-entry cap applies to the caller's map, whose lifetime and sharing the
         // caller controls.
         if (cache.size() < 20000) {
            cache.put(state, code);
         }
         return code;
      }
   }

   /**
    * Rules are tested in order and the first match wins, so an earlier rule overrides a later one:
    * kelp and seagrass count as water, a grass block gets 2 before any tag is consulted, and
    * leaves are decided before logs. States matching nothing fall through to 14.
    */
   private static byte computeCode(BlockState state) {
      if (state.isAir()) {
         return 1;
      }
      Block block = state.getBlock();
      if (block == Blocks.WATER || block == Blocks.BUBBLE_COLUMN || block == Blocks.KELP || block == Blocks.KELP_PLANT
            || block == Blocks.SEAGRASS || block == Blocks.TALL_SEAGRASS) {
         return 6;
      }
      if (block == Blocks.LAVA) {
         return 7;
      }
      if (block == Blocks.GRASS_BLOCK) {
         return 2;
      }
      if (block == Blocks.BEDROCK) {
         return 15;
      }
      if (block == Blocks.OBSIDIAN || block == Blocks.CRYING_OBSIDIAN) {
         return 12;
      }
      if (state.is(BlockTags.LEAVES)) {
         return 9;
      }
      if (state.is(BlockTags.LOGS)) {
         return 8;
      }
      if (state.is(BlockTags.IMPERMEABLE) || block == Blocks.GLASS_PANE) {
         return 11;
      }
      if (state.is(BlockTags.ICE) || state.is(BlockTags.SNOW) || block == Blocks.SNOW_BLOCK
            || block == Blocks.POWDER_SNOW) {
         return 13;
      }
      if (state.is(BlockTags.DIRT) || block == Blocks.FARMLAND || block == Blocks.DIRT_PATH
            || block == Blocks.CLAY || block == Blocks.MUD) {
         return 3;
      }
      if (state.is(BlockTags.SAND) || block == Blocks.GRAVEL || block == Blocks.SANDSTONE
            || block == Blocks.RED_SANDSTONE) {
         return 5;
      }
      if (state.is(BlockTags.PLANKS) || state.is(BlockTags.WOOL)
            || state.is(BlockTags.WOOL_CARPETS) || state.is(BlockTags.STAIRS)
            || state.is(BlockTags.SLABS) || state.is(BlockTags.FENCES)
            || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WALLS)
            || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)
            || state.is(BlockTags.BEDS) || state.is(BlockTags.STONE_BRICKS)
            || state.is(BlockTags.TERRACOTTA) || state.is(BlockTags.CONCRETE)
            || block == Blocks.COBBLESTONE || block == Blocks.MOSSY_COBBLESTONE
            || block == Blocks.BRICKS) {
         return 10;
      }
      if (state.is(BlockTags.BASE_STONE_OVERWORLD) || block == Blocks.CALCITE
            || block == Blocks.DRIPSTONE_BLOCK) {
         return 4;
      }
      // Last-resort stone match: any block whose registry path ends in "_ore", e.g. "iron_ore", is
      // classified as stone.
      if (BuiltInRegistries.BLOCK.getKey(block).getPath().endsWith("_ore")) {
         return 4;
      }
      return 14;
   }

   /** Thin covers (carpets, snow layers) that sit one block above the heightmap top. */
   public static boolean isThinCover(BlockState state) {
      if (state.isAir()) {
         return false;
      }
      Block block = state.getBlock();
      return state.is(BlockTags.WOOL_CARPETS) || block instanceof SnowLayerBlock
            || block == Blocks.MOSS_CARPET || block == Blocks.PALE_MOSS_CARPET;
   }

   /** Samples the top of one column into slot {@code index}; colors and lights may be null. */
   public static void fillColumn(LevelChunk chunk, BlockPos.MutableBlockPos cursor, int x, int z, int minY,
         short[] heights, byte[] codes, byte[] colors, byte[] lights, int index) {
      // Gives the heightmap top for world coordinates x and z, which must lie inside this chunk; a
      // value below minY means the column has no motion-blocking block at all.
      int height = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
      if (height < minY) {
         // Empty column: stored one below the world floor with code 1 (air), unlike never-sampled
         // slots, which keep code 0.
         heights[index] = (short) (minY - 1);
         codes[index] = 1;
         if (colors != null) {
            colors[index] = 0;
         }
         if (lights != null) {
            lights[index] = 0;
         }
         return;
      }
      // The block above the heightmap top is checked first because carpets and snow layers sit
      // there; for such a cover the column reports that block at one higher. The cursor is mutated
      // in place, so mapColor and partialHeight read the same position as the chosen state.
      BlockState state = chunk.getBlockState(cursor.set(x, height + 1, z));
      if (isThinCover(state)) {
         height++;
      } else {
         state = chunk.getBlockState(cursor.set(x, height, z));
      }
      heights[index] = (short) height;
      codes[index] = cachedCode(state);
      if (colors != null) {
         colors[index] = mapColor(state, chunk, cursor);
      }
      if (lights != null) {
         lights[index] = partialHeight(state, chunk, cursor);
      }
   }

   public static byte mapColor(BlockState state, BlockGetter getter, BlockPos pos) {
      try {
         // Map color id of the state at pos, truncated to a byte; any failure gives 0.
         return (byte) state.getMapColor(getter, pos).id;
      } catch (Throwable e) {
         return 0;
      }
   }

   /** Top height of the block in sixteenths (1..15), or 0 for full or empty shapes. */
   public static byte partialHeight(BlockState state, BlockGetter getter, BlockPos pos) {
      try {
         FluidState fluid = state.getFluidState();
         if (!fluid.isEmpty() && (state.getBlock() == Blocks.WATER || state.getBlock() == Blocks.LAVA)) {
            // Fluid level in sixteenths clamped to 1..15, e.g. an own height of 0.5 gives 8; only
            // plain water and lava blocks take this path.
            return (byte) Math.max(1, Math.min(15, Math.round(fluid.getOwnHeight() * 16.0F)));
         }
         VoxelShape shape = state.getShape(getter, pos);
         if (shape.isEmpty()) {
            return 0;
         }
         // Other shapes use their highest Y extent: a bottom slab with max 0.5 gives 8, while a
         // full block (16) and anything that rounds to 0 both give 0.
         int sixteenths = (int) Math.round(shape.max(Direction.Axis.Y) * 16.0);
         return sixteenths < 16 && sixteenths > 0 ? (byte) sixteenths : (byte) 0;
      } catch (Throwable e) {
         return 0;
      }
   }

   /**
    * Layout after the 24-byte header: side*side 16-bit heights, then codes, colors, lights and
    * extras at side*side bytes each, all row-major; every array must hold at least side*side
    * entries. Example: radius 96 gives side 193, 37249 cells, and 24 + 223494 bytes.
    */
   public static byte[] encodeSurface(int centerX, int centerZ, int radius, int minY, int maxY, short[] heights,
         byte[] codes, byte[] colors, byte[] lights, byte[] extras) {
      int side = radius * 2 + 1;
      int cells = side * side;
      ByteBuffer buffer = ByteBuffer.allocate(24 + cells * 6).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) 'L').put((byte) 'M').put((byte) 'S').put((byte) 'S');
      buffer.put((byte) 2);
      buffer.put((byte) 1);
      buffer.putShort((short) side);
      buffer.putInt(centerX);
      buffer.putInt(centerZ);
      buffer.putShort((short) minY);
      buffer.putShort((short) maxY);
      buffer.putShort((short) radius);
      // Two zero padding bytes bring the header to 24.
      buffer.putShort((short) 0);

      for (int row = 0; row < side; ++row) {
         // Heights are delta-coded per row: the first column is absolute and each later one is the
         // difference from its left neighbour, e.g. 64, 66, 63 is written as 64, 2, -3; resetting
         // prev at each row keeps the rows independent.
         short prev = 0;

         for (int col = 0; col < side; ++col) {
            short height = heights[row * side + col];
            buffer.putShort((short) (col == 0 ? height : height - prev));
            prev = height;
         }
      }

      buffer.put(codes, 0, cells);
      buffer.put(colors, 0, cells);
      buffer.put(lights, 0, cells);
      buffer.put(extras, 0, cells);
      return buffer.array();
   }

   /**
    * Sparse blob: for each of the first count entries of cellIndices it writes the cell index as
    * 16 bits, then that cell's surface height, code, color and light when surfaceHeights is
    * non-null (7 bytes with the index), followed by height, code, color, light and extras (6
    * bytes). Example: 10 cells with surface data take 24 + 10*13 = 154 bytes. When surfaceHeights
    * is given, the other surface arrays must be given too.
    */
   public static byte[] encodeDetailed(
      int originX, int originZ, int size, int[] cellIndices, int count, short[] surfaceHeights, byte[] surfaceCodes,
      byte[] surfaceColors, byte[] surfaceLights, short[] heights, byte[] codes, byte[] colors, byte[] lights, byte[] extras
   ) {
      boolean withSurface = surfaceHeights != null;
      ByteBuffer buffer = ByteBuffer.allocate(24 + count * ((withSurface ? 7 : 2) + 6)).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) 76).put((byte) 77).put((byte) 68).put((byte) 70);
      buffer.put((byte) 1);
      // Flag byte telling a reader whether each entry carries the 5 surface bytes.
      buffer.put((byte)(withSurface ? 1 : 0));
      buffer.putShort((short)size);
      buffer.putInt(originX);
      buffer.putInt(originZ);
      // count plus four zero bytes complete the 24-byte header.
      buffer.putInt(count);
      buffer.putInt(0);

      for(int n = 0; n < count; ++n) {
         int cell = cellIndices[n];
         buffer.putShort((short)cell);
         if (withSurface) {
            buffer.putShort(surfaceHeights[cell]);
            buffer.put(surfaceCodes[cell]);
            buffer.put(surfaceColors[cell]);
            buffer.put(surfaceLights[cell]);
         }

         buffer.putShort(heights[cell]);
         buffer.put(codes[cell]);
         buffer.put(colors[cell]);
         buffer.put(lights[cell]);
         buffer.put(extras[cell]);
      }

      return buffer.array();
   }

   /**
    * Header with cell size and spans, then spanX*spanZ heights delta-coded in rows of spanX as in
    * encodeSurface, then codes, colors and lights at one byte per cell: 24 + 5 bytes per cell,
    * with no extras section.
    */
   public static byte[] encodeOverview(int originX, int originZ, int cellSize, int spanX, int spanZ,
         int minY, int maxY, short[] heights, byte[] codes, byte[] colors, byte[] lights) {
      int cells = spanX * spanZ;
      ByteBuffer buffer = ByteBuffer.allocate(24 + cells * 5).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) 'L').put((byte) 'M').put((byte) 'O').put((byte) 'V');
      buffer.put((byte) 2).put((byte) 1);
      buffer.putShort((short) cellSize).putShort((short) spanX).putShort((short) spanZ);
      buffer.putInt(originX).putInt(originZ);
      buffer.putShort((short) minY).putShort((short) maxY);
      for (int z = 0; z < spanZ; z++) {
         short prev = 0;
         for (int x = 0; x < spanX; x++) {
            short height = heights[z * spanX + x];
            buffer.putShort((short) (x == 0 ? height : height - prev));
            prev = height;
         }
      }
      buffer.put(codes, 0, cells);
      buffer.put(colors, 0, cells);
      buffer.put(lights, 0, cells);
      return buffer.array();
   }

   /**
    * The try block closes the GZIP stream before the bytes are read, which finishes the deflate
    * data and writes the gzip trailer; reading inside the block would give a truncated stream. The
    * initial capacity is only a size hint.
    */
   public static byte[] gzip(byte[] data) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length / 3 + 64);

      try (GZIPOutputStream gzip = new GZIPOutputStream(bytes, 8192)) {
         gzip.write(data);
      }

      return bytes.toByteArray();
   }
}
