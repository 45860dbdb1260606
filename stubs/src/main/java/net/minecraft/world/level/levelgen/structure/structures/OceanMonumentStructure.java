// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Monument layout is not modelled by the stand-in: it never finds a generation point. */
public class OceanMonumentStructure extends Structure {
    public OceanMonumentStructure(HolderSet<Biome> biomes) {
        super(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        return Optional.empty();
    }
}
