// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** Counts the loaded entities by mob category. */
    public static SpawnState createState(int spawnableChunkCount, Iterable<Entity> entities) {
        Object2IntOpenHashMap<MobCategory> counts = new Object2IntOpenHashMap<>();
        for (Entity entity : entities) {
            MobCategory category = entity.getType().getCategory();
            // Every entity outside MISC is counted here, while Minecraft's count also skips mobs
            // that are persistent or need custom persistence.
            if (category != MobCategory.MISC) {
                counts.addTo(category, 1);
            }
        }
        return new SpawnState(spawnableChunkCount, counts);
    }

    /** Groups of the biome's creatures on the chunk's dry surface, while the creature probability roll succeeds. */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, Holder<Biome> biome, ChunkPos chunkPos, RandomSource random) {
        MobSpawnSettings settings = biome.value().getMobSettings();
        WeightedList<MobSpawnSettings.SpawnerData> creatures = settings.getMobs(MobCategory.CREATURE);
        while (!creatures.isEmpty() && random.nextFloat() < settings.getCreatureProbability()) {
            Optional<MobSpawnSettings.SpawnerData> data = creatures.getRandom(random);
            if (data.isEmpty()) {
                return;
            }
            int count = data.get().minCount() + random.nextInt(1 + data.get().maxCount() - data.get().minCount());
            int x = chunkPos.getMinBlockX() + random.nextInt(16);
            int z = chunkPos.getMinBlockZ() + random.nextInt(16);
            // Each mob gets one placement attempt, where Minecraft tries up to four positions per
            // mob. The only check is that the block below holds no fluid. Minecraft also checks
            // spawn placement rules and finalizes the mob.
            for (int i = 0; i < count; i++) {
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                if (y > level.getMinY() && y <= level.getMaxY()
                        && level.getBlockState(new BlockPos(x, y - 1, z)).getFluidState().isEmpty()) {
                    Entity entity = data.get().type().create(level.getLevel());
                    if (entity != null) {
                        entity.setPos(x + 0.5, y, z + 0.5);
                        level.addFreshEntity(entity);
                    }
                }
                // Steps -2..2 and wraps inside the chunk, so offset 15 plus 2 gives 1. Minecraft
                // steps -4..4 and rerolls any step that leaves the chunk.
                x = chunkPos.getMinBlockX() + Math.floorMod(x - chunkPos.getMinBlockX() + random.nextInt(5) - 2, 16);
                z = chunkPos.getMinBlockZ() + Math.floorMod(z - chunkPos.getMinBlockZ() + random.nextInt(5) - 2, 16);
            }
        }
    }

    public static class SpawnState {
        private final int spawnableChunkCount;
        private final Object2IntMap<MobCategory> mobCategoryCounts;

        public SpawnState(int spawnableChunkCount, Object2IntMap<MobCategory> mobCategoryCounts) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.mobCategoryCounts = mobCategoryCounts;
        }

        public int getSpawnableChunkCount() {
            return spawnableChunkCount;
        }

        public Object2IntMap<MobCategory> getMobCategoryCounts() {
            return Object2IntMaps.unmodifiable(mobCategoryCounts);
        }
    }
}
