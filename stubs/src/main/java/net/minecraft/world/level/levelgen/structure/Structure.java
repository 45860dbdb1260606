// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    private final HolderSet<Biome> biomes;
    private final GenerationStep.Decoration step;

    protected Structure(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
        this.biomes = biomes;
        this.step = step;
    }

    public HolderSet<Biome> biomes() {
        return biomes;
    }

    public GenerationStep.Decoration step() {
        return step;
    }

    public StructureStart generate(Holder<Structure> self, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                                   ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
                                   StructureTemplateManager templateManager, long seed, ChunkPos chunkPos, int references,
                                   LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState,
                templateManager, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            List<StructurePiece> pieces = new ArrayList<>();
            stub.get().generator().accept(pieces);
            if (!pieces.isEmpty()) {
                return new StructureStart(this, chunkPos, references, new PiecesContainer(List.copyOf(pieces)));
            }
        }
        return StructureStart.INVALID_START;
    }

    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> {
            BlockPos pos = stub.position();
            return context.validBiome().test(context.biomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                    QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), context.randomState().sampler()));
        });
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                           RandomSource random, BoundingBox box, ChunkPos chunkPos, PiecesContainer pieces) {
    }

    /**
     * Minecraft's GenerationContext also carries a WorldgenRandom seeded from the world seed and
     * chunk position; this stub's record has no random.
     */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {
    }

    /** Where a structure starts and how its pieces are laid out. */
    public record GenerationStub(BlockPos position, Consumer<List<StructurePiece>> generator) {
    }
}
