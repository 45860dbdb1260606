// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer (not served): plain, only what mc3 calls (a 16^3 nibble array).
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

/**
 * Stores 4096 four-bit values two per byte, allocating the array lazily.
 */
public class DataLayer {
    public static final int SIZE = 2048;
    private final int defaultValue;
    private byte @Nullable [] data;

    public DataLayer() {
        this(0);
    }

    public DataLayer(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DataLayer(byte[] data) {
        this.defaultValue = 0;
        this.data = data;
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        return get(index(x, y, z));
    }

    private int get(int index) {
        if (data == null) return defaultValue;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int index = index(x, y, z);
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) java.util.Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
        }
        int shift = (index & 1) << 2;
        data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    /**
     * Minecraft's fill sets the default and drops the array; this one allocates a filled array, so
     * isEmpty becomes false and the default stays.
     */
    public void fill(int value) {
        data = new byte[SIZE];
        java.util.Arrays.fill(data, (byte) (value | value << 4));
    }

    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) java.util.Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
        }
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone());
    }

    public boolean isEmpty() {
        return data == null;
    }
}
