// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Wraps 16^3 block states and 4^3 biomes with counts of non-air and fluid blocks, but keeps no
 * count of randomly ticking ones.
 */
public class LevelChunkSection {
    public static final int SECTION_WIDTH = 16;
    public static final int SECTION_HEIGHT = 16;
    public static final int SECTION_SIZE = 4096;
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    private short nonEmptyBlockCount;
    private short fluidCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return states.get(x, y, z).getFluidState();
    }

    /**
     * Empty, where Minecraft acquires the block-state container's thread check.
     */
    public void acquire() {
    }

    public void release() {
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        BlockState old = lock ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!old.getFluidState().isEmpty()) fluidCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        if (!state.getFluidState().isEmpty()) fluidCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    /**
     * Always false, so random ticks never reach this section; Minecraft answers from its ticking
     * block and fluid counts.
     */
    public boolean isRandomlyTicking() {
        return false;
    }

    public void recalcBlockCounts() {
        short blocks = 0;
        short fluids = 0;
        for (int i = 0; i < SECTION_SIZE; i++) {
            BlockState state = states.get(i & 15, i >> 8, i >> 4 & 15);
            if (!state.isAir()) blocks++;
            if (!state.getFluidState().isEmpty()) fluids++;
        }
        nonEmptyBlockCount = blocks;
        fluidCount = fluids;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biomes.get(quartX, quartY, quartZ);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        PalettedContainer<Holder<Biome>> filled = biomes.recreate();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) filled.getAndSetUnchecked(x, y, z, resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
            }
        }
        biomes = filled;
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
