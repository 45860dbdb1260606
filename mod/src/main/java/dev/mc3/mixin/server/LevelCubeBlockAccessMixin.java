/*
 * Redirects Level's bounds checks, block and fluid reads and the four-argument setBlock in cubic
 * server levels so they address 16-block resident cubes held by LevelCubeRepository instead of
 * column sections. Non-server levels and non-cubic levels keep vanilla behaviour, as do reads made
 * while BandGenerationMutationGuard reports compatibility level access; during such access
 * setBlock is filtered by the guard and then falls through to vanilla. Reads map a position to its
 * cube through a one-entry cache of the last cube coordinates, then take the referenced resident,
 * demanding it from storage only on the server thread for a loaded column. setBlock reproduces
 * vanilla's sequence against the cube: write, lighting, block entity removal, removal and onPlace
 * hooks, block entity reconciliation, saving dirty cubes, then render, neighbour, shape and client
 * updates. A RETURN hook records successful compatibility writes.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.server.CubeBlockAddress;
import dev.mc3.server.CubeBlockEntityUpdates;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;
import dev.mc3.server.WindowedColumnSections;
import dev.mc3.worldgen.band.BandGenerationMutationGuard;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes {@link Level} block access and mutation to resident cubes inside cubic
 * {@link ServerLevel}s. Other {@code Level} instances retain their normal behaviour.
 */
@Mixin(Level.class)
public abstract class LevelCubeBlockAccessMixin {

    /**
     * Per-Level cache of the most recently looked-up cube coordinates and their CubePos, so
     * repeated reads inside one cube reuse the same CubePos instead of building a new one.
     */
    @Unique
    private @Nullable CubeLookup mc3$lastCubeLookup;

    /** Widens the spawnable height range to match the horizontal world limits. */
    @ModifyConstant(method = "isOutsideSpawnableHeight", constant = @Constant(intValue = -20000000))
    private static int mc3$spawnableMinimumMatchesHorizontal(int vanillaMinimum) {
        // Replaces vanilla's fixed floor of -20000000 with the negated horizontal limit; it is
        // static and checks no level, so it applies to every Level, cubic or not.
        return -Level.MAX_LEVEL_SIZE;
    }

    /**
     * Ceiling counterpart of the floor above: the spawnable range becomes symmetric, from
     * -Level.MAX_LEVEL_SIZE to Level.MAX_LEVEL_SIZE.
     */
    @ModifyConstant(method = "isOutsideSpawnableHeight", constant = @Constant(intValue = 20000000))
    private static int mc3$spawnableMaximumMatchesHorizontal(int vanillaMaximum) {
        return Level.MAX_LEVEL_SIZE;
    }

    /**
     * In cubic levels the build height no longer limits the world; legality comes from
     * CubeBlockAddress alone. Other levels return without setting a value, so the vanilla body
     * runs.
     */
    @Inject(method = "isInWorldBounds", at = @At("HEAD"), cancellable = true)
    private void mc3$isInCubicWorldBounds(BlockPos position,
            CallbackInfoReturnable<Boolean> callback) {
        if (mc3$cubicServerLevel() != null) {
            callback.setReturnValue(CubeBlockAddress.isLegal(position));
        }
    }

    /**
     * Uses the same test as isInWorldBounds, so in a cubic level both bounds checks accept exactly
     * the same positions.
     */
    @Inject(method = "isInValidBounds", at = @At("HEAD"), cancellable = true)
    private void mc3$isInCubicValidBounds(BlockPos position,
            CallbackInfoReturnable<Boolean> callback) {
        if (mc3$cubicServerLevel() != null) {
            callback.setReturnValue(CubeBlockAddress.isLegal(position));
        }
    }

    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void mc3$getCubeBlockState(BlockPos position,
            CallbackInfoReturnable<BlockState> callback) {
        ServerLevel level = mc3$cubicServerLevel();
        if (level == null) {
            return;
        }

        // Illegal positions read as VOID_AIR without touching the repository.
        if (!CubeBlockAddress.isLegal(position)) {
            callback.setReturnValue(Blocks.VOID_AIR.defaultBlockState());
            return;
        }

        int x = position.getX();
        int y = position.getY();
        int z = position.getZ();
        // The low four bits give the in-cube coordinate: x = -3 lies in cube x -1 (-3 >> 4) at
        // local 13 (-3 & 15). A cube that is neither referenced nor demandable also reads as
        // VOID_AIR.
        ResidentCube cube = mc3$referencedCube(level, x, y, z);
        callback.setReturnValue(
                cube == null
                        ? Blocks.VOID_AIR.defaultBlockState()
                        : cube.getBlockState(x & 15, y & 15, z & 15));
    }

    /**
     * Mirrors the block-state read: illegal positions and unavailable cubes yield the empty fluid
     * state.
     */
    @Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true)
    private void mc3$getCubeFluidState(BlockPos position,
            CallbackInfoReturnable<FluidState> callback) {
        ServerLevel level = mc3$cubicServerLevel();
        if (level == null) {
            return;
        }

        if (!CubeBlockAddress.isLegal(position)) {
            callback.setReturnValue(Fluids.EMPTY.defaultFluidState());
            return;
        }

        int x = position.getX();
        int y = position.getY();
        int z = position.getZ();
        ResidentCube cube = mc3$referencedCube(level, x, y, z);
        callback.setReturnValue(
                cube == null
                        ? Fluids.EMPTY.defaultFluidState()
                        : cube.getFluidState(x & 15, y & 15, z & 15));
    }

    @Inject(
            method =
                    "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void mc3$setCubeBlock(
            BlockPos position,
            BlockState requestedState,
            int flags,
            int updateLimit,
            CallbackInfoReturnable<Boolean> callback) {
        // Under compatibility access the guard decides alone: a rejected position cancels with
        // false, an allowed one falls through to vanilla setBlock, and a true result there is
        // recorded by the RETURN hook below.
        if (BandGenerationMutationGuard.isCompatibilityLevelAccess()) {
            if (!BandGenerationMutationGuard.canCompatibilityWrite(position)) {
                callback.setReturnValue(false);
            }
            return;
        }
        ServerLevel level = mc3$cubicServerLevel();
        if (level == null) {
            return;
        }
        // Illegal positions, debug levels and any call off the server thread fail with false, so
        // the synchronous demand and every mutation below run only on the server thread.
        if (!CubeBlockAddress.isLegal(position)
                || level.isDebug()
                || !level.getServer().isSameThread()) {
            callback.setReturnValue(false);
            return;
        }

        CubeBlockAddress address = CubeBlockAddress.of(position);
        // An already referenced resident is preferred; only when none exists and the column is
        // loaded is a resident demanded for writing. No repository, an unloaded column or a failed
        // demand all end in false.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube =
                repository == null
                        ? null
                        : repository.getReferencedResidentOrNull(address.cubePos());
        if (cube == null
                && repository != null
                && mc3$demandableColumn(
                        level, address.cubePos().x(), address.cubePos().z())) {
            cube = repository.demandResidentForSynchronousWrite(address.cubePos());
        }
        if (cube == null) {
            callback.setReturnValue(false);
            return;
        }

        // Previous state, section emptiness and block entity are captured before the write because
        // lighting and block entity removal compare against them after the cube has changed; the
        // block entity is fetched only when the old state has one.
        BlockState knownPreviousState =
                cube.getBlockState(
                        address.localX(),
                        address.localY(),
                        address.localZ());
        boolean wasSectionEmpty = cube.hasOnlyAir();
        BlockEntity previousBlockEntity =
                knownPreviousState.hasBlockEntity()
                        ? cube.getBlockEntity(
                                address.localX(),
                                address.localY(),
                                address.localZ(),
                                level,
                                false)
                        : null;

        BlockState previousState =
                cube.setBlockState(
                        address.localX(),
                        address.localY(),
                        address.localZ(),
                        requestedState);
        // Writing an identical state counts as no change and returns false, but the cube is still
        // saved if the call marked it dirty.
        if (previousState == requestedState) {
            if (cube.isDirty()) repository.save(cube);
            callback.setReturnValue(false);
            return;
        }
        // Re-read the stored state: the write only counts if the cube now holds the requested state.
        BlockState appliedState =
                cube.getBlockState(
                        address.localX(),
                        address.localY(),
                        address.localZ());
        // The cube did not end up holding the requested state, so the call reports false after
        // saving any dirtying.
        if (appliedState != requestedState) {
            if (cube.isDirty()) repository.save(cube);
            callback.setReturnValue(false);
            return;
        }
        mc3$notifyLightEngine(
                level,
                cube,
                address,
                position,
                previousState,
                requestedState,
                wasSectionEmpty);

        // The removal result is carried into reconciliation so a block entity removed here is
        // still reported to clients even if no new one appears.
        boolean removedBlockEntity =
                mc3$removeChangedBlockEntity(
                        cube,
                        address,
                        position,
                        previousState,
                        requestedState,
                        previousBlockEntity,
                        flags);
        // False means the removal hooks left a different block in the cell; onPlace was then
        // skipped and the set reports failure.
        if (!mc3$applyVanillaBlockLifecycle(
                level,
                cube,
                address,
                position,
                previousState,
                requestedState,
                flags)) {
            if (cube.isDirty()) repository.save(cube);
            callback.setReturnValue(false);
            return;
        }

        // onPlace may have changed the cell again. Reconciliation runs only while the block type
        // still matches the requested one; otherwise only the earlier removal is carried forward.
        BlockState stateAfterOnPlace =
                cube.getBlockState(
                        address.localX(),
                        address.localY(),
                        address.localZ());
        CubeBlockEntityChange blockEntityChange =
                stateAfterOnPlace.is(requestedState.getBlock())
                        ? mc3$reconcileBlockEntity(
                                level,
                                cube,
                                address,
                                position,
                                requestedState,
                                removedBlockEntity)
                        : new CubeBlockEntityChange(null, removedBlockEntity);
        // Every path that returns after the write saves the cube when dirty, so the repository
        // sees each change that went through.
        if (cube.isDirty()) repository.save(cube);

        // A state replaced during onPlace still counts as success but skips the update effects;
        // clients only hear about a removed block entity here.
        if (stateAfterOnPlace != requestedState) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && blockEntityChange.removed()) {
                CubeBlockEntityUpdates.sendRemoval(level, address);
            }
            callback.setReturnValue(true);
            return;
        }
        // appliedState was read straight after the write and equals requestedState at this point.
        mc3$applyVanillaBlockUpdateEffects(
                level,
                address,
                position,
                previousState,
                appliedState,
                flags,
                updateLimit);
        // Block entity data is sent after the block update: a live block entity is sent as an
        // update, otherwise a removal is sent if one was removed.
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            if (blockEntityChange.current() != null) {
                CubeBlockEntityUpdates.sendUpdate(level, address, blockEntityChange.current());
            } else if (blockEntityChange.removed()) {
                CubeBlockEntityUpdates.sendRemoval(level, address);
            }
        }
        callback.setReturnValue(true);
    }

    @Inject(
            method =
                    "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN"))
    private void mc3$trackCompatibilityGenerationWrite(
            BlockPos position,
            BlockState requestedState,
            int flags,
            int updateLimit,
            CallbackInfoReturnable<Boolean> callback) {
        // Only successful writes made under compatibility access are recorded; because the HEAD
        // hook never returns true in that mode, these come from the vanilla body.
        if (BandGenerationMutationGuard.isCompatibilityLevelAccess()
                && Boolean.TRUE.equals(callback.getReturnValue())) {
            BandGenerationMutationGuard.recordCompatibilityWrite(position);
        }
    }

    /**
     * Nothing happens while the column is not loaded. Placing stone in an all-air cube gives
     * wasSectionEmpty true and isSectionEmpty false, so both the light engine and the chunk cache
     * learn the new emptiness. When light properties differ, windowed sections are installed, the
     * column's sky light sources are updated for that x/z cell, and checkBlock queues relighting.
     */
    private static void mc3$notifyLightEngine(
            ServerLevel level,
            ResidentCube cube,
            CubeBlockAddress address,
            BlockPos position,
            BlockState previousState,
            BlockState newState,
            boolean wasSectionEmpty) {
        CubePos cubePos = address.cubePos();
        LevelChunk column = level.getChunkSource().getChunkNow(cubePos.x(), cubePos.z());
        if (column == null) return;

        boolean isSectionEmpty = cube.hasOnlyAir();
        if (wasSectionEmpty != isSectionEmpty) {
            level.getChunkSource()
                    .getLightEngine()
                    .updateSectionStatus(SectionPos.of(position), isSectionEmpty);
            level.getChunkSource()
                    .onSectionEmptinessChanged(
                            cubePos.x(), cubePos.y(), cubePos.z(), isSectionEmpty);
        }
        if (LightEngine.hasDifferentLightProperties(previousState, newState)) {
            // Install the windowed column sections before the sky light sources inspect the column.
            WindowedColumnSections.installForResident(level, cubePos, cube);
            ChunkSkyLightSources skyLightSources = column.getSkyLightSources();
            if (skyLightSources != null)
                skyLightSources.update(column, address.localX(), position.getY(), address.localZ());
            level.getChunkSource().getLightEngine().checkBlock(position);
        }
    }

    /**
     * Removes the old block entity only when the block type changes, the old state has a block
     * entity and the new state does not keep it. Side effects run unless
     * UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS is set. Returns whether the cube actually removed one.
     */
    private static boolean mc3$removeChangedBlockEntity(
            ResidentCube cube,
            CubeBlockAddress address,
            BlockPos position,
            BlockState previousState,
            BlockState requestedState,
            @Nullable BlockEntity previousBlockEntity,
            int flags) {
        if (!previousState.is(requestedState.getBlock())
                && previousState.hasBlockEntity()
                && !requestedState.shouldChangedStateKeepBlockEntity(previousState)) {
            if (previousBlockEntity != null && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) {
                previousBlockEntity.preRemoveSideEffects(position, previousState);
            }
            return cube.removeBlockEntity(
                    address.localX(), address.localY(), address.localZ());
        }
        return false;
    }

    /**
     * Runs vanilla's removal hook on neighbours, then onPlace. Returns false without calling
     * onPlace when the removal hook left a different block type in the cell.
     */
    private static boolean mc3$applyVanillaBlockLifecycle(
            ServerLevel level,
            ResidentCube cube,
            CubeBlockAddress address,
            BlockPos position,
            BlockState previousState,
            BlockState requestedState,
            int flags) {
        boolean changedBlock = !previousState.is(requestedState.getBlock());
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (mc3$shouldAffectNeighboursAfterRemoval(
                changedBlock, requestedState.getBlock() instanceof BaseRailBlock, flags)) {
            previousState.affectNeighborsAfterRemoval(level, position, movedByPiston);
        }

        BlockState stateAfterRemoval =
                cube.getBlockState(
                        address.localX(),
                        address.localY(),
                        address.localZ());
        if (!stateAfterRemoval.is(requestedState.getBlock())) {
            return false;
        }
        if (mc3$shouldRunOnPlace(flags)) {
            requestedState.onPlace(level, position, previousState, movedByPiston);
        }
        return true;
    }

    /**
     * Example: UPDATE_NEIGHBORS with a changed block gives true; the same block gives false unless
     * the requested block is a rail; a piston move flag stands in for UPDATE_NEIGHBORS.
     */
    private static boolean mc3$shouldAffectNeighboursAfterRemoval(
            boolean changedBlock, boolean rail, int flags) {
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        return (changedBlock || rail)
                && ((flags & Block.UPDATE_NEIGHBORS) != 0 || movedByPiston);
    }

    /**
     * onPlace is suppressed only by UPDATE_SKIP_ON_PLACE.
     */
    private static boolean mc3$shouldRunOnPlace(int flags) {
        return (flags & Block.UPDATE_SKIP_ON_PLACE) == 0;
    }

    /**
     * Ensures the cell holds a block entity valid for the requested state. An invalid one is
     * removed and marks the change as removed, a missing one is created through
     * EntityBlock.newBlockEntity and kept only if the cube accepts it, and a surviving one gets
     * its cached state updated. Returns the resulting block entity (or null) and whether any
     * removal happened.
     */
    private static CubeBlockEntityChange mc3$reconcileBlockEntity(
            ServerLevel level,
            ResidentCube cube,
            CubeBlockAddress address,
            BlockPos position,
            BlockState appliedState,
            boolean removedBlockEntity) {
        boolean removed = removedBlockEntity;
        if (!appliedState.hasBlockEntity()) {
            return new CubeBlockEntityChange(null, removed);
        }

        BlockEntity current =
                cube.getBlockEntity(
                        address.localX(),
                        address.localY(),
                        address.localZ(),
                        level,
                        false);
        if (current != null && !current.isValidBlockState(appliedState)) {
            removed |=
                    cube.removeBlockEntity(
                            address.localX(),
                            address.localY(),
                            address.localZ());
            current = null;
        }
        // Blocks whose state reports a block entity but which are not EntityBlock get none, and
        // current stays null.
        if (current == null && appliedState.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(position, appliedState);
            if (created != null
                    && cube.setBlockEntity(
                            address.localX(),
                            address.localY(),
                            address.localZ(),
                            created,
                            level)) {
                current = created;
            }
        } else if (current != null && current.getBlockState() != appliedState) {
            cube.updateBlockEntityState(
                    address.localX(),
                    address.localY(),
                    address.localZ(),
                    appliedState);
        }
        return new CubeBlockEntityChange(current, removed);
    }

    /**
     * Follows vanilla's post-set order: render dirtiness, client broadcast, neighbour updates with
     * the previous block, comparator output for analog blocks, then shape updates.
     */
    private static void mc3$applyVanillaBlockUpdateEffects(
            ServerLevel level,
            CubeBlockAddress address,
            BlockPos position,
            BlockState previousState,
            BlockState appliedState,
            int flags,
            int updateLimit) {
        level.setBlocksDirty(position, previousState, appliedState);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            mc3$broadcastCubeBlockUpdate(level, address, position, appliedState);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            level.updateNeighborsAt(position, previousState.getBlock());
            if (appliedState.hasAnalogOutputSignal()) {
                level.updateNeighbourForOutputSignal(position, appliedState.getBlock());
            }
        }
        // Shape updates are skipped for UPDATE_KNOWN_SHAPE or an exhausted budget; otherwise each
        // call gets one less, e.g. updateLimit 512 passes 511, and neighbour flags lose
        // UPDATE_NEIGHBORS and UPDATE_SUPPRESS_DROPS.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && updateLimit > 0) {
            int neighbourFlags =
                    flags & ~Block.UPDATE_NEIGHBORS & ~Block.UPDATE_SUPPRESS_DROPS;
            previousState.updateIndirectNeighbourShapes(
                    level, position, neighbourFlags, updateLimit - 1);
            appliedState.updateNeighbourShapes(level, position, neighbourFlags, updateLimit - 1);
            appliedState.updateIndirectNeighbourShapes(
                    level, position, neighbourFlags, updateLimit - 1);
        }
    }

    private @Nullable ResidentCube mc3$referencedCube(ServerLevel level, int x, int y, int z) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return null;
        }
        // Arithmetic shift floors toward negative infinity: y = -1 falls in cube y -1 and y = 16
        // in cube y 1.
        int cubeX = x >> 4, cubeY = y >> 4, cubeZ = z >> 4;
        CubeLookup lookup = mc3$lastCubeLookup;
        if (lookup == null
                || lookup.cubeX() != cubeX
                || lookup.cubeY() != cubeY
                || lookup.cubeZ() != cubeZ) {
            lookup = new CubeLookup(cubeX, cubeY, cubeZ, CubePos.of(cubeX, cubeY, cubeZ));
            mc3$lastCubeLookup = lookup;
        }
        ResidentCube cube = repository.getReferencedResidentOrNull(lookup.cubePos());
        // Absent cubes are loaded from storage only on the server thread for a loaded column;
        // other threads get null, which the callers read as void air or an empty fluid.
        if (cube == null && mc3$demandableColumn(level, cubeX, cubeZ)) {
            cube = repository.demandStoredResidentForSynchronousRead(lookup.cubePos());
        }
        return cube;
    }

    private static boolean mc3$demandableColumn(ServerLevel level, int cubeX, int cubeZ) {
        // Both conditions must hold: server thread and a loaded column at the cube's x/z.
        return level.getServer().isSameThread() && level.hasChunk(cubeX, cubeZ);
    }

    private static void mc3$broadcastCubeBlockUpdate(
            ServerLevel level, CubeBlockAddress address, BlockPos position, BlockState state) {
        ServerChunkCache chunkSource = level.getChunkSource();
        CubePos cubePos = address.cubePos();
        // In a ticking column the vanilla blockChanged path delivers the update.
        if (chunkSource.isPositionTicking(ChunkPos.pack(cubePos.x(), cubePos.z()))) {
            chunkSource.blockChanged(position);
            return;
        }

        // A state without a registry id (-1) throws rather than sending an invalid id.
        int stateId = Block.BLOCK_STATE_REGISTRY.getId(state);
        if (stateId < 0) {
            throw new IllegalStateException(
                    "Unregistered block state in cube " + address.cubePos() + ": " + state);
        }
        CubeBlockUpdatesPayload payload =
                new CubeBlockUpdatesPayload(
                        address.cubePos(),
                        List.of(
                                new CubeBlockUpdatesPayload.BlockUpdate(
                                        CubePos.packLocal(
                                                address.localX(),
                                                address.localY(),
                                                address.localZ()),
                                        stateId)));
        // Otherwise a single-entry payload goes directly to each player that CubeTracker reports
        // ready for incremental updates of this cube.
        for (ServerPlayer player : level.players()) {
            if (CubeTracker.isReadyForIncrementalUpdates(player, level, address.cubePos())) {
                Mc3Networking.sendCubeBlockUpdates(player, payload);
            }
        }
    }

    /**
     * Null selects the vanilla path: for non-server levels, non-cubic levels and any call made
     * under compatibility access.
     */
    private @Nullable ServerLevel mc3$cubicServerLevel() {
        Level level = (Level) (Object) this;
        if (!BandGenerationMutationGuard.isCompatibilityLevelAccess()
                && level instanceof ServerLevel serverLevel
                && Cubic.isCubic(serverLevel)) {
            return serverLevel;
        }
        return null;
    }

    /**
     * Cube coordinates are kept beside the CubePos so the cache can be compared without calling
     * CubePos accessors.
     */
    private record CubeLookup(int cubeX, int cubeY, int cubeZ, CubePos cubePos) {}

    /**
     * current is the block entity left in the cell, or null; removed tells whether one was removed
     * along the way, which selects the removal packet.
     */
    private record CubeBlockEntityChange(@Nullable BlockEntity current, boolean removed) {}
}
