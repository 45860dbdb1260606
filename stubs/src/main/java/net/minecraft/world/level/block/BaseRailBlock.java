// Stand-in for Minecraft's net.minecraft.world.level.block.BaseRailBlock (not served): plain, only what mc3 calls.
package net.minecraft.world.level.block;

/**
 * Concrete here; Minecraft's BaseRailBlock is abstract.
 */
public class BaseRailBlock extends Block {
    public BaseRailBlock(Properties properties) {
        super(properties);
    }
}
