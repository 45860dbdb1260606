// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData (not served): plain level.dat data (seed, spawn, time).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gamerules.GameRules;

public class PrimaryLevelData implements ServerLevelData {
    private final String levelName;
    private final long seed;
    private final String levelType;
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private LevelData.RespawnData respawnData = LevelData.RespawnData.DEFAULT;
    private long gameTime;
    private boolean initialized;

    public PrimaryLevelData(String levelName, long seed, String levelType) {
        this.levelName = levelName;
        this.seed = seed;
        this.levelType = levelType;
    }

    /**
     * Unlike Minecraft, whose level storage reads and writes a level.dat with many more fields,
     * this stub keeps only the name, seed, type, spawn, time and initialized flag under the Data
     * compound.
     */
    public static Optional<PrimaryLevelData> read(Path file) throws IOException {
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        CompoundTag data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data");
        PrimaryLevelData levelData = new PrimaryLevelData(data.getStringOr("LevelName", "world"),
                data.getLongOr("RandomSeed", 0L), data.getStringOr("LevelType", ""));
        levelData.respawnData = LevelData.RespawnData.of(Level.OVERWORLD,
                new BlockPos(data.getIntOr("SpawnX", 0), data.getIntOr("SpawnY", 64), data.getIntOr("SpawnZ", 0)),
                data.getFloatOr("SpawnAngle", 0.0F), 0.0F);
        levelData.gameTime = data.getLongOr("Time", 0L);
        levelData.initialized = data.getBooleanOr("initialized", true);
        return Optional.of(levelData);
    }

    public void write(Path file) throws IOException {
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", levelName);
        data.putLong("RandomSeed", seed);
        data.putString("LevelType", levelType);
        BlockPos spawn = respawnData.pos();
        data.putInt("SpawnX", spawn.getX());
        data.putInt("SpawnY", spawn.getY());
        data.putInt("SpawnZ", spawn.getZ());
        data.putFloat("SpawnAngle", respawnData.yaw());
        data.putLong("Time", gameTime);
        data.putBoolean("initialized", initialized);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + "_new");
        NbtIo.writeCompressed(root, temporary);
        // Unlike Minecraft, no level.dat_old backup is kept when the old file is replaced.
        Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public long seed() {
        return seed;
    }

    public String levelType() {
        return levelType;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    @Override
    public void setSpawn(LevelData.RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }
}
