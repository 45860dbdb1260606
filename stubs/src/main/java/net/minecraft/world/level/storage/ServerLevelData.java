// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gamerules.GameRules;

public interface ServerLevelData extends LevelData {
    String getLevelName();

    void setSpawn(LevelData.RespawnData respawnData);

    void setGameTime(long gameTime);

    boolean isInitialized();

    void setInitialized(boolean initialized);

    GameRules getGameRules();

    WorldBorder getWorldBorder();
}
