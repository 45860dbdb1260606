// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (not served): passed to command registration only.
package net.minecraft.commands;

public interface CommandBuildContext {
}
