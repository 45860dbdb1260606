// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    public BoundingBox calculateBoundingBox() {
        // An empty container throws NoSuchElementException here, where Minecraft throws
        // IllegalStateException.
        BoundingBox first = pieces.getFirst().getBoundingBox();
        BoundingBox box = new BoundingBox(first.minX(), first.minY(), first.minZ(), first.maxX(), first.maxY(), first.maxZ());
        for (StructurePiece piece : pieces) {
            box.encapsulate(piece.getBoundingBox());
        }
        return box;
    }
}
