// Stand-in for Minecraft's net.minecraft.world.level.chunk.StructureAccess (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Map;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.jetbrains.annotations.Nullable;

public interface StructureAccess {
    @Nullable StructureStart getStartForStructure(Structure structure);

    void setStartForStructure(Structure structure, StructureStart start);

    LongSet getReferencesForStructure(Structure structure);

    void addReferenceForStructure(Structure structure, long reference);

    Map<Structure, LongSet> getAllReferences();

    void setAllReferences(Map<Structure, LongSet> references);
}
