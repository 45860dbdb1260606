package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import net.minecraft.world.level.LightLayer;

/**
 * The section changes accumulated since the last drain:
 *
 * <ul>
 *     <li>block-state changes, as packed local cell positions grouped by cube Y,</li>
 *     <li>block-light and sky-light changes as per-layer cube-Y sets.</li>
 * </ul>
 *
 * <p>Not synchronised.
 */
public final class SparseSectionChanges {

    /** Packed local cell positions per changed cube section, keyed by cube Y. */
    private Int2ObjectMap<ShortSet> blockChanges = new Int2ObjectOpenHashMap<>();
    private final IntSet blockLightChanges = new IntOpenHashSet();
    private final IntSet skyLightChanges = new IntOpenHashSet();

    /** Returns {@code true} when this is the first pending block change since the last drain. */
    public boolean addBlock(int sectionY, short packedLocal) {
        // Emptiness is checked before the add, so only the first block change after a drain
        // returns true. Later calls return false, even for a new section.
        boolean firstPendingSection = this.blockChanges.isEmpty();
        // Repeated positions collapse in the set.
        this.blockChanges.computeIfAbsent(sectionY, ignored -> new ShortOpenHashSet()).add(packedLocal);
        return firstPendingSection;
    }

    /** Returns {@code true} only when this call adds a previously absent changed-light cube section. */
    public boolean addLight(LightLayer layer, int sectionY) {
        // Section Y values that CubePos.isCubeCoordinate rejects are dropped and report false.
        if (!CubePos.isCubeCoordinate(sectionY)) {
            return false;
        }
        return this.lightChanges(layer).add(sectionY);
    }

    public boolean hasBlockChanges() {
        return !this.blockChanges.isEmpty();
    }

    public boolean hasChanges() {
        return this.hasBlockChanges() || !this.blockLightChanges.isEmpty() || !this.skyLightChanges.isEmpty();
    }

    /** Hands the pending block changes to the caller and starts a fresh map. */
    public Int2ObjectMap<ShortSet> drainBlocks() {
        // Swaps in a fresh map instead of clearing, because the caller keeps the returned map.
        Int2ObjectMap<ShortSet> drained = this.blockChanges;
        this.blockChanges = new Int2ObjectOpenHashMap<>();
        return drained;
    }

    /** Returns the cube Y of every section with a pending light change of either layer, and clears both sets. */
    public IntSet drainLightSections() {
        // Copies before clearing; a cube Y changed in both layers appears once.
        IntSet drained = new IntOpenHashSet(this.blockLightChanges);
        drained.addAll(this.skyLightChanges);
        this.blockLightChanges.clear();
        this.skyLightChanges.clear();
        return drained;
    }

    private IntSet lightChanges(LightLayer layer) {
        // Any layer other than SKY is recorded as block light.
        return layer == LightLayer.SKY ? this.skyLightChanges : this.blockLightChanges;
    }
}
