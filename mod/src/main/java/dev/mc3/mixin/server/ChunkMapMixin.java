/*
 * Changes vanilla's ChunkMap in two ways. When it is built with a LayeredChunkGenerator, the
 * random state is swapped for the one the generator builds for its layers, and the structure state
 * is rebuilt from it. Every ChunkStorage.write call inside ChunkMap is also redirected. A column
 * that ChunkSaveBackpressure reports as covered by cubes is written as an empty proto chunk that
 * keeps only its position and persisted status. The number of those stubs is exposed through the
 * Stats interface.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.ChunkSaveBackpressure;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkStorage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives a layered level its per-layer random states where the level's own is made; stubs covered column saves. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin implements ChunkSaveBackpressure.Stats {
    @Shadow
    @Final
    private ServerLevel level;
    @Shadow
    @Final
    @Mutable
    private RandomState randomState;
    @Shadow
    @Final
    @Mutable
    private ChunkGeneratorStructureState generatorState;
    @Shadow
    @Final
    private PalettedContainerFactory containerFactory;
    /**
     * Grows by one for each stub write since this ChunkMap was built; it is only read through
     * Stats.
     */
    @Unique
    private long mc3$shedColumnStores;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void mc3$initLayerStates(ServerLevel level, ChunkGenerator generator, Path storageFolder, int viewDistance,
            CallbackInfo callback) {
        if (generator instanceof LayeredChunkGenerator layered) {
            // This has to come before the next assignment, because the structure state is built
            // from this random state.
            randomState = layered.initLayerStates(level.registryAccess().lookupOrThrow(Registries.NOISE),
                    level.getSeed(), containerFactory);
            generatorState = generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                    randomState, level.getSeed());
        }
    }

    /**
     * The wildcard method catches every call site in ChunkMap that writes a column.
     */
    @Redirect(method = "*", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkStorage;write(Lnet/minecraft/world/level/chunk/ChunkAccess;)V"))
    private void mc3$stubCoveredColumn(ChunkStorage storage, ChunkAccess column) {
        if (!ChunkSaveBackpressure.isCoveredByCubes(level, column)) {
            storage.write(column);
            return;
        }
        // A fresh proto chunk carries none of the column's sections or block data.
        ProtoChunk stub = new ProtoChunk(column.getPos(), UpgradeData.EMPTY, level, containerFactory, null);
        // The stub keeps the column's persisted status, so the stored entry still records how far
        // the column got.
        stub.setPersistedStatus(column.getPersistedStatus());
        storage.write(stub);
        // Only stubs are counted; full writes return before this line.
        mc3$shedColumnStores++;
    }

    @Override
    public long mc3$shedColumnStores() {
        return mc3$shedColumnStores;
    }
}
