// Stand-in for Minecraft's net.minecraft.world.level.LevelWriter (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, Level.MAX_UPDATE_DEPTH);
    }

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    default boolean addFreshEntity(Entity entity) {
        return false;
    }
}
