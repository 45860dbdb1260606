// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a loaded chunk from a ProtoChunk's sections, ticks, block entities and kept heightmaps,
 * and serves block and block entity access over them.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkTicks<Block> blockTicks;
    private final LevelChunkTicks<Fluid> fluidTicks;
    private @Nullable PostLoadProcessor postLoad;
    private volatile boolean loaded;

    public LevelChunk(ServerLevel level, ProtoChunk proto, @Nullable PostLoadProcessor postLoad) {
        super(proto.getPos(), proto.getUpgradeData(), level, PalettedContainerFactory.create(level.registryAccess()), proto.getInhabitedTime(),
                proto.getSections(), proto.getBlendingData());
        this.level = level;
        this.postLoad = postLoad;
        this.blockTicks = new LevelChunkTicks<>(proto.getBlockTicks().getAll().toList());
        this.fluidTicks = new LevelChunkTicks<>(proto.getFluidTicks().getAll().toList());
        for (BlockEntity blockEntity : proto.getBlockEntities().values()) setBlockEntity(blockEntity);
        pendingBlockEntities.putAll(proto.getBlockEntityNbts());
        for (int i = 0; i < postProcessing.length && i < proto.getPostProcessing().length; i++) postProcessing[i] = proto.getPostProcessing()[i];
        setAllStarts(proto.getAllStarts());
        setAllReferences(proto.getAllReferences());
        for (Map.Entry<Heightmap.Types, Heightmap> entry : proto.getHeightmaps()) {
            if (entry.getKey().keepAfterWorldgen()) setHeightmap(entry.getKey(), entry.getValue().getRawData());
        }
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : ChunkStatus.FULL.heightmapsAfter()) {
            if (!hasPrimedHeightmap(type)) missing.add(type);
        }
        Heightmap.primeHeightmaps(this, missing);
        initializeLightSources();
        setLightCorrect(proto.isLightCorrect());
        markUnsaved();
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return sectionBlockState(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int x = pos.getX() & 15, y = pos.getY(), z = pos.getZ() & 15;
        if (isOutsideBuildHeight(y)) return null;
        LevelChunkSection section = getSection(getSectionIndex(y));
        if (section.hasOnlyAir() && state.isAir()) return null;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap.Types type : ChunkStatus.FULL.heightmapsAfter()) getOrCreateHeightmapUnprimed(type).update(x, y, z, state);
        skyLightSources.update(this, x, y, z);
        if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity == null && state.getBlock() instanceof EntityBlock entityBlock) {
                blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            } else if (blockEntity != null) {
                blockEntity.setBlockState(state);
            }
        }
        markUnsaved();
        return old;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null) {
            CompoundTag tag = pendingBlockEntities.remove(pos);
            if (tag != null) {
                blockEntity = BlockEntity.loadStatic(pos.immutable(), getBlockState(pos), tag, level.registryAccess());
                if (blockEntity != null) setBlockEntity(blockEntity);
            }
        }
        // A removed block entity gives null but stays in the map here; Minecraft also removes it
        // from the map.
        return blockEntity != null && blockEntity.isRemoved() ? null : blockEntity;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos.immutable(), blockEntity);
        if (previous != null && previous != blockEntity) previous.setRemoved();
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /** Activates the block entities still held as NBT (vanilla does this when the chunk joins the level). */
    public void registerAllBlockEntitiesAfterLevelLoad() {
        // No block entity tickers are registered, unlike Minecraft.
        for (BlockPos pos : List.copyOf(pendingBlockEntities.keySet())) getBlockEntity(pos);
    }

    public void runPostLoad() {
        if (postLoad != null) {
            postLoad.run(this);
            postLoad = null;
        }
    }

    public void postProcessGeneration(ServerLevel level) {
        // Post-processing positions are discarded without updating their blocks and the level
        // argument is unused; Minecraft updates each listed block from its neighbours before
        // clearing the lists.
        java.util.Arrays.fill(postProcessing, null);
        registerAllBlockEntitiesAfterLevelLoad();
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public void addEntity(Entity entity) {
    }

    @Override
    public LevelChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public LevelChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }
}
