// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** No structure templates are loaded by the stand-in; the manager is passed through generation. */
public class StructureTemplateManager {
}
