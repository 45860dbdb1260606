// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkStatus {
    private static final List<ChunkStatus> STATUSES = new ArrayList<>();
    private static final EnumSet<Heightmap.Types> WORLDGEN_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    private static final EnumSet<Heightmap.Types> FINAL_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    public static final ChunkStatus EMPTY = register("empty", WORLDGEN_HEIGHTMAPS);
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts", WORLDGEN_HEIGHTMAPS);
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references", WORLDGEN_HEIGHTMAPS);
    public static final ChunkStatus BIOMES = register("biomes", WORLDGEN_HEIGHTMAPS);
    public static final ChunkStatus NOISE = register("noise", WORLDGEN_HEIGHTMAPS);
    public static final ChunkStatus SURFACE = register("surface", WORLDGEN_HEIGHTMAPS);
    public static final ChunkStatus CARVERS = register("carvers", FINAL_HEIGHTMAPS);
    public static final ChunkStatus FEATURES = register("features", FINAL_HEIGHTMAPS);
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light", FINAL_HEIGHTMAPS);
    public static final ChunkStatus LIGHT = register("light", FINAL_HEIGHTMAPS);
    public static final ChunkStatus SPAWN = register("spawn", FINAL_HEIGHTMAPS);
    public static final ChunkStatus FULL = register("full", FINAL_HEIGHTMAPS);
    private final String name;
    private final int index;
    private final EnumSet<Heightmap.Types> heightmapsAfter;

    private ChunkStatus(String name, int index, EnumSet<Heightmap.Types> heightmapsAfter) {
        this.name = name;
        this.index = index;
        this.heightmapsAfter = heightmapsAfter;
    }

    private static ChunkStatus register(String name, EnumSet<Heightmap.Types> heightmapsAfter) {
        ChunkStatus status = new ChunkStatus(name, STATUSES.size(), heightmapsAfter);
        STATUSES.add(status);
        return status;
    }

    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : STATUSES) {
            if (status.name.equals(name)) return status;
        }
        return EMPTY;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public EnumSet<Heightmap.Types> heightmapsAfter() {
        return heightmapsAfter;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public boolean isBefore(ChunkStatus other) {
        return index < other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
