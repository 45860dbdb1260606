// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureCheck (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.structure;

/** Vanilla caches structure-presence checks here; the stand-in keeps no cache. */
public class StructureCheck {
}
