/*
 * Narrows structure lookups while one cube window of a target column is decorated. Queries for any
 * other column return nothing. Queries for the target column return the provider's starts that
 * reach it, kept only when their bounding box overlaps the window's block rows. The constructor
 * turns the cube rows into inclusive block bounds once.
 */
package dev.mc3.worldgen;

import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * Structure starts for decorating a cube window of one target column: only the target column's
 * decoration places structures, with the starts from {@link CubicStructureStartProvider} that reach
 * the column and the window's cube rows.
 */
public final class CubeStructureManager extends StructureManager {
    private final CubicStructureStartProvider structures;
    private final ChunkPos targetColumn;
    private final int windowMinY;
    private final int windowMaxY;

    public CubeStructureManager(ServerLevel level, WorldOptions worldOptions, @Nullable StructureCheck structureCheck,
                                CubicStructureStartProvider structures, ChunkPos targetColumn,
                                int windowMinCubeY, int windowMaxCubeY) {
        super(level, worldOptions, structureCheck);
        this.structures = structures;
        this.targetColumn = targetColumn;
        this.windowMinY = SectionPos.sectionToBlockCoord(windowMinCubeY);
        // Adding 15 makes the bound the inclusive top block of the highest cube; cube rows 2..3
        // give Y 32..63.
        this.windowMaxY = SectionPos.sectionToBlockCoord(windowMaxCubeY) + 15;
    }

    @Override
    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        // Other columns get an empty list even when a start reaches them, so only the target
        // column's decoration places structures.
        if (sectionPos.x() != targetColumn.x() || sectionPos.z() != targetColumn.z()) {
            return List.of();
        }
        return structures.startsReaching(targetColumn, structure).stream()
                .filter(start -> {
                    BoundingBox bounds = start.getBoundingBox();
                    // Inclusive overlap test: a box spanning Y 60..70 overlaps window 32..63,
                    // because 70 >= 32 and 60 <= 63.
                    return bounds.maxY() >= windowMinY && bounds.minY() <= windowMaxY;
                })
                .toList();
    }
}
