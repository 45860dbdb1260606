// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import org.jspecify.annotations.Nullable;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    private final @Nullable Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieces;
    private int references;
    private @Nullable BoundingBox cachedBoundingBox;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces.pieces();
    }

    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            // This stub caches the raw union of the piece boxes; Minecraft passes it through the
            // structure's adjustBoundingBox, which grows it for terrain-adapting structures.
            cachedBoundingBox = pieces.calculateBoundingBox();
        }
        return cachedBoundingBox;
    }

    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.pieces().getFirst().getBoundingBox();
        BlockPos reference = new BlockPos(first.getCenter().getX(), first.minY(), first.getCenter().getZ());
        for (StructurePiece piece : pieces.pieces()) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunkPos, reference);
            }
        }
        structure.afterPlace(level, structureManager, generator, random, box, chunkPos, pieces);
    }

    public int getReferences() {
        return references;
    }

    public void addReference() {
        references++;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }
}
