// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
