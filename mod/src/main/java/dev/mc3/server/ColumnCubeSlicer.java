/*
 * Copies one section of a finished column into a standalone full-cube record. The copy holds the
 * section's block data, its sky and block light nibbles, the block entities and scheduled ticks
 * whose Y falls in that section, and its post-processing list. slice indexes the column's section
 * arrays by the cube's Y without checking it, so the cube's Y must already lie in the column's
 * section range, which requireConfiguredSectionWithinBounds tests.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.ScheduledTick;

/** The {@code unified} mode's cut of one FULL vanilla column into a FULL cube. Server thread only. */
final class ColumnCubeSlicer {
    private ColumnCubeSlicer() {
    }

    /** Fails when the cube's Y lies outside the inclusive section range. */
    static void requireConfiguredSectionWithinBounds(CubePos position, int minSectionY, int maxSectionY) {
        // Both bounds are inclusive: with sections -4..19, a cube at Y 19 passes and one at Y 20
        // throws.
        if (position.y() < minSectionY || position.y() > maxSectionY) {
            throw new IllegalStateException("Configured cube " + position + " lies outside the column's sections "
                    + minSectionY + ".." + maxSectionY);
        }
    }

    /** Copies the column's section at the cube's Y with its light, block entities, ticks and post-processing. */
    static LayeredChunkGenerator.GeneratedFullCube slice(ServerLevel level, LevelChunk chunk, CubePos position,
            int layerIndex) {
        // Maps the section Y to an index into the column's section and post-processing arrays,
        // counted from the column's lowest section: with a lowest section of -4, Y 0 gives index
        // 4.
        int index = chunk.getSectionIndexFromSectionY(position.y());
        var lightEngine = level.getChunkSource().getLightEngine();
        SectionPos section = SectionPos.of(position.x(), position.y(), position.z());
        // Sky light is read only in dimensions that have it and stays null otherwise; either array
        // can also be null when the engine holds no data for the section.
        byte[] skyLight = level.dimensionType().hasSkyLight()
                ? CubeData.layerData(lightEngine, LightLayer.SKY, section).toLegacyBytes() : null;
        byte[] blockLight = CubeData.layerData(lightEngine, LightLayer.BLOCK, section).toLegacyBytes();

        List<StoredBlockEntity> blockEntities = new ArrayList<>();
        // The column lists block entities for its whole height, so only those whose Y lies in this
        // cube's section are kept, and a null save tag drops the entry.
        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
            if (SectionPos.blockToSectionCoord(pos.getY()) == position.y()) {
                CompoundTag tag = chunk.getBlockEntityNbtForSaving(pos, level.registryAccess());
                if (tag != null) {
                    blockEntities.add(new StoredBlockEntity(pos, tag));
                }
            }
        }
        // Read once so every tick's delay is measured from the same moment.
        long gameTime = level.getGameTime();
        List<StoredTick> blockTicks = new ArrayList<>();
        chunk.getBlockTicks().getAll().forEach(tick -> addTick(blockTicks, tick, position, gameTime));
        List<StoredTick> fluidTicks = new ArrayList<>();
        chunk.getFluidTicks().getAll().forEach(tick -> addTick(fluidTicks, tick, position, gameTime));
        // A section with no post-processing can have a null entry, which becomes an empty list.
        ShortList postProcessing = chunk.getPostProcessing()[index];
        return new LayeredChunkGenerator.GeneratedFullCube(position, layerIndex, chunk.getSection(index).copy(),
                postProcessing == null ? ShortList.of() : postProcessing, skyLight, blockLight,
                blockEntities, blockTicks, fluidTicks, ChunkStatus.FULL);
    }

    private static void addTick(List<StoredTick> ticks, ScheduledTick<?> tick, CubePos position, long gameTime) {
        if (SectionPos.blockToSectionCoord(tick.pos().getY()) == position.y()) {
            // Stores the delay left rather than the absolute trigger time, clamped at zero for
            // overdue ticks: at game time 1000, a trigger at 1005 stores 5 and one at 990 stores
            // 0.
            ticks.add(new StoredTick(tick.type(), tick.pos(), (int) Math.max(0L, tick.triggerTick() - gameTime),
                    tick.priority()));
        }
    }
}
