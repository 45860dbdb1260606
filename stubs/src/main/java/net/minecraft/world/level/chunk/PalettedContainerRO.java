// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerRO (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    boolean maybeHas(Predicate<T> predicate);

    PalettedContainer<T> copy();

    PalettedContainer<T> recreate();
}
