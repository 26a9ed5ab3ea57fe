/* Stand-in for Minecraft's SimpleBitStorage: a plain replacement holding only what MineControl calls. */
package net.minecraft.util;

/** Fixed-width values packed into longs, as many whole values per long as fit. */
public class SimpleBitStorage {
    private final int bits, size, perLong;
    private final long[] data;

    public SimpleBitStorage(int bits, int size, long[] data) {
        this.bits = bits;
        this.size = size;
        this.perLong = 64 / bits;
        if (data.length != (size + perLong - 1) / perLong) throw new IllegalArgumentException("Invalid length given for storage");
        this.data = data;
    }

    public int get(int index) {
        int cell = index / perLong, shift = (index - cell * perLong) * bits;
        return (int) (data[cell] >>> shift & (1L << bits) - 1L);
    }
}
