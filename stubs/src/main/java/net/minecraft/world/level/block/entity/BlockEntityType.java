// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType (not served): plain, only what mc3 calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Chest is the only type registered here, unlike Minecraft, which registers every block entity
     * type.
     */
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, () -> Set.of(Blocks.CHEST));
    private final BlockEntitySupplier<? extends T> factory;
    private final Supplier<Set<Block>> validBlocks;

    /** Valid blocks are looked up lazily: Blocks and this class may initialise in either order during registry bootstrap. */
    private BlockEntityType(BlockEntitySupplier<? extends T> factory, Supplier<Set<Block>> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public static void bootstrap() {
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<? extends T> factory, Supplier<Set<Block>> blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name), new BlockEntityType<T>(factory, blocks));
    }

    public static @Nullable Identifier getKey(BlockEntityType<?> type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }

    public @Nullable T create(BlockPos pos, BlockState state) {
        return isValid(state) ? factory.create(pos, state) : null;
    }

    public boolean isValid(BlockState state) {
        return validBlocks.get().contains(state.getBlock());
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
