package dev.mc3.server.storage;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A block entity as saved NBT (full metadata) at its block position. */
public record StoredBlockEntity(BlockPos pos, CompoundTag tag) {
    /**
     * The position is made immutable and the tag copied, so later changes to the caller's objects
     * do not reach the record.
     */
    public StoredBlockEntity {
        pos = Objects.requireNonNull(pos, "pos").immutable();
        tag = Objects.requireNonNull(tag, "tag").copy();
    }
}
