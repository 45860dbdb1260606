// Stand-in for Minecraft's net.minecraft.world.level.StructureManager (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.StructureAccess;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.jspecify.annotations.Nullable;

/** Structure starts live in the chunks (StructureAccess); references name the chunks holding the starts. */
public class StructureManager {
    private final LevelAccessor level;
    private final WorldOptions worldOptions;
    private final @Nullable StructureCheck structureCheck;

    public StructureManager(LevelAccessor level, WorldOptions worldOptions, @Nullable StructureCheck structureCheck) {
        this.level = level;
        this.worldOptions = worldOptions;
        this.structureCheck = structureCheck;
    }

    /**
     * Any region is accepted here, while Minecraft throws when the region's level is not this
     * manager's level.
     */
    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        return new StructureManager(region, worldOptions, structureCheck);
    }

    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        LongSet references = level.getChunk(sectionPos.x(), sectionPos.z()).getReferencesForStructure(structure);
        List<StructureStart> starts = new ArrayList<>();
        for (long packed : references) {
            StructureStart start = getStartForStructure(SectionPos.of(ChunkPos.getX(packed), sectionPos.y(), ChunkPos.getZ(packed)),
                    structure, level.getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
            if (start != null && start.isValid()) {
                starts.add(start);
            }
        }
        return starts;
    }

    public @Nullable StructureStart getStartForStructure(SectionPos sectionPos, Structure structure, StructureAccess access) {
        return access.getStartForStructure(structure);
    }

    public void setStartForStructure(SectionPos sectionPos, Structure structure, StructureStart start, StructureAccess access) {
        access.setStartForStructure(structure, start);
    }

    public void addReferenceForStructure(SectionPos sectionPos, Structure structure, long reference, StructureAccess access) {
        access.addReferenceForStructure(structure, reference);
    }

    public boolean shouldGenerateStructures() {
        return worldOptions.generateStructures();
    }

    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        SectionPos section = SectionPos.of(pos);
        Map<Structure, LongSet> result = new HashMap<>();
        level.getChunk(section.x(), section.z()).getAllReferences().forEach((structure, references) -> {
            // Keeps only structures with a start box containing pos, while Minecraft returns all
            // the chunk's references unfiltered.
            if (startsForStructure(section, structure).stream().anyMatch(start -> start.getBoundingBox().isInside(pos))) {
                result.put(structure, references);
            }
        });
        return result;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }
}
