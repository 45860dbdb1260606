/*
 * Drives LevelCubeRepository against in-memory fakes: a map for disk, lists that record loads,
 * generations and column pin events, a queue that can hold back save tasks, and a tick counter the
 * tests set by hand. Every test builds a fresh repository through repository(...), which wires
 * these fakes in and answers PLAN for every position. The tests then check which stored cubes are
 * kept or regenerated, how plan fingerprints are built, and how retain and release pin columns and
 * gate eviction. They also cover how terminal and IO failures differ, and when a queued generation
 * is abandoned.
 */
package dev.mc3.server;

import static dev.mc3.server.LevelCubeRepository.terrainPlan;
import static dev.mc3.server.storage.CubeTerrainProvenance.generatedGap;
import static dev.mc3.server.storage.CubeTerrainProvenance.generatedTerrain;
import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository.TerrainLayerPlan;
import dev.mc3.server.LevelCubeRepository.TerrainPlan;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayerRules;
import dev.mc3.worldgen.LayerVerticalMode;
import dev.mc3.worldgen.LayeredChunkGenerator.GeneratedNoiseCube;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;

class LevelCubeRepositoryTest {
    private static final String OW = "minecraft:overworld";
    /**
     * Built from the vanilla worldgen registries; it serves both the repository and the empty
     * sections the fake generator returns.
     */
    private static final PalettedContainerFactory FACTORY = PalettedContainerFactory.create(
            new RegistryAccess.ImmutableRegistryAccess(WorldgenData.registries()));
    private static final ChunkStatus CARVERS = ChunkStatus.CARVERS;
    /**
     * Accepts generated-only cubes at CARVERS fingerprinted "current" or "prior", and
     * player-mutated cubes at CARVERS fingerprinted "mutable" or "prior". The case table in the
     * first test traces each outcome.
     */
    private static final TerrainPlan PLAN = new TerrainPlan(CARVERS, generatedTerrain("current"))
            .withCompatiblePriorPlan(new TerrainPlan(CARVERS, generatedTerrain("prior")))
            .withCompatiblePlayerMutation(CARVERS, "mutable");

    /**
     * Fake storage: save writes here and load reads from here, so a cube saved on eviction is
     * found again on the next load.
     */
    private final Map<CubePos, StoredCube> disk = new ConcurrentHashMap<>();
    /**
     * Records every load call, including ones that then throw, so tests can count attempts.
     */
    private final List<CubePos> loads = new ArrayList<>();
    private final List<CubePos> generated = new ArrayList<>();
    /**
     * acquire records the packed column and release records its bitwise complement, so one list
     * keeps both the order and the kind of each event.
     */
    private final List<Long> columnPins = new ArrayList<>();
    /**
     * Save tasks held back while deferSaves is set; a test runs them with poll().run() to choose
     * the moment a save lands.
     */
    private final ArrayDeque<Runnable> queuedSaves = new ArrayDeque<>();
    private boolean failLoads;
    private boolean deferSaves;
    /**
     * Read by the repository through the tick supplier; tests raise it to move time forward for
     * abandonment.
     */
    private long tick;

    /**
     * Loads and generation-side work run inline through Runnable::run. Saves also run inline
     * unless deferSaves queues them, and releaseAll is a no-op.
     */
    private LevelCubeRepository repository(LevelCubeRepository.CubeGeneration generation) {
        return new LevelCubeRepository(new LevelCubeRepository.CubePersistence() {
            @Override
            public Optional<StoredCube> load(CubePos position) throws IOException {
                loads.add(position);
                // The position is recorded before the throw, so a failed attempt still shows up in
                // loads.
                if (failLoads) {
                    throw new IOException("disk unavailable");
                }
                return Optional.ofNullable(disk.get(position));
            }

            @Override
            public void save(StoredCube cube) {
                disk.put(cube.position(), cube);
            }
        }, generation, FACTORY, Runnable::run, task -> {
            if (deferSaves) {
                queuedSaves.add(task);
            } else {
                task.run();
            }
        }, () -> tick, position -> PLAN, new LevelCubeRepository.ColumnResidencyHook() {
            @Override
            public void acquire(long column) {
                columnPins.add(column);
            }

            @Override
            public void release(long column) {
                columnPins.add(~column);
            }

            @Override
            public void releaseAll() {
            }
        });
    }

    private LevelCubeRepository repository() {
        // Records the position and completes at once with a fresh LevelChunkSection at CARVERS.
        // That section is all air, which lets tests tell a regenerated cube from a stored stone
        // one.
        return repository(position -> {
            generated.add(position);
            return CompletableFuture.completedFuture(
                    new GeneratedNoiseCube(position, 0, new LevelChunkSection(FACTORY), ShortList.of(), CARVERS));
        });
    }

    /**
     * The block palette holds only stone and has no index data, so a kept stored cube reads stone
     * where a regenerated one reads air.
     */
    private static StoredCube stored(CubePos position, ChunkStatus status, CubeTerrainProvenance provenance,
                                     boolean dirty) {
        return new StoredCube(position, status, provenance, dirty, false,
                new StoredCube.Blocks(new int[] {Block.BLOCK_STATE_REGISTRY.getId(Blocks.STONE.defaultBlockState())},
                        new byte[0]),
                new StoredCube.Biomes(List.of("minecraft:plains"), new byte[0]), null, null, List.of(), List.of(),
                List.of(), new short[0]);
    }

    private static Layer layer(String key, int minY, int maxY) {
        return new Layer(key, minY, maxY, 0, LayerVerticalMode.TRANSLATED, false, null, null, maxY - minY + 1, 0,
                LayerRules.DEFAULT);
    }

    @Test
    void storedCubesAreKeptOnlyWhenTheTerrainPlanAcceptsThem() {
        LevelCubeRepository repository = repository();
        // Each row sits at its own cube (i, 0, 0), so rows share no state. Under PLAN, a dirty
        // cube, FULL status, a "mutable" fingerprint on a generated-only cube, or a gap provenance
        // forces regeneration. Player-mutated cubes at accepted fingerprints are kept, and so are
        // the unfingerprinted PLAYER_MUTATED and UNKNOWN rows.
        Object[][] cases = {
                // status, provenance, dirty, regenerated
                {CARVERS, generatedTerrain("current"), false, false},
                {CARVERS, generatedTerrain("prior"), false, false},
                {CARVERS, generatedTerrain("current"), true, true},
                {ChunkStatus.FULL, generatedTerrain("current"), false, true},
                {CARVERS, generatedTerrain("mutable"), false, true},
                {CARVERS, generatedGap("current"), false, true},
                {CARVERS, generatedTerrain("mutable").playerMutated(), false, false},
                {CARVERS, generatedTerrain("prior").playerMutated(), false, false},
                {CARVERS, new CubeTerrainProvenance(CubeTerrainProvenance.Kind.PLAYER_MUTATED, Optional.empty()), true, false},
                {ChunkStatus.FULL, new CubeTerrainProvenance(CubeTerrainProvenance.Kind.UNKNOWN, Optional.empty()), false, false},
        };
        for (int i = 0; i < cases.length; i++) {
            CubePos position = CubePos.of(i, 0, 0);
            disk.put(position, stored(position, (ChunkStatus) cases[i][0], (CubeTerrainProvenance) cases[i][1],
                    (boolean) cases[i][2]));
            ResidentCube cube = repository.getOrGenerate(position).join();
            assertEquals(cases[i][3], generated.contains(position), "case " + i);
            // Air means the fake generator ran, and stone means the stored cube was used.
            assertEquals(cases[i][3], cube.getBlockState(3, 4, 5).isAir(), "case " + i);
        }
    }

    @Test
    void planFingerprintsNameTheIntersectingLayersAndAcceptOlderPipelines() {
        // low covers cube Y -4..3 and high covers 32..47. inLow at y 2 (blocks 32..47) lies in low
        // only, and y 10 (blocks 160..175) lies in neither, which gives a gap provenance.
        List<TerrainLayerPlan> layers = List.of(new TerrainLayerPlan(layer("low", -64, 63), "a"),
                new TerrainLayerPlan(layer("high", 512, 767), "b"));
        List<TerrainLayerPlan> highChanged = List.of(layers.getFirst(), new TerrainLayerPlan(layer("high", 512, 767), "c"));
        CubePos inLow = CubePos.of(1, 2, 3);
        TerrainPlan plan = terrainPlan(OW, 7L, inLow, layers);
        assertEquals(CubeTerrainProvenance.Kind.GENERATED_TERRAIN, plan.provenance().kind());
        assertEquals(CubeTerrainProvenance.Kind.GENERATED_GAP,
                terrainPlan(OW, 7L, CubePos.of(1, 10, 3), layers).provenance().kind());
        // Changing only the high layer leaves the plan equal, because only layers that intersect
        // the cube feed its fingerprint.
        assertEquals(plan, terrainPlan(OW, 7L, inLow, highChanged));
        // Each plan here changes one input: the cube's z, the seed, low's string, or low's maximum
        // Y.
        for (TerrainPlan other : List.of(terrainPlan(OW, 7L, CubePos.of(1, 2, 4), layers),
                terrainPlan(OW, 8L, inLow, layers),
                terrainPlan(OW, 7L, inLow, List.of(new TerrainLayerPlan(layer("low", -64, 63), "changed"))),
                terrainPlan(OW, 7L, inLow, List.of(new TerrainLayerPlan(layer("low", -64, 40), "a"))))) {
            assertNotEquals(plan.provenance(), other.provenance());
        }

        // A plan built for the older carvers-v1 pipeline id still yields a provenance the current
        // plan accepts as generated-only.
        CubeTerrainProvenance carversV1 = LevelCubeRepository.terrainPlanForPipeline("mc3:true_cubic/carvers-v1",
                OW, 7L, inLow, layers).provenance();
        assertTrue(plan.acceptsGeneratedOnly(CARVERS, carversV1));
        // Per-cube FULL keeps edited carvers cubes, regenerates untouched ones.
        TerrainPlan perCube = LevelCubeRepository.perCubeTerrainPlan(OW, 7L, inLow, layers);
        // The per-cube plan accepts edits at CARVERS under the current fingerprint and at FULL
        // under the legacy fingerprint, but not at FULL under the current one.
        assertFalse(perCube.acceptsGeneratedOnly(CARVERS, plan.provenance()));
        assertTrue(perCube.acceptsPlayerMutation(CARVERS, plan.provenance().fingerprint().orElseThrow()));
        assertTrue(perCube.acceptsPlayerMutation(ChunkStatus.FULL, LevelCubeRepository.legacyFullV1Fingerprint(inLow)));
        assertFalse(perCube.acceptsPlayerMutation(ChunkStatus.FULL, plan.provenance().fingerprint().orElseThrow()));
    }

    @Test
    void ticketsPinTheColumnOncePublishTheResidentAndTheLastReleaseEvictsIt() {
        LevelCubeRepository repository = repository();
        CubePos position = CubePos.of(4, -1, -6);
        repository.retain(position);
        repository.retain(position);
        repository.getOrGenerate(position).join();
        assertTrue(repository.isReferencedResident(position));
        repository.release(position);
        assertTrue(repository.isResident(position));
        // The column packs the cube's x and z, here (4, -6).
        long column = ChunkPos.pack(4, -6);
        assertEquals(List.of(column), columnPins);
        repository.release(position);
        assertEquals(List.of(column, ~column), columnPins);
        assertFalse(repository.isReferencedResident(position));
        assertFalse(repository.isResident(position));
        // Releasing with no outstanding retain is rejected.
        assertThrows(IllegalStateException.class, () -> repository.release(position));

        repository.getOrGenerate(position).join();
        assertEquals(List.of(position), generated);
        // Eviction saved the cube, so the second request loads it from disk without generating it
        // again.
        assertEquals(List.of(position, position), loads);
    }

    @Test
    void evictionWaitsForTheCubeToBeUnreferencedAndSaved() {
        LevelCubeRepository repository = repository();
        deferSaves = true;
        CubePos position = CubePos.of(0, 5, 0);
        repository.getOrGenerate(position).join();
        repository.retain(position);
        // A retained cube refuses eviction.
        assertFalse(repository.evict(position));
        repository.release(position);
        assertTrue(repository.isResident(position));
        // Unreferenced but still unsaved, so eviction stays refused.
        assertFalse(repository.evict(position));
        // Running the held save both writes the cube and completes the eviction that was waiting
        // on it.
        queuedSaves.poll().run();
        assertTrue(disk.containsKey(position));
        assertFalse(repository.isResident(position));

        ResidentCube again = repository.getOrGenerate(position).join();
        again.markDirty();
        // Marking the cube dirty blocks eviction again until an explicit save has run.
        assertFalse(repository.evict(position));
        repository.save(again);
        queuedSaves.poll().run();
        assertTrue(repository.evict(position));
    }

    @Test
    void aPlayerCubeFromAnUnacceptedPlanFailsTerminallyButIoFailuresAreRetried() {
        LevelCubeRepository repository = repository();
        CubePos foreign = CubePos.of(9, 9, 9);
        disk.put(foreign, stored(foreign, CARVERS, generatedTerrain("other").playerMutated(), false));
        CompletionException failure = assertThrows(CompletionException.class, () -> repository.getOrGenerate(foreign).join());
        assertInstanceOf(CubeDataCompatibilityException.class, failure.getCause());
        assertTrue(LevelCubeRepository.isTerminalFailure(failure));
        // The second request fails without another load, since loads holds foreign only once.
        assertThrows(CompletionException.class, () -> repository.getOrGenerate(foreign).join());
        assertEquals(List.of(foreign), loads);
        assertEquals(List.of(), generated);

        CubePos flaky = CubePos.of(1, 1, 1);
        failLoads = true;
        assertThrows(CompletionException.class, () -> repository.getOrGenerate(flaky).join());
        assertFalse(repository.isResident(flaky));
        failLoads = false;
        repository.getOrGenerate(flaky).join();
        assertEquals(List.of(foreign, flaky, flaky), loads);
        // Only the compatibility failure counts as terminal; the IO failure does not.
        assertEquals(1, repository.terminalFailureCount());
    }

    @Test
    void aQueuedGenerationIsAbandonedFortyTicksAfterItsLastTicketLeaves() {
        LevelCubeRepository repository = repository(position -> {
            generated.add(position);
            return new CompletableFuture<>();
        });
        // These unretained requests fill every background slot, which forces the next request into
        // the queue.
        for (int i = 0; i < repository.backgroundGenerationCapacity(); i++) {
            repository.getOrGenerate(CubePos.of(i, 0, 0));
        }
        CubePos queued = CubePos.of(-1, 0, 0);
        repository.retain(queued);
        CompletableFuture<ResidentCube> waiting = repository.getOrGenerate(queued);
        assertEquals(1, repository.queuedGenerationCount());
        tick = 100;
        repository.release(queued);
        // Released at tick 100, so at 139 only 39 ticks have passed and the request is still
        // waiting.
        tick = 139;
        repository.tickColumnResidency(false);
        assertFalse(waiting.isDone());
        // At tick 140 the 40-tick grace has run out, so the request is cancelled and leaves the
        // queue before generation starts.
        tick = 140;
        repository.tickColumnResidency(false);
        assertThrows(CancellationException.class, waiting::join);
        assertEquals(0, repository.queuedGenerationCount());
        assertFalse(generated.contains(queued));
    }
}
