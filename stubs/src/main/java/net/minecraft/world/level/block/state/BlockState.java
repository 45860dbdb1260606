// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (not served): plain, only what mc3 calls (one state per block).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public final class BlockState {
    public static final Codec<BlockState> CODEC =
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").codec().xmap(Block::defaultBlockState, BlockState::getBlock);
    private final Block block;
    private final BlockBehaviour.Properties properties;

    public BlockState(Block block, BlockBehaviour.Properties properties) {
        this.block = block;
        this.properties = properties;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return properties.isAir;
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return block instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
    }

    public boolean canOcclude() {
        return properties.canOcclude;
    }

    public int getLightEmission() {
        return properties.lightEmission;
    }

    public int getLightBlock() {
        return properties.lightBlock >= 0 ? properties.lightBlock : properties.canOcclude ? 15 : 0;
    }

    public boolean propagatesSkylightDown() {
        return !properties.canOcclude && getLightBlock() == 0 && getFluidState().isEmpty();
    }

    public boolean blocksMotion() {
        return properties.hasCollision;
    }

    public boolean canBeReplaced() {
        return properties.replaceable;
    }

    /**
     * Always false here, while Minecraft asks the block, so no block in this stub ever takes
     * random ticks.
     */
    public boolean isRandomlyTicking() {
        return false;
    }

    /**
     * Only a full cube or nothing, unlike Minecraft, which uses the block's own collision shape at
     * that position.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    public boolean shouldChangedStateKeepBlockEntity(BlockState oldState) {
        return false;
    }

    public boolean hasAnalogOutputSignal() {
        return false;
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /**
     * Does nothing here; Minecraft passes onPlace on to the block, and it also runs neighbour
     * shape updates in the methods below.
     */
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int updateLimit) {
    }

    public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int updateLimit) {
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
    }
}
