// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer (not served): plain array, no palette compression.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Holds a cube of values indexed with x fastest, then z, then y.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int sizeBits;
    private final T initial;
    private final Object[] values;

    /** A cube of (1 << sizeBits)^3 values: 4 bits for block states, 2 for biomes. */
    public PalettedContainer(int sizeBits, T initial) {
        this.sizeBits = sizeBits;
        this.initial = initial;
        this.values = new Object[1 << 3 * sizeBits];
        Arrays.fill(values, initial);
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this.sizeBits = other.sizeBits;
        this.initial = other.initial;
        this.values = other.values.clone();
    }

    private int index(int x, int y, int z) {
        return (y << sizeBits | z) << sizeBits | x;
    }

    public int size() {
        return 1 << sizeBits;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public synchronized T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @SuppressWarnings("unchecked")
    public T getAndSetUnchecked(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    public void set(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    public void acquire() {
    }

    public void release() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getAll(Consumer<T> consumer) {
        for (Object value : values) consumer.accept((T) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        // Exact here, since the stored values are tested rather than palette entries.
        for (Object value : values) {
            if (predicate.test((T) value)) return true;
        }
        return false;
    }

    @Override
    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(this);
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(sizeBits, initial);
    }
}
