// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates (not served): x y z, each absolute or ~relative.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public record Coordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ) {
    public BlockPos getBlockPos(CommandSourceStack source) {
        var origin = source.getPosition();
        return BlockPos.containing(relativeX ? origin.x() + x : x, relativeY ? origin.y() + y : y,
                relativeZ ? origin.z() + z : z);
    }
}
