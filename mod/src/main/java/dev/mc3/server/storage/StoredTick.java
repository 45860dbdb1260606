package dev.mc3.server.storage;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickPriority;

/** A scheduled block or fluid tick: the block or fluid id, its position, the delay left and the priority. */
public record StoredTick(Identifier type, BlockPos pos, int delay, TickPriority priority) {
    /**
     * Identifier, not Object, is declared here. An Identifier argument therefore resolves to this
     * more specific constructor instead of the Block/Fluid one.
     */
    public StoredTick {
        Objects.requireNonNull(type, "type");
        // Taking an immutable copy means a mutable BlockPos the caller changes later cannot move a
        // stored tick.
        pos = Objects.requireNonNull(pos, "pos").immutable();
        Objects.requireNonNull(priority, "priority");
    }

    /** From a vanilla tick whose type is a {@link Block} or a {@link Fluid}. */
    public StoredTick(Object type, BlockPos pos, int delay, TickPriority priority) {
        this(typeId(type), pos, delay, priority);
    }

    /**
     * Only Block and Fluid are accepted. Any other type throws IllegalArgumentException before the
     * record is built.
     */
    private static Identifier typeId(Object type) {
        if (type instanceof Block block) {
            return BuiltInRegistries.BLOCK.getKey(block);
        }
        if (type instanceof Fluid fluid) {
            return BuiltInRegistries.FLUID.getKey(fluid);
        }
        throw new IllegalArgumentException("Tick type is neither a block nor a fluid: " + type);
    }
}
