/*
 * Keeps one cube in memory and carries it between the store, terrain generation, the live server
 * level and clients. The static factories build it clean from storage (version 0, tick base
 * unknown, biome names pending) or dirty from generation (version 1, ticks counted from the given
 * game time). Every persisted change goes through the monitor and bumps the mutation version; a
 * writer takes saveSnapshot, writes it, then passes the snapshot's version to markPersisted.
 * Between activateBlockEntities and deactivateBlockEntities, block entities are live in the level
 * and the cube's ticks are handed to its tick lists. importGeneratedDecorationSlice fills Y rows
 * one slice at a time, tracked as bits in decoratedRows.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jetbrains.annotations.Nullable;

/**
 * One loaded cube: its section (blocks, fluids, biomes), block entities, scheduled ticks,
 * post-processing, sky and block light, status and terrain provenance.
 *
 * <p>Writes come from the server thread and take the cube's monitor, as do snapshots taken on
 * other threads; block and fluid reads do not lock. Every persisted change bumps the mutation
 * version; the cube is dirty until a snapshot of the latest version is persisted. Player changes
 * turn generated-only provenance into {@link CubeTerrainProvenance.Kind#PLAYER_MUTATED}. While
 * referenced, block entities live in the level with tickers and the cube's ticks are scheduled
 * there; loaded block entities stay NBT until then.
 */
public final class ResidentCube {
    /**
     * Marks a tick base not yet known: stored delays are left as they are until scheduleTicks
     * fixes the base at the current game time.
     */
    private static final long UNKNOWN_TICK_BASE = Long.MIN_VALUE;
    /**
     * One bit per local Y row 0..15; a decoratedRows mask equal to this means every row is
     * decorated.
     */
    private static final int ALL_ROWS = 0xFFFF;

    private final CubePos position;
    private final LevelChunkSection section;
    // By packed local position: instantiated block entities, and stored NBT not instantiated yet.
    private final Map<Short, BlockEntity> blockEntities = new HashMap<>();
    /**
     * The code keeps a key in at most one of the two maps: every path that installs a live block
     * entity first removes or clears its pending tag.
     */
    private final Map<Short, CompoundTag> pendingBlockEntities = new HashMap<>();
    /**
     * The ticker handed to the level for each key; replacing or stopping one flags the old ticker
     * removed so the level skips it.
     */
    private final Map<Short, Ticker<?>> tickers = new HashMap<>();
    /**
     * Delays count from tickBase; ticks stay listed after scheduling until dropDeliveredTicks
     * finds them due.
     */
    private final List<StoredTick> blockTicks;
    private final List<StoredTick> fluidTicks;
    // Offsets packed like vanilla post-processing lists: x | y << 4 | z << 8.
    private final ShortArrayList postProcessing;
    /**
     * Nibble layers of 4096 cells indexed y << 8 | z << 4 | x, so each Y row spans 128 bytes; null
     * while the cube holds no light.
     */
    private byte @Nullable [] skyLight;
    private byte @Nullable [] blockLight;
    /**
     * Set by generatedFull, by any refreshEngineLight call, and when the last decoration slice
     * arrives with light.
     */
    private boolean authoritativeLight;
    private final ChunkStatus status;
    private CubeTerrainProvenance provenance;
    // Stored biome names not yet applied to the section; applied once registries are at hand.
    private StoredCube.@Nullable Biomes unresolvedBiomes;
    // Game time tick delays count from; ticksScheduled once they were handed to the live level.
    private long tickBase;
    /**
     * While true, ticks due by the current time are taken as run by the level, so they are dropped
     * or left out of snapshots.
     */
    private boolean ticksScheduled;
    // Local Y rows filled by decoration (all of them once FULL).
    private int decoratedRows;
    /**
     * Non-null only between activateBlockEntities and deactivateBlockEntities; install and
     * updateBlockEntityState register tickers only while it is set.
     */
    @Nullable
    private ServerLevel activeLevel;
    /**
     * The cube is clean when this equals persistedVersion.
     */
    private long mutationVersion;
    private long persistedVersion;

    private ResidentCube(CubePos position, LevelChunkSection section, ChunkStatus status,
            CubeTerrainProvenance provenance, short[] postProcessing, byte @Nullable [] skyLight,
            byte @Nullable [] blockLight, boolean authoritativeLight, List<StoredBlockEntity> blockEntities,
            List<StoredTick> blockTicks, List<StoredTick> fluidTicks, long tickBase, int decoratedRows) {
        this.position = position;
        this.section = section;
        this.status = status;
        this.provenance = provenance;
        // Both the post-processing list and the light arrays are copied, so later changes to the
        // caller's arrays do not reach the cube.
        this.postProcessing = new ShortArrayList(postProcessing);
        this.skyLight = StoredCube.requireLight(clone(skyLight));
        this.blockLight = StoredCube.requireLight(clone(blockLight));
        this.authoritativeLight = authoritativeLight;
        // Stored block entities stay NBT until a level is at hand to instantiate them.
        for (StoredBlockEntity blockEntity : blockEntities) {
            pendingBlockEntities.put(key(blockEntity.pos()), blockEntity.tag());
        }
        this.blockTicks = new ArrayList<>(blockTicks);
        this.fluidTicks = new ArrayList<>(fluidTicks);
        this.tickBase = tickBase;
        // A FULL cube counts as fully decorated whatever row mask was passed in.
        this.decoratedRows = status == ChunkStatus.FULL ? ALL_ROWS : decoratedRows;
    }

    /** A clean resident from the store; {@code section} holds the stored blocks. */
    public static ResidentCube loaded(StoredCube stored, LevelChunkSection section) {
        // Both versions start at 0, so the cube is clean; the tick base stays unknown until the
        // first activation.
        ResidentCube cube = new ResidentCube(stored.position(), section, stored.status(), stored.terrainProvenance(),
                stored.postProcessing(), stored.skyLight(), stored.blockLight(), stored.authoritativeLight(),
                stored.blockEntities(), stored.blockTicks(), stored.fluidTicks(), UNKNOWN_TICK_BASE, stored.decoratedRows());
        // Biome names are applied only when resolveBiomes receives a registry provider.
        cube.unresolvedBiomes = stored.biomes();
        return cube;
    }

    /** A dirty resident from a terrain result, without light. */
    public static ResidentCube generated(LayeredChunkGenerator.GeneratedNoiseCube result,
            CubeTerrainProvenance provenance, long gameTime) {
        // The section is copied so the cube owns it; version 1 against persisted 0 makes the cube
        // dirty until written.
        ResidentCube cube = new ResidentCube(result.position(), result.section().copy(), result.status(), provenance,
                result.postProcessing().toShortArray(), null, null, false, List.of(), List.of(), List.of(), gameTime, 0);
        cube.mutationVersion = 1;
        return cube;
    }

    /** A dirty resident from a FULL result; its tick delays count from {@code gameTime}. */
    public static ResidentCube generatedFull(LayeredChunkGenerator.GeneratedFullCube result,
            CubeTerrainProvenance provenance, long gameTime) {
        // Light from a FULL result counts as authoritative straight away.
        ResidentCube cube = new ResidentCube(result.position(), result.section().copy(), result.status(), provenance,
                result.postProcessing().toShortArray(), result.skyLight(), result.blockLight(), true,
                result.blockEntities(), result.blockTicks(), result.fluidTicks(), gameTime, 0);
        cube.mutationVersion = 1;
        return cube;
    }

    public CubePos position() {
        return position;
    }

    public BlockState getBlockState(int localX, int localY, int localZ) {
        return section.getBlockState(localX, localY, localZ);
    }

    public FluidState getFluidState(int localX, int localY, int localZ) {
        return section.getFluidState(localX, localY, localZ);
    }

    public boolean hasOnlyAir() {
        return section.hasOnlyAir();
    }

    public ChunkStatus status() {
        return status;
    }

    public synchronized CubeTerrainProvenance terrainProvenance() {
        return provenance;
    }

    /** Whether the light layers come from a FULL pipeline or the light engine. */
    public synchronized boolean hasAuthoritativeLight() {
        return authoritativeLight;
    }

    /** Stored sky light at a local cell, or -1 while the cube holds none. */
    public synchronized int getSkyLight(int localX, int localY, int localZ) {
        if (skyLight == null) {
            return -1;
        }
        // Example: local (3, 2, 5) gives index 512 + 80 + 3 = 595, read from byte 297; the index
        // is odd, so the nibble is the high one.
        int index = localY << 8 | localZ << 4 | localX;
        return skyLight[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public synchronized boolean isRuntimePublished() {
        return decoratedRows == ALL_ROWS; // FULL cubes hold every row
    }

    public synchronized boolean isDirty() {
        return mutationVersion != persistedVersion;
    }

    public synchronized void markDirty() {
        mutationVersion++;
    }

    /** Records that the snapshot of {@code version} is on disk; clean unless mutated since. */
    public synchronized void markPersisted(long version) {
        // Taking the maximum keeps a late write of an older snapshot from rolling the mark back:
        // with versions 7 then 5 written, it stays 7.
        persistedVersion = Math.max(persistedVersion, version);
    }

    /** Sets a block and returns the previous state; a change is a player mutation. */
    public synchronized BlockState setBlockState(int localX, int localY, int localZ, BlockState state) {
        BlockState previous = section.setBlockState(localX, localY, localZ, state, false);
        // Identity comparison works because block states are shared instances; writing the same
        // state changes neither provenance nor version.
        if (previous != state) {
            markPlayerMutation();
        }
        return previous;
    }

    @Nullable
    public synchronized BlockEntity getBlockEntity(int localX, int localY, int localZ, ServerLevel level,
            boolean create) {
        short key = CubePos.packLocal(localX, localY, localZ);
        BlockEntity blockEntity = blockEntities.get(key);
        if (blockEntity != null) {
            return blockEntity;
        }
        // A pending tag is instantiated lazily on first access and leaves the pending map either
        // way.
        CompoundTag pending = pendingBlockEntities.remove(key);
        if (pending != null) {
            blockEntity = instantiate(key, pending, level);
            // Null when the block there no longer hosts a block entity; the dropped tag changes
            // persisted state, but not provenance.
            if (blockEntity == null) {
                mutationVersion++;
            }
        } else if (create && getBlockState(localX, localY, localZ).getBlock() instanceof EntityBlock block) {
            blockEntity = block.newBlockEntity(position.blockAt(key), getBlockState(localX, localY, localZ));
            if (blockEntity != null) {
                blockEntity.setLevel(level);
                mutationVersion++;
            }
        }
        if (blockEntity != null) {
            // Install also registers a ticker when the cube is active.
            install(key, blockEntity);
        }
        return blockEntity;
    }

    /** Installs a block entity where the block hosts one; a player mutation. */
    public synchronized boolean setBlockEntity(int localX, int localY, int localZ, BlockEntity blockEntity,
            ServerLevel level) {
        // Refused without any change when the block cannot host a block entity.
        if (!getBlockState(localX, localY, localZ).hasBlockEntity()) {
            return false;
        }
        short key = CubePos.packLocal(localX, localY, localZ);
        pendingBlockEntities.remove(key);
        BlockEntity previous = blockEntities.remove(key);
        // The same object set again is not retired, since it is installed right back.
        if (previous != null && previous != blockEntity) {
            retire(key, previous);
        }
        blockEntity.setLevel(level);
        // Clears the removed flag so an entity retired earlier can tick again.
        blockEntity.clearRemoved();
        install(key, blockEntity);
        markPlayerMutation();
        return true;
    }

    public synchronized boolean removeBlockEntity(int localX, int localY, int localZ) {
        short key = CubePos.packLocal(localX, localY, localZ);
        CompoundTag pending = pendingBlockEntities.remove(key);
        BlockEntity live = blockEntities.remove(key);
        if (live != null) {
            retire(key, live);
        }
        // Nothing was there, so the version and provenance stay as they are.
        if (pending == null && live == null) {
            return false;
        }
        markPlayerMutation();
        return true;
    }

    public synchronized boolean updateBlockEntityState(int localX, int localY, int localZ, BlockState state) {
        short key = CubePos.packLocal(localX, localY, localZ);
        BlockEntity blockEntity = blockEntities.get(key);
        if (blockEntity == null) {
            return false;
        }
        blockEntity.setBlockState(state);
        // A block entity's ticker is chosen from its block state, so a state change needs a fresh
        // ticker.
        if (activeLevel != null) {
            registerTicker(key, blockEntity, activeLevel);
        }
        // Counts as a persisted change but not as a player mutation.
        mutationVersion++;
        return true;
    }

    /** A block entity's contents changed; a player mutation. */
    public synchronized boolean markBlockEntityDirty(int localX, int localY, int localZ) {
        short key = CubePos.packLocal(localX, localY, localZ);
        // A pending tag counts too, so a change before instantiation still marks the cube
        // player-mutated.
        if (!blockEntities.containsKey(key) && !pendingBlockEntities.containsKey(key)) {
            return false;
        }
        markPlayerMutation();
        return true;
    }

    /**
     * Instantiates the block entities in the level with their tickers and schedules the cube's ticks
     * there. Returns true when stored block entities had to be dropped (persisted state changed).
     */
    public synchronized boolean activateBlockEntities(ServerLevel level) {
        activeLevel = level;
        // Activation is one point where a registry provider is available for stored biome names.
        resolveBiomes(level.registryAccess());
        boolean changed = false;
        // Entities made live through getBlockEntity while inactive get the level and their tickers
        // here.
        for (Map.Entry<Short, BlockEntity> entry : blockEntities.entrySet()) {
            entry.getValue().setLevel(level);
            registerTicker(entry.getKey(), entry.getValue(), level);
        }
        // Tags that fail to instantiate are dropped; the pending map is cleared after the loop in
        // both cases.
        for (Map.Entry<Short, CompoundTag> entry : List.copyOf(pendingBlockEntities.entrySet())) {
            BlockEntity blockEntity = instantiate(entry.getKey(), entry.getValue(), level);
            if (blockEntity == null) {
                changed = true;
            } else {
                install(entry.getKey(), blockEntity);
            }
        }
        pendingBlockEntities.clear();
        // Ticks are handed over after the block entities exist in the level.
        scheduleTicks(level);
        if (changed) {
            mutationVersion++;
        }
        return changed;
    }

    /** Detaches block entities from the level: they return to NBT and their tickers stop. */
    public synchronized void deactivateBlockEntities() {
        // An inactive cube returns at once, so a second call does nothing.
        ServerLevel level = activeLevel;
        if (level == null) {
            return;
        }
        for (Map.Entry<Short, BlockEntity> entry : blockEntities.entrySet()) {
            // Each entity is saved before it is marked removed, so its latest contents become the
            // pending tag.
            pendingBlockEntities.put(entry.getKey(), entry.getValue().saveWithFullMetadata(level.registryAccess()));
            entry.getValue().setRemoved();
        }
        blockEntities.clear();
        // Flagging every ticker stops the level's copies; the ticks lists and ticksScheduled stay
        // as they are.
        tickers.values().forEach(ticker -> ticker.removed = true);
        tickers.clear();
        activeLevel = null;
    }

    /** Replaces the light layers; bit 1 = sky changed, bit 2 = block changed. */
    public synchronized int refreshEngineLight(byte @Nullable [] sky, byte @Nullable [] block) {
        int changed = 0;
        // Arrays.equals treats two nulls as equal and null against an array as different.
        if (!Arrays.equals(skyLight, sky)) {
            skyLight = StoredCube.requireLight(clone(sky));
            changed |= 1;
        }
        if (!Arrays.equals(blockLight, block)) {
            blockLight = StoredCube.requireLight(clone(block));
            changed |= 2;
        }
        // The first engine refresh bumps the version even with unchanged layers, because the
        // authoritative flag is persisted state.
        if (changed != 0 || !authoritativeLight) {
            authoritativeLight = true;
            mutationVersion++;
        }
        return changed;
    }

    /**
     * Copies decorated rows {@code minLocalY..maxLocalY} of a generated section into this cube with
     * their block entities, ticks, post-processing and light. Refused once players changed the cube
     * or when the rows were decorated already; the cube is published once every row is.
     */
    public synchronized DecorationSliceImport importGeneratedDecorationSlice(LevelChunkSection source,
            int minLocalY, int maxLocalY, List<StoredBlockEntity> blockEntities, List<StoredTick> blockTicks,
            List<StoredTick> fluidTicks, short[] postProcessing, byte @Nullable [] skyLight,
            byte @Nullable [] blockLight, @Nullable HolderLookup.Provider registries) {
        if (minLocalY < 0 || maxLocalY > 15 || minLocalY > maxLocalY) {
            throw new IllegalArgumentException("Bad slice rows " + minLocalY + ".." + maxLocalY + " for " + position);
        }
        // Example: rows 4..7 give 0xFFFF >>> 8 = 0x00FF and 0xFFFF << 4 masked to 0xFFF0, so the
        // mask is 0x00F0, bits 4 to 7.
        int rows = (ALL_ROWS >>> (15 - maxLocalY)) & (ALL_ROWS << minLocalY) & ALL_ROWS;
        // Any overlap with rows already decorated refuses the whole slice, as does any player
        // change.
        if (!provenance.isGeneratedOnly() || (decoratedRows & rows) != 0) {
            return DecorationSliceImport.REJECTED;
        }
        resolveBiomes(registries);
        for (int y = minLocalY; y <= maxLocalY; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = source.getBlockState(x, y, z);
                    // Only differing cells are written.
                    if (section.getBlockState(x, y, z) != state) {
                        section.setBlockState(x, y, z, state, false);
                    }
                }
            }
        }
        // The low 4 bits of a packed key hold local Y, matching the decoding in instantiate.
        pendingBlockEntities.keySet().removeIf(key -> inRows(key & 15, rows));
        for (Short key : List.copyOf(this.blockEntities.keySet())) {
            if (inRows(key & 15, rows)) {
                retire(key, this.blockEntities.remove(key));
            }
        }
        // Imported block entities arrive as NBT even while the cube is active; they go live
        // through getBlockEntity or the next activation.
        for (StoredBlockEntity blockEntity : blockEntities) {
            if (inRows(blockEntity.pos().getY() & 15, rows)) {
                pendingBlockEntities.put(key(blockEntity.pos()), blockEntity.tag());
            }
        }
        // Imported delays count from now; the offset turns them into delays from tickBase.
        // Example: base 1000, now 1100, imported delay 10 is stored as 110, due at 1110.
        long offset = 0;
        if (activeLevel != null && tickBase != UNKNOWN_TICK_BASE) {
            long now = activeLevel.getGameTime();
            // Due ticks are taken as run by the level and dropped before the list changes.
            if (ticksScheduled) {
                dropDeliveredTicks(now);
            }
            offset = now - tickBase;
        }
        replaceTicks(this.blockTicks, blockTicks, rows, offset);
        replaceTicks(this.fluidTicks, fluidTicks, rows, offset);
        // The list now holds ticks not handed to the level, so snapshots keep all of them until
        // the next scheduleTicks.
        ticksScheduled = false;
        ShortArrayList kept = new ShortArrayList();
        for (short packed : this.postProcessing) {
            // Post-processing entries outside the slice are kept; bits 4 to 7 hold local Y.
            if (!inRows(packed >> 4 & 15, rows)) {
                kept.add(packed);
            }
        }
        // Only imported entries inside the slice are added.
        for (short packed : postProcessing) {
            if (inRows(packed >> 4 & 15, rows)) {
                kept.add(packed);
            }
        }
        this.postProcessing.clear();
        this.postProcessing.addAll(kept);
        // Only the slice's bytes are copied: rows 4..7 copy 512 bytes from byte 512.
        this.skyLight = importLightRows(this.skyLight, StoredCube.requireLight(skyLight), minLocalY, maxLocalY);
        this.blockLight = importLightRows(this.blockLight, StoredCube.requireLight(blockLight), minLocalY, maxLocalY);
        // The stored status stays the terrain plan's; a cube with every row decorated is published.
        decoratedRows |= rows;
        if (decoratedRows == ALL_ROWS) {
            // Light becomes authoritative only once every row is decorated and some light layer
            // exists.
            authoritativeLight |= this.skyLight != null || this.blockLight != null;
        }
        mutationVersion++;
        return DecorationSliceImport.ACCEPTED;
    }

    /** An immutable copy for writing, with the mutation version it reflects. */
    public synchronized SaveSnapshot saveSnapshot(long gameTime, @Nullable HolderLookup.Provider registries) {
        resolveBiomes(registries);
        // Without given registries, block entities are saved with the active level's registries.
        HolderLookup.Provider blockEntityRegistries = registries != null || activeLevel == null
                ? registries : activeLevel.registryAccess();
        List<StoredBlockEntity> storedBlockEntities = new ArrayList<>();
        pendingBlockEntities.forEach((key, tag) -> storedBlockEntities.add(new StoredBlockEntity(position.blockAt(key), tag)));
        blockEntities.forEach((key, blockEntity) -> storedBlockEntities.add(new StoredBlockEntity(position.blockAt(key),
                blockEntity.saveWithFullMetadata(blockEntityRegistries))));
        // Unresolved biome names are written back as stored, so a cube saved without registries
        // keeps them.
        StoredCube stored = new StoredCube(position, status, provenance, isDirty(), authoritativeLight,
                StoredCube.Blocks.of(section), unresolvedBiomes != null ? unresolvedBiomes : StoredCube.Biomes.of(section),
                clone(skyLight), clone(blockLight), storedBlockEntities, ticksAt(blockTicks, gameTime),
                ticksAt(fluidTicks, gameTime), postProcessing.toShortArray(), decoratedRows);
        // The caller passes this version to markPersisted once the snapshot is written.
        return new SaveSnapshot(stored, mutationVersion);
    }

    /** What a client receives for this cube: a copy of its section with both light layers. */
    public synchronized CubeWithLightV2Payload payloadSnapshot(@Nullable HolderLookup.Provider registries) {
        resolveBiomes(registries);
        // Copies keep later writes out of the payload being encoded.
        return new CubeWithLightV2Payload(position, section.copy(), clone(skyLight), clone(blockLight));
    }

    private void markPlayerMutation() {
        provenance = provenance.playerMutated();
        mutationVersion++;
    }

    @Nullable
    private BlockEntity instantiate(short key, CompoundTag tag, ServerLevel level) {
        BlockPos pos = position.blockAt(key);
        // The packed key stores x in bits 8 to 11, z in bits 4 to 7 and y in bits 0 to 3.
        BlockState state = getBlockState(key >> 8 & 15, key & 15, key >> 4 & 15);
        if (!state.hasBlockEntity()) {
            return null;
        }
        // When the tag does not load, the block's own new block entity is used, so the stored
        // contents are lost but the block keeps an entity.
        BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, tag, level.registryAccess());
        if (blockEntity == null && state.getBlock() instanceof EntityBlock block) {
            blockEntity = block.newBlockEntity(pos, state);
        }
        if (blockEntity != null) {
            blockEntity.setLevel(level);
        }
        return blockEntity;
    }

    private void install(short key, BlockEntity blockEntity) {
        blockEntities.put(key, blockEntity);
        if (activeLevel != null) {
            registerTicker(key, blockEntity, activeLevel);
        }
    }

    private void retire(short key, BlockEntity blockEntity) {
        blockEntity.setRemoved();
        stopTicker(key);
    }

    private void stopTicker(short key) {
        Ticker<?> ticker = tickers.remove(key);
        if (ticker != null) {
            ticker.removed = true;
        }
    }

    private void registerTicker(short key, BlockEntity blockEntity, ServerLevel level) {
        // The old ticker is flagged first so the level never ticks two tickers for one position.
        stopTicker(key);
        Ticker<?> ticker = Ticker.create(blockEntity, level);
        if (ticker != null) {
            tickers.put(key, ticker);
            level.addBlockEntityTicker(ticker);
        }
    }

    private void scheduleTicks(ServerLevel level) {
        long now = level.getGameTime();
        // The first activation of a loaded cube fixes its tick base at the current game time.
        if (tickBase == UNKNOWN_TICK_BASE) {
            tickBase = now;
        }
        if (ticksScheduled) {
            dropDeliveredTicks(now);
        }
        for (StoredTick tick : blockTicks) {
            schedule(level, level.getBlockTicks(), tick, BuiltInRegistries.BLOCK.getValue(tick.type()), now);
        }
        for (StoredTick tick : fluidTicks) {
            schedule(level, level.getFluidTicks(), tick, BuiltInRegistries.FLUID.getValue(tick.type()), now);
        }
        ticksScheduled = true;
    }

    private <T> void schedule(ServerLevel level, LevelTickAccess<T> ticks, StoredTick tick, T type, long now) {
        // Already scheduled ticks are skipped, so a second activation does not add duplicates.
        if (!ticks.hasScheduledTick(tick.pos(), type)) {
            ticks.schedule(level.createTick(tick.pos(), type, remaining(tick, now), tick.priority()));
        }
    }

    /** Ticks handed to the level that came due have run there. */
    private void dropDeliveredTicks(long now) {
        // A tick is due when tickBase + delay is at most now.
        blockTicks.removeIf(tick -> tickBase + tick.delay() <= now);
        fluidTicks.removeIf(tick -> tickBase + tick.delay() <= now);
    }

    private List<StoredTick> ticksAt(List<StoredTick> ticks, long gameTime) {
        // With an unknown base, stored delays are still relative to the load and are written
        // unchanged.
        if (tickBase == UNKNOWN_TICK_BASE) {
            return ticks;
        }
        List<StoredTick> remaining = new ArrayList<>(ticks.size());
        for (StoredTick tick : ticks) {
            // Example: base 1000, delay 20; at 1015 it is saved with 5, at 1025 it is left out
            // once scheduled, or saved with 0 if not.
            if (!ticksScheduled || tickBase + tick.delay() > gameTime) {
                remaining.add(new StoredTick(tick.type(), tick.pos(), remaining(tick, gameTime), tick.priority()));
            }
        }
        return remaining;
    }

    private int remaining(StoredTick tick, long now) {
        // Clamped, so overdue ticks get 0 and large distances fit an int.
        return (int) Math.clamp(tickBase + tick.delay() - now, 0L, Integer.MAX_VALUE);
    }

    private static void replaceTicks(List<StoredTick> ticks, List<StoredTick> imported, int rows, long offset) {
        // Ticks in the slice's rows are replaced; those in other rows stay.
        ticks.removeIf(tick -> inRows(tick.pos().getY() & 15, rows));
        for (StoredTick tick : imported) {
            if (inRows(tick.pos().getY() & 15, rows)) {
                ticks.add(new StoredTick(tick.type(), tick.pos(), (int) Math.clamp(tick.delay() + offset, 0L,
                        Integer.MAX_VALUE), tick.priority()));
            }
        }
    }

    private static byte @Nullable [] importLightRows(byte @Nullable [] target, byte @Nullable [] source,
            int minLocalY, int maxLocalY) {
        if (source == null) {
            return target;
        }
        // A cube without a layer gets a zeroed one before the slice is copied in.
        byte[] merged = target == null ? new byte[StoredCube.LIGHT_BYTES] : target;
        System.arraycopy(source, minLocalY << 7, merged, minLocalY << 7, (maxLocalY - minLocalY + 1) << 7);
        return merged;
    }

    private void resolveBiomes(@Nullable HolderLookup.Provider registries) {
        StoredCube.Biomes names = unresolvedBiomes;
        if (names == null || registries == null) {
            return;
        }
        HolderLookup.RegistryLookup<Biome> lookup = registries.lookupOrThrow(Registries.BIOME);
        List<Holder<Biome>> cells = new ArrayList<>(64);
        // 64 biome cells, 4 per axis, indexed y << 4 | z << 2 | x; names that fail to parse or
        // resolve keep the section's current biome.
        for (int index = 0; index < 64; index++) {
            int x = index & 3;
            int y = index >> 4;
            int z = index >> 2 & 3;
            Identifier id = Identifier.tryParse(names.nameAt(x, y, z));
            Holder<Biome> current = section.getNoiseBiome(x, y, z);
            cells.add(id == null ? current
                    : lookup.get(ResourceKey.create(Registries.BIOME, id)).<Holder<Biome>>map(biome -> biome)
                            .orElse(current));
        }
        section.fillBiomesFromNoise((x, y, z, sampler) -> cells.get(y << 4 | z << 2 | x), null, 0, 0, 0);
        // Cleared so the names are applied only once and snapshots then store biomes read from the
        // section.
        unresolvedBiomes = null;
    }

    private static boolean inRows(int localY, int rows) {
        return (rows >> localY & 1) != 0;
    }

    private static short key(BlockPos pos) {
        return CubePos.packLocal(pos.getX(), pos.getY(), pos.getZ());
    }

    private static byte @Nullable [] clone(byte @Nullable [] layer) {
        return layer == null ? null : layer.clone();
    }

    /** A stored copy of the cube and the mutation version it reflects. */
    public record SaveSnapshot(StoredCube stored, long version) {
    }

    /** Ticks one live block entity until its cube deactivates or the entity is removed. */
    private static final class Ticker<T extends BlockEntity> implements TickingBlockEntity {
        /**
         * The entity's level, position and state are read on each tick, so changes show up without
         * a new ticker.
         */
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;
        /**
         * Volatile, since the flag is set under the cube's monitor and read by the level's tick
         * loop.
         */
        private volatile boolean removed;

        private Ticker(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        static <T extends BlockEntity> Ticker<T> create(T blockEntity, Level level) {
            BlockEntityTicker<T> ticker = blockEntity.getBlockState()
                    .getTicker(level, (BlockEntityType<T>) blockEntity.getType());
            return ticker == null ? null : new Ticker<>(blockEntity, ticker);
        }

        @Override
        public void tick() {
            if (!isRemoved()) {
                ticker.tick(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
            }
        }

        @Override
        public boolean isRemoved() {
            return removed || blockEntity.isRemoved();
        }

        @Override
        public BlockPos getPos() {
            return blockEntity.getBlockPos();
        }

        @Override
        public String getType() {
            // The registry key of the entity's type, as a string.
            return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()));
        }
    }
}
