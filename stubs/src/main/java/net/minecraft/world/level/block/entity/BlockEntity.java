// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (not served): plain, only what mc3 calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** Keeps the entity's own NBT fields as an opaque compound, so a save/load round trip returns what was stored. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected @Nullable Level level;
    protected boolean remove;
    private CompoundTag data = new CompoundTag();

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        BlockEntity entity = type == null ? null : type.create(pos, state);
        if (entity != null) entity.loadWithComponents(tag, registries);
        return entity;
    }

    public static BlockPos getPosFromTag(ChunkPos chunkPos, CompoundTag tag) {
        return new BlockPos(tag.getIntOr("x", chunkPos.getMinBlockX()), tag.getIntOr("y", 0), tag.getIntOr("z", chunkPos.getMinBlockZ()));
    }

    /**
     * Unlike Minecraft, no loadAdditional hook or data-component parsing runs here; the tag is
     * kept whole, minus its id and position keys.
     */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag copy = tag.copy();
        for (String key : new String[] {"id", "x", "y", "z"}) copy.remove(key);
        data = copy;
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        return data.copy();
    }

    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", String.valueOf(BlockEntityType.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isValidBlockState(BlockState state) {
        return type.isValid(state);
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }
}
