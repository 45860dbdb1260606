// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructures (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface BuiltinStructures {
    ResourceKey<Structure> FORTRESS = ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("fortress"));
}
